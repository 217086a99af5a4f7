/*
 * Reacts to a boot-completed broadcast by asking the update service to check for a newer APK and
 * download it; every broadcast is logged first.
 */
package com.norvolin.base.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.base.utils.ApplicationUpdateHelper;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("BootReceiver - BASE");
		// Check for application updates once the device has booted
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			// The service appends the last package-name segment and "/" to this base URL, and
			// skips the check while a download ID is stored or storage permission is missing.
			ApplicationUpdateService.startActionCheckAndDownload(context, ApplicationUpdateHelper.DOWNLOAD_BASE_URL);
			Logger.d("Application version check triggered on device boot.");
		}

	}

}
