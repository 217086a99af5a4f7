package com.norvolin.base.utils;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.orhanobut.logger.Logger;
import com.norvolin.base.services.ApplicationUpdateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;

/**
 *
 * Checks for new version updates on the server, tracks the update download
 * and installs the downloaded APK file after verifying its signature.
 *
 */
public class ApplicationUpdateHelper {

    public static final String APK_EXTENSION = ".apk";
    public static final String APK_APP_NAME_DELIM = "-";
    public static final String APK_SUFFIX_PATTERN = APK_APP_NAME_DELIM + "[0-9]+_[0-9]+_[0-9]+" + APK_EXTENSION;

    public static final String DOWNLOAD_BASE_URL = "https://updates.example/android/";

    // App shared preferences that maintain Android download manager related
    // data for kept track of the update download process even if the application
    // process is killed during it
    public static final String KEY_DOWNLOAD_ID =
            "com.norvolin.base.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_ID";

    public static final String KEY_DOWNLOAD_APK_NAME =
            "com.norvolin.base.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME";

    private static final int VERSION_UPDATE_REPEAT_INTERVAL = 24 * 3600 * 1000; // 24 hrs

    private Context mContext;
    private SharedPreferences mSharedPrefs;

    // Provides the current status of the application update and the download
    public class DownloadStatus {

        public static final int STATUS_NOT_STARTED  = 0;
        public static final int STATUS_IN_PROGRESS  = 1;
        public static final int STATUS_READY        = 2;
        public static final int STATUS_DISCARDED    = 3;

        private long updateId = -1;
        private int updateStatus = STATUS_NOT_STARTED;

        /**
         * No update is in progress by default.
         */
        DownloadStatus() {

        }

        private void setUpdateId(long updateId) {
            this.updateId = updateId;
        }

        private void setUpdateStatus(int updateStatus) {
            this.updateStatus = updateStatus;
        }

        public long getUpdateId() {
            return updateId;
        }

        public int getUpdateStatus() {
            return updateStatus;
        }
    }

    /**
     * Context is saved as a reference and used throughout the helper class.
     * User specific settings are checked from the application shared preference
     * collection.
     *
     * @param context
     */
    public ApplicationUpdateHelper(Context context) {
        mContext = context;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Reads the remote directory listing from the server and checks the latest
     * version available.
     *
     * @return  String identifier of the latest version available on the server.
     *          An empty string is returned if the update file can't be found
     *          from the listing.
     * @throws Exception if the version request fails
     */
    public static synchronized String fetchPublishedVersionInfo(String straUrl, String straAppName) throws Exception {

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String result = "";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(straUrl)
                .build();

        Response response = client.newCall(request).execute();

        inputStream = response.body().byteStream();
        bufferedReader = new BufferedReader( new InputStreamReader(inputStream));

        String line = bufferedReader.readLine();

        // Find the version number from the apk entry
        Pattern pattern = Pattern.compile( straAppName + APK_SUFFIX_PATTERN );
        Matcher matcher;

        while (line != null) {
            matcher = pattern.matcher( line );
            if( matcher.find() ) {
                String strApk = line.substring( line.indexOf(straAppName + APK_APP_NAME_DELIM), line.indexOf(APK_EXTENSION) + APK_EXTENSION.length() );
                result = strApk.substring( strApk.indexOf(APK_APP_NAME_DELIM) + 1, strApk.indexOf(".") ).replaceAll( "_", ".");
                break;
            }
            line = bufferedReader.readLine();
        }
        response.close();

        return result;
    }

    /**
     * Compares the latest version identifier to the current version installed.
     *
     * @param straInstalled current version identifier
     * @param straLatest latest current version identifier
     * @return  true if the latest identifier is numerically higher than the current version
     */
    public static synchronized boolean isUpdateNewer(String straInstalled, String straLatest) {
        boolean newVersion = false;

        if( straInstalled != null && straLatest != null ) {

            String[] arrayLatest = straLatest.split( "\\." );
            String[] arrayInstalled = straInstalled.split( "\\." );

            if( arrayLatest.length == 3 && arrayInstalled.length == 3 ) {
                try {
                    for (int i = 0; i < arrayLatest.length; i++) {
                        int inIns = Integer.parseInt( arrayInstalled[i] );
                        int inLat = Integer.parseInt( arrayLatest[i] );

                        if (inLat > inIns) {
                            newVersion = true;
                            break;
                        } else if (inLat < inIns) {
                            newVersion = false;
                            break;
                        }
                    }
                } catch( NumberFormatException nfe ) {
                    Logger.e( nfe.toString() );
                }
            }

        }

        return newVersion;
    }

    /**
     * Returns the download ID and status related to the download operation initiated by
     * the user. The update is discarded if the downloaded version is not newer than the
     * given version identifier.
     *
     * @return  DownloadStatus containing the download ID and status of the update operation
     *          initiated by the user. The status is 0 if no updates are in progress.
     */
    public DownloadStatus getDownloadStatus(String straLatestVersion) {
        DownloadStatus downloadData = new DownloadStatus();

        // Check for a pending operation that has been started earlier
        long downloadId = mSharedPrefs.getLong( KEY_DOWNLOAD_ID, -1 );
        String apkName = mSharedPrefs.getString( KEY_DOWNLOAD_APK_NAME, "" );

        // If an update is in progress, check that the downloaded version is still relevant
        if( downloadId != -1 && apkName.length() > 0 ) {
            String latestLocalVersion = getVersionFromApkName( apkName );
            DownloadManager dm =  (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // Check if the downloaded update is newer than the given version.
            // If it is not, the downloaded APK is not relevant anymore and it can be discarded
            if( isUpdateNewer( straLatestVersion, latestLocalVersion ) ) {
                // Check if the download has completed
                DownloadManager.Query downloadQuery = new DownloadManager.Query();
                downloadQuery.setFilterById( downloadId );
                downloadQuery.setFilterByStatus( DownloadManager.STATUS_SUCCESSFUL );

                Cursor downloadCursor = dm.query( downloadQuery );
                if( downloadCursor.getCount() > 0 ) {
                    downloadData.setUpdateId( downloadId );
                    downloadData.setUpdateStatus( DownloadStatus.STATUS_READY );
                } else {
                    downloadData.setUpdateStatus( DownloadStatus.STATUS_IN_PROGRESS );
                }
                downloadCursor.close();
            } else {
                removePendingUpdate( downloadId, dm );
                downloadData.setUpdateStatus( DownloadStatus.STATUS_DISCARDED );
            }
        }

        return downloadData;
    }

    /**
     * Installs an update APK file downloaded earlier by the user.
     *
     * @param downloadId    Android download manager download ID
     */
    public void installUpdate(long downloadId) {

        boolean validSignature = false;
        DownloadManager dm =  (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        String downloadPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/";

        String apkName = mSharedPrefs.getString( KEY_DOWNLOAD_APK_NAME, "" );
        String apkFullPath = downloadPath + apkName;

        if( apkName.isEmpty() || !(new File(apkFullPath).exists()) ) {
            Logger.e( "Downloaded update lost. Installation not possible!" );
        } else {
            validSignature = isSignatureValid( apkFullPath );
            if( validSignature ) {
                Intent intentInstall =  new Intent( Intent.ACTION_VIEW );

                intentInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION );

                Uri data = getFileURI( apkFullPath );
                if( data != null ) {
                    intentInstall.setDataAndType( data, dm.getMimeTypeForDownloadedFile(downloadId));
                    mContext.startActivity( intentInstall );
                    return;
                }
            } else {
                Logger.e( "Signature of downloaded APK doesn't match. APK won't be installed!" );
            }
        }

        // Signature invalid or previous download not found
        // Remove the pending update and related download
        removePendingUpdate( downloadId, dm );
    }

    /**
     * Removes all pending updates to disable any subsequent automated or user-requested
     * update operations. This is used when a received update is discarded.
     *
     * @param downloadId    ID for the download reported by the Android DownloadManager
     * @param downloadManager
     */
    public synchronized void removePendingUpdate(long downloadId, DownloadManager downloadManager) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.remove( KEY_DOWNLOAD_ID );
        editor.remove( KEY_DOWNLOAD_APK_NAME );

        editor.apply();

        downloadManager.remove( downloadId );
    }

    /**
     * Returns a URI for the given file path specific to the Android API version used.
     *
     * @param straPath  Filepath to be converted to URI
     * @return  File URI for the given path
     */
    private Uri getFileURI(String straPath) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
            return Uri.parse("file://" + straPath);
        } else {
            try {
                // The last segment of the package name identifies the app
                PackageInfo packageInfo = mContext.getPackageManager()
                        .getPackageInfo( mContext.getPackageName(), 0 );
                String packageName = packageInfo.packageName;
                String packageId = packageName.substring( packageName.lastIndexOf(".")+1 );

                return FileProvider.getUriForFile(mContext, "com.norvolin."+packageId+".fileprovider",
                        new File(straPath));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e( e.toString() );
                return null;
            }
        }
    }

    /**
     * Compares SHA-1 signatures of the currently installed application and the
     * APK file received to verify the update.
     *
     * @param straAPK   Full path to the downloaded APK file
     * @return true if the verification passed, false otherwise
     */
    private boolean isSignatureValid(String straAPK) {
        boolean isValid;

        try {

            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            PackageManager.GET_SIGNATURES );

            String currentAppSignature = getFingerprint( packageInfo.signatures[0] );
            PackageInfo apkPackageInfo = mContext.getPackageManager().
                    getPackageArchiveInfo( straAPK, PackageManager.GET_SIGNATURES );

            String newAppSignature = apkPackageInfo == null ? "" : getFingerprint( apkPackageInfo.signatures[0] );

            isValid = currentAppSignature.length() > 0 && currentAppSignature.equals( newAppSignature );

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e( e.toString() );
            isValid = false;
        }

        return isValid;
    }

    /**
     * Creates a SHA-1 hex string representation of the given signature.
     *
     * @param sign  Application signature used to verify the signer of an APK file
     * @return  String representation of the verification signature of the provided
     *          signature
     */
    private String getFingerprint( Signature sign ) {
        String fingerprint = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update( sign.toByteArray() );
            for ( byte aArrayLocal: digest.digest() ) {
                String hex = Integer.toString( aArrayLocal&0xFF, 16 );
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                fingerprint += hex;
            }
        } catch ( NoSuchAlgorithmException e ) {
            Logger.e( e.toString() );
        }

        return fingerprint;
    }

    /**
     * Extracts the version number from the file name.
     * The file name is always built in a similar structure: app_name-?_?_?.apk
     *
     * @param straAppName name of the APK file
     * @return version number as a dot separated string
     */
    private String getVersionFromApkName(String straAppName) {
        String w_fileVersion = straAppName.substring(straAppName.indexOf(APK_APP_NAME_DELIM) + 1, straAppName.indexOf("."));
        return w_fileVersion.replaceAll("_", ".");
    }

    /**
     * Creates the start time of the daily version check with a randomized
     * offset of 5 to 184 minutes.
     *
     * @return time in milliseconds
     */
    private long getDailyVersionCheckTime() {
        long startTime;

        DateTime dateTime;

        Random generator = new Random();

        // At least 5 minutes, at most 184 minutes
        int randomOffset = 5 + generator.nextInt(180);

        dateTime = new DateTime().plusDays(1).withTimeAtStartOfDay();

        startTime = dateTime.plusMinutes(randomOffset).getMillis();

        return startTime;
    }

    /**
     * Initiates a repeating alarm (once a day) that checks for the latest version
     * available and downloads it.
     *
     */
    public void scheduleDailyVersionCheck() {
        AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        Intent versionCheckIntent = new Intent( mContext, ApplicationUpdateService.class );
        PendingIntent pendingIntent;

        String appSimpleName;

        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);

            String packageName = packageInfo.packageName;
            appSimpleName = packageName.substring(packageName.lastIndexOf(".") + 1);

            // Daily check for the latest version available
            versionCheckIntent.setAction(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD);
            versionCheckIntent.putExtra(ApplicationUpdateService.EXTRA_DL_BASE_URL,
                    DOWNLOAD_BASE_URL + appSimpleName + "/");
            versionCheckIntent.putExtra(ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME,
                    appSimpleName);
            versionCheckIntent.putExtra(ApplicationUpdateService.EXTRA_APP_VERSION,
                    packageInfo.versionName);

            pendingIntent =
                    PendingIntent.getService(mContext, 0, versionCheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mgr.setRepeating(AlarmManager.RTC_WAKEUP, getDailyVersionCheckTime(),
                    VERSION_UPDATE_REPEAT_INTERVAL, pendingIntent);

        } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
            Logger.e( e.toString() );
        }
    }

}
