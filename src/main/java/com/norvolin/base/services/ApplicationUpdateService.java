package com.norvolin.base.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;
import com.norvolin.base.utils.ApplicationUpdateHelper;

import java.io.File;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApplicationUpdateService extends IntentService {
	public static final String ACTION_CHECK_AND_DOWNLOAD = "com.norvolin.base.services.ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD";
	public static final String EXTRA_DL_BASE_URL = "com.norvolin.base.services.ApplicationUpdateService.EXTRA_DL_BASE_URL";
	public static final String EXTRA_APP_SIMPLE_NAME = "com.norvolin.base.services.ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME";
	public static final String EXTRA_APP_VERSION = "com.norvolin.base.services.ApplicationUpdateService.EXTRA_APP_VERSION";

	public ApplicationUpdateService() {
		super("ApplicationUpdateService");
	}

	/**
	 * Starts this service to check for and download an application update. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionCheckAndDownload(Context context, String downloadUrl) {
		Intent intent = new Intent(context, ApplicationUpdateService.class);
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String pkgName 		= pinfo.packageName.substring(pinfo.packageName.lastIndexOf(".") + 1);
			intent.setAction(ACTION_CHECK_AND_DOWNLOAD);
			intent.putExtra(EXTRA_DL_BASE_URL, downloadUrl+pkgName+"/");
			intent.putExtra(EXTRA_APP_SIMPLE_NAME, pkgName);
			intent.putExtra(EXTRA_APP_VERSION, pinfo.versionName);
			context.startService(intent);
		} catch (PackageManager.NameNotFoundException| IndexOutOfBoundsException e) {
			Logger.e(e.toString());
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Check external storage permission
		boolean readyForUpdate;
		boolean externalStoragePermission;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
			externalStoragePermission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}else{
			externalStoragePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}

		// Don't start new update request if we have previous ones
		// (and no error/success), but give debug message anyway.
        long id = preferences.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID,
                -1);
        boolean hasNoCurrentDownloads = id == -1;
		readyForUpdate = hasNoCurrentDownloads && externalStoragePermission;
		if (readyForUpdate && intent != null) {
			final String action = intent.getAction();
			String downloadURL = intent.getStringExtra(EXTRA_DL_BASE_URL);
			String packageName = intent.getStringExtra(EXTRA_APP_SIMPLE_NAME);
			String versionName = intent.getStringExtra(EXTRA_APP_VERSION);
			if (ACTION_CHECK_AND_DOWNLOAD.equals(action)) {
				handleActionCheckAndDownload(downloadURL,packageName,versionName);
			}
		} else {
			Logger.w("Version update request (check/download) rejected.");
		}
	}

	private void handleActionCheckAndDownload(String downloadURL, String packageName, String versionName) {
		try {
			// Check update version exists
			String newVersion;
			newVersion = ApplicationUpdateHelper.fetchPublishedVersionInfo(downloadURL, packageName);
			if (ApplicationUpdateHelper.isUpdateNewer(versionName, newVersion)) {
				// Format APK name:
				// package-name-x_x_x.apk
				String downloadAPKName = packageName + "-" + newVersion.replaceAll("\\.", "_") + ".apk";
				// Start download (APK correct for version)
				startAPKDownLoad(downloadURL, downloadAPKName);
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		}
	}


	/**
	 * Starts download request for APK using {@link DownloadManager} copying
	 * request ID to {@link SharedPreferences}.
	 * 
	 * @param downloadURL base URL of the APK
	 * @param downloadAPKName file name of the APK
	 * @throws SecurityException
	 */
	@SuppressWarnings("ConstantConditions")
	private void startAPKDownLoad(String downloadURL, String downloadAPKName) throws SecurityException {
			DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(downloadURL + downloadAPKName);

			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preference.edit();

			long downloadRequestID;
			// Check if newer version already exists
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
			String completeFilePath = filePath + downloadAPKName;
			boolean fileExists = new File(completeFilePath).exists();
			Uri apkFilePath = Uri.parse("file://" + completeFilePath);
			if (fileExists) {
				// Register the existing file instead of requesting download
				downloadRequestID = downloadManager.addCompletedDownload(downloadAPKName, downloadAPKName, false, "application/vnd.android.package-archive", completeFilePath, new File(completeFilePath).length(), false);
			} else {
				DownloadManager.Request request = new DownloadManager.Request(downloadUri);
				request.setDestinationUri(apkFilePath);
				downloadRequestID = downloadManager.enqueue(request);
			}

			editor.putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, downloadRequestID);
			editor.putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, downloadAPKName);
			editor.apply();
	}
}
