/*
 * Checks that the client recovers a lost server session. After TestServer.reset() the first call
 * is expected to get 403, and the call after it succeeds again with the two users.
 */
package com.norvolin.base.network;

import static org.junit.Assert.assertEquals;

import com.norvolin.base.network.client.NorvolinRestClient;
import com.norvolin.base.network.services.BaseService;
import com.norvolin.inventory.network.InventoryHttpClient;
import com.norvolin.testsupport.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The session rules the app's client rests on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NorvolinRestClientTest {

    private BaseService service;

    @Before
    public void setUp() throws IOException {
        // Each test starts logged out, so the first call has to set up a session on its own.
        TestServer.loggedOut();
        service = InventoryHttpClient.getInstance().getBaseService();
    }

    @Test
    public void lostSessionGets403AndTheNextCallLogsInAgain() throws IOException {
        assertEquals(2, service.getUsers().execute().body().size());

        // Drops the server-side session while the client still holds it.
        TestServer.reset();

        // Only the call after the 403 succeeds, so the order of these two assertions matters.
        assertEquals(403, service.getUsers().execute().code());
        assertEquals(2, service.getUsers().execute().body().size());
    }
}
