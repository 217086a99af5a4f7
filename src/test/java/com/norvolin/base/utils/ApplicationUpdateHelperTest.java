/*
 * Tests ApplicationUpdateHelper's version comparison and what a PIN login on LoginActivity does
 * with a pending update download. setUp creates a temporary storage that serves as both the
 * external and the public storage directory, grants storage and camera permissions, stores one
 * user with PIN "1234" and starts LoginActivity. It also gives the installed package the APP_KEY
 * signature. A pending download is held in two preferences, KEY_DOWNLOAD_ID and
 * KEY_DOWNLOAD_APK_NAME. downloaded() also enqueues a request, writes the file to Downloads and
 * registers archive info with a chosen signature. After login, the dialog shown and the activity
 * started reveal whether the update was offered, installed or dropped.
 */
package com.norvolin.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvolin.base.R;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.base.models.User;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.inventory.activities.StartActivity;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationUpdateHelperTest.FinishedDownloads.class)
public class ApplicationUpdateHelperTest {

    /**
     * The file name carries version 1.3.2 with underscores, which is newer than the installed
     * 1.3.1.
     */
    private static final String APK = "inventory-1_3_2.apk";
    /**
     * The signature set on the installed package in setUp; a download signed with it is offered
     * for install.
     */
    private static final Signature APP_KEY = new Signature("0a1b2c3d");

    /**
     * The host's DownloadManager: Robolectric's records the requests and reports each as found by
     * id (a finished download), but has no media type column; this one answers the type recorded.
     */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Answers the media type that was set on the recorded request with that id, so the type
         * set in downloaded() is the one the helper reads.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private DownloadManager downloads;
    private LoginActivity login;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // The host's part: one external storage holding the public Download folder, as on a device.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        // Both directories point to the same folder, so the public Downloads folder lies inside
        // external storage.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // One user is stored under PIN "1234" in the "users" map, so logInWithPin succeeds.
        ResponseHelperImplementation.getInstance(app).persistMap(Collections.<String, Object>singletonMap("1234",
                new Gson().fromJson("{\"id\":1,\"name\":\"Anna\",\"pin\":\"1234\"}", User.class)), "users");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities(); // the settings, opened on the first launch
        // Gives the installed package the signature that downloaded APKs are compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{APP_KEY};
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void versionIsNewerOnlyByNumbersOfThreeParts() {
        // Versions are compared numerically part by part, so 1.9.0 < 1.10.0. Equal or older
        // versions, anything not made of three numeric parts, and a null installed version are all
        // not newer.
        assertTrue(ApplicationUpdateHelper.isUpdateNewer("1.3.1", "1.3.2"));
        assertTrue(ApplicationUpdateHelper.isUpdateNewer("1.3.9", "1.4.0"));
        assertTrue(ApplicationUpdateHelper.isUpdateNewer("1.9.0", "1.10.0"));
        assertFalse(ApplicationUpdateHelper.isUpdateNewer("1.3.1", "1.3.1"));
        assertFalse(ApplicationUpdateHelper.isUpdateNewer("1.4.0", "1.3.9"));
        assertFalse(ApplicationUpdateHelper.isUpdateNewer("1.3.1", "1.4"));
        assertFalse(ApplicationUpdateHelper.isUpdateNewer("1.3.1", "1.x.2"));
        assertFalse(ApplicationUpdateHelper.isUpdateNewer("1.3.1", "")); // no APK in the listing
        assertFalse(ApplicationUpdateHelper.isUpdateNewer(null, "1.3.2"));
    }

    @Test
    public void loginDuringDownloadOffersToGoOnAndSchedulesDailyCheck() {
        // Id 99 was never enqueued, so the download shadow does not report it finished and login
        // treats it as still downloading.
        pending(99, APK); // not among the downloads reported finished

        Dialog dialog = logInWithPin();
        assertEquals(login.getString(R.string.common_downloading_update), text(dialog, R.id.label_dialog_message));
        // The negative button carries on past the update notice to StartActivity.
        dialog.findViewById(R.id.dialog_negative_button).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The daily check is a repeating alarm whose first run falls tomorrow from 5 up to but not
        // including 185 minutes after midnight, i.e. 00:05 to 03:05. Its interval is 24 × 3600 ×
        // 1000 = 86 400 000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
        DateTime tomorrow = new DateTime().plusDays(1).withTimeAtStartOfDay();
        assertTrue(alarm.triggerAtTime >= tomorrow.plusMinutes(5).getMillis() && alarm.triggerAtTime < tomorrow.plusMinutes(185).getMillis());
        assertEquals(24 * 3600 * 1000, alarm.interval);
        // The alarm's intent asks ApplicationUpdateService to check and download, passing the
        // update base URL and the current version 1.3.1.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD, check.getAction());
        assertEquals("https://updates.example/android/inventory/", check.getStringExtra(ApplicationUpdateService.EXTRA_DL_BASE_URL));
        assertEquals("1.3.1", check.getStringExtra(ApplicationUpdateService.EXTRA_APP_VERSION));
    }

    @Test
    public void finishedDownloadSignedLikeTheAppIsInstalledThroughFileProvider() throws Exception {
        File apk = downloaded(APP_KEY);

        Dialog dialog = logInWithPin();
        // A finished download signed like the app allows no skipping: the negative button is
        // hidden.
        assertEquals(login.getString(R.string.common_update_installation_required), text(dialog, R.id.label_dialog_message));
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative_button).getVisibility());
        dialog.findViewById(R.id.dialog_positive_button).performClick();

        // The install is an ACTION_VIEW on the file provider's content URI, with the
        // package-archive type and a read grant.
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.norvolin.inventory.fileprovider/download/" + APK, install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The size read through the content resolver matches the written file, which shows that
        // the URI resolves to the downloaded APK.
        assertEquals(apk.length(), app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
    }

    @Test
    public void pendingUpdateIsDroppedWhenSignedByOtherKeyOrNotNewer() throws Exception {
        // Signed with another key, the download is not installed: the id is reset to -1 and the
        // request is removed from DownloadManager.
        downloaded(new Signature("ffee"));
        logInWithPin().findViewById(R.id.dialog_positive_button).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(-1, prefs.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1));
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // A download of the installed version (the app was updated meanwhile) is dropped at login.
        pending(downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/android/inventory/inventory-1_3_1.apk"))),
                "inventory-1_3_1.apk");
        // The stored name inventory-1_3_1.apk equals the installed version, so login clears the
        // name, removes the request and goes straight to StartActivity.
        logInWithPin();
        assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, ""));
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void downloadThatIsNoPackageIsDropped() throws Exception {
        downloaded(APP_KEY);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + APK, null);
        logInWithPin().findViewById(R.id.dialog_positive_button).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(-1, prefs.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1));
    }

    private void pending(long id, String apkName) {
        // commit writes synchronously, so the values are present before login reads them.
        prefs.edit().putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, id)
                .putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, apkName).commit();
    }

    /** The host's part: a finished download of the APK, and the signature Android reads from it. */
    private File downloaded(Signature key) throws Exception {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://updates.example/android/inventory/" + APK));
        request.setMimeType("application/vnd.android.package-archive");
        pending(downloads.enqueue(request), APK);
        // The APK is written to the public Downloads folder, where the install test's content URI
        // resolves.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + APK);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        // PackageManager returns this info, with the app's package name and the given signature,
        // for the written file's path.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        return apk;
    }

    private Dialog logInWithPin() {
        ((EditText) login.findViewById(com.norvolin.inventory.R.id.input_pin_code)).setText("1234");
        login.findViewById(com.norvolin.inventory.R.id.login_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take the next click
        // The dialog login opened, if any; callers read its message and press its buttons.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
