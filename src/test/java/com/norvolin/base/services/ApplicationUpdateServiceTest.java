/*
 * Drives the update check from its start to a queued download. A boot broadcast or a direct start
 * queues the service intent, and runStartedCheck() runs it at once on the test thread. The test
 * then inspects the DownloadManager requests and the download id and APK name kept in default
 * SharedPreferences. TestServer.start() serves the listing the check reads. The second test covers
 * both cases where nothing may be queued: the listed version is the installed one, or a download
 * id is already stored.
 */
package com.norvolin.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.norvolin.base.utils.ApplicationUpdateHelper;
import com.norvolin.testsupport.TestServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Write permission is granted beforehand because the download goes to the public Download
        // folder.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The shadow records each enqueued request, so the tests can count and inspect them.
        downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
    }

    @Test
    public void bootCheckQueuesDownloadOfNewerListedApk() throws Exception {
        // The host's part: the boot broadcast goes to the receiver the manifest declares for it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Resolving through the package manager tests the manifest wiring: exactly one receiver
        // must be declared for the boot action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, boot);
        // The receiver only starts the service, and the check itself runs here.
        runStartedCheck();

        assertEquals(1, downloads.getRequestCount());
        // -1 means no download is stored; the id the service saved is what finds the request in
        // the shadow.
        long id = prefs.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1);
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("https://updates.example/android/inventory/inventory-1_3_2.apk", shadowOf(request).getUri().toString());
        // The file carries version 1.3.2 as 1_3_2, and the same name is saved for the later
        // install step.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/inventory-1_3_2.apk"));
        assertEquals("inventory-1_3_2.apk", prefs.getString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, ""));
    }

    @Test
    public void nothingIsQueuedForTheInstalledVersionOrWhileADownloadIsPending() {
        ApplicationUpdateService.startActionCheckAndDownload(app, "https://dev.update-server.example/uptodate/android/");
        runStartedCheck();
        assertEquals(0, downloads.getRequestCount());
        // No request also means no id, because the -1 default is still returned.
        assertEquals(-1, prefs.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1));

        // Any stored id, here 7, counts as a pending download, so even the normal listing must
        // queue nothing.
        prefs.edit().putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, 7).commit();
        ApplicationUpdateService.startActionCheckAndDownload(app, "https://dev.update-server.example/android/");
        runStartedCheck();
        assertEquals(0, downloads.getRequestCount());
    }

    /** The host's part: runs the started IntentService's work, as its worker thread would. */
    private void runStartedCheck() {
        // Each call takes one started intent off the shadow's queue, so every start needs its own
        // run.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD, intent.getAction());
        // create() runs onCreate, and then onHandleIntent is called directly, which makes the
        // check synchronous.
        Robolectric.buildService(ApplicationUpdateService.class, intent).create().get().onHandleIntent(intent);
    }
}
