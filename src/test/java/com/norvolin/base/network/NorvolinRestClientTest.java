/*
 * Checks the session handling of the Retrofit BaseService from InventoryHttpClient against
 * TestServer. setUp puts the server into its logged-out state, so every test starts without a
 * session. Tests cover a session lost on the server side, concurrent calls made while logged out,
 * and NorvolinRestClient construction with base URLs Retrofit rejects.
 */
package com.norvolin.base.network;

import static org.junit.Assert.assertEquals;

import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.network.client.NorvolinRestClient;
import com.norvolin.base.network.services.BaseService;
import com.norvolin.inventory.network.InventoryHttpClient;
import com.norvolin.testsupport.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The session rules the app's client rests on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NorvolinRestClientTest {

    private BaseService service;

    @Before
    public void setUp() throws IOException {
        TestServer.loggedOut();
        service = InventoryHttpClient.getInstance().getBaseService();
    }

    @Test
    public void lostSessionGets403AndTheNextCallLogsInAgain() throws IOException {
        assertEquals(2, service.getUsers().execute().body().size());

        // reset drops the session set up by the first call. The call after it gets 403, and the
        // next one gets the two users again.
        TestServer.reset();

        assertEquals(403, service.getUsers().execute().code());
        assertEquals(2, service.getUsers().execute().body().size());
    }

    @Test
    public void callsStartedTogetherWhileLoggedOutAllGetTheirAnswer() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            Callable<Integer> call = () -> service.getUsers().execute().code();
            // Four copies of the same call run on four threads at once, and each future must yield
            // 200.
            for (Future<Integer> code : threads.invokeAll(Collections.nCopies(4, call))) {
                assertEquals(200, (int) code.get());
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    public void aBaseUrlRetrofitCannotTakeIsRefusedWithoutACrash() {
        NetworkSettingsHelper settings = NetworkSettingsHelper.getInstance();
        String url = settings.getBaseUrl();
        try {
            // One URL has a scheme other than http or https, the other a non-numeric port. The
            // test passes as long as neither constructor call throws.
            for (String bad : new String[] {"ftp://localhost/", "https://localhost:44x"}) {
                settings.setBaseUrl(bad);
                new NorvolinRestClient();
            }
        } finally {
            // The original base URL is restored so that later tests are unaffected.
            settings.setBaseUrl(url);
        }
    }
}
