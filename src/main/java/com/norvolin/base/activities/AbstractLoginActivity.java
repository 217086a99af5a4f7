/*
 * Login-screen base built on AbstractActivity's session handling, adding runtime permission
 * requests, update gating, reconnection of a Bluetooth probe and a Bluetooth status icon.
 * checkRuntimePermissions stores the request code, denial warning and exit flag in fields that
 * onRequestPermissionsResult later reads to decide whether to warn and close.
 * isApplicationUpToDate either lets login go on or shows an update dialog whose continue button
 * calls the subclass's logIn. The icon colour follows connection events because onResume registers
 * the activity as a listener with BTProviderManager. Subclasses supply PIN checks, login and the
 * settings screens.
 */
package com.norvolin.base.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.InputMethodManager;

import com.orhanobut.logger.Logger;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.R;
import com.norvolin.base.devices.BTProvider;
import com.norvolin.base.devices.BTProviderManager;
import com.norvolin.base.models.Device;
import com.norvolin.base.network.RequestBuilder;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.base.utils.ApplicationUpdateHelper;
import com.norvolin.base.views.widgets.NorvolinDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractLoginActivity extends AbstractActivity implements BTProviderManager.ConnectionListener {
    /**
     * Message shown after a refusal; swapped for the never-ask text when the user has blocked
     * further prompts, and set to empty once shown.
     */
    protected String permissionDenialWarning;

    /**
     * Not assigned in this class; a subclass must set it before checkInitialLaunch runs.
     */
    protected SharedPreferences sharedPreferences;

    /**
     * Not assigned in this class; a subclass must set it before sendDeviceInfo runs.
     */
    protected RequestBuilder requestBuilder;

    protected IconDrawable bluetoothIcon;

    protected abstract void fetchUsersAndVerifyPin(String pin);

    /**
     * Stays -1 until checkRuntimePermissions runs; results arriving with any other code are logged
     * as unknown.
     */
    protected int mPermissionRQCode = -1;

    /**
     * When true, pressing OK on the denial warning finishes the activity.
     */
    protected boolean exitOnPermissionDenial = false;

    /**
     * Does nothing when no permission is pending. Without the rationale dialog or with an empty
     * rationale, the request goes out without a dialog.
     */
    private void handlePendingPermissions(boolean useRationaleDialog, final int permissionRQCode, String rationale, final List<String> permissionList) {
        // An empty list means everything is already granted, so no request is made and no result
        // callback follows.
        if (permissionList.size() > 0) {
            if (useRationaleDialog) {
                if (rationale != null && rationale.length() > 0) {
                    NorvolinDialog norvolinDialog = new NorvolinDialog(this, getString(R.string.permissions), rationale);
                    norvolinDialog.setButtonPositiveText(getString(R.string.common_ok));
                    // Kept in a local because inside the anonymous listener this refers to the
                    // listener, not the activity.
                    final AbstractLoginActivity myActivity = this;
                    norvolinDialog.build(new NorvolinDialog.DialogListener() {
                        @Override
                        public void onNegativeButtonClicked() {
                        }

                        @Override
                        public void onPositiveButtonClicked() {

                            // The request goes out only after the user presses OK; the negative
                            // button is hidden, so OK is the only way forward.
                            ActivityCompat.requestPermissions(myActivity, permissionList.toArray(new String[0]), permissionRQCode);
                        }
                    });
                    norvolinDialog.hideNegativeButton();

                    norvolinDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), permissionRQCode);
                }
            } else {
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), permissionRQCode);
            }
        }
    }

    protected void checkInitialLaunch() {
        // A missing key reads as true, so this is the first launch; the flag is written false
        // before opening settings so the screen opens only once.
        if (sharedPreferences.getBoolean("initialLaunch", true)) {
            sharedPreferences
                    .edit()
                    .putBoolean("initialLaunch", false)
                    .apply();
            startSecuredSettingsActivity();
        }
    }

    protected void checkRuntimePermissions(final int permissionRQCode, boolean useRationaleDialog, boolean exitOnPermissionDenial, String rationale, String permissionDenialWarning, String[] permissions) {
        mPermissionRQCode = permissionRQCode;
        this.permissionDenialWarning = permissionDenialWarning;
        this.exitOnPermissionDenial = exitOnPermissionDenial;

        final List<String> permissionList = new ArrayList<>();
        // Below Android M permissions are granted at install, so nothing is requested and the
        // stored fields are not read by a result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            handlePendingPermissions(useRationaleDialog, mPermissionRQCode, rationale, permissionList);
        }
    }

    protected void connectPreviouslyUsedProbe() {
        BTProviderManager btProviderManager = BTProviderManager.getInstance(this);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, the stored selection is cleared to
        // SELECTED_DEVICE_NONE rather than kept.
        if (btAdapter != null && btAdapter.isEnabled()) {
            String deviceFullName = btProviderManager.getSelectedBTDevice();
            if (!deviceFullName.equals(BTProvider.SELECTED_DEVICE_NONE)) {
                boolean exists = false;
                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                // A reconnect is tried only if the saved device is still paired; paired devices
                // are matched by a full name built from name and address.
                for (BluetoothDevice btDevice : pairedDevices) {
                    String fullName = btProviderManager.getDeviceFullName(btDevice.getName(), btDevice.getAddress());
                    if (deviceFullName.equals(fullName)) {
                        exists = true;
                        break;
                    }
                }

                if (exists) {
                    btProviderManager.setProvider(BTProvider.PROVIDER_PROBEIF, getApplicationContext());
                    // Listeners hear connecting before the provider starts, so the icon turns
                    // yellow at once.
                    btProviderManager.notifyConnectionListeners(BTProvider.CONNECTION_ST_CONNECTING);
                    btProviderManager.startProvider(btProviderManager.getSelectedProbetype(), deviceFullName);
                }
            }
        } else {
            btProviderManager.saveSelectedBTDevice(BTProvider.SELECTED_DEVICE_NONE);
        }
    }

    protected void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns true when login may go on, and false when an update dialog has taken over. The daily
     * check is scheduled on every call. Not started and discarded pass. An unknown status drops the pending
     * update and passes.
     */
    protected boolean isApplicationUpToDate() {
        ApplicationUpdateHelper updateHelper = new ApplicationUpdateHelper(this);
        ApplicationUpdateHelper.DownloadStatus status = updateHelper.getDownloadStatus(getVersion());
        updateHelper.scheduleDailyVersionCheck();
        switch (status.getUpdateStatus()) {
            case ApplicationUpdateHelper.DownloadStatus.STATUS_NOT_STARTED:
                return true;
            case ApplicationUpdateHelper.DownloadStatus.STATUS_IN_PROGRESS:
                // Download still running: the dialog offers no install, and its continue button
                // proceeds to logIn.
                showUpdateDialog(false, updateHelper, status.getUpdateId());
                break;
            // Download finished: the dialog shows only the install button.
            case ApplicationUpdateHelper.DownloadStatus.STATUS_READY:
                showUpdateDialog(true, updateHelper, status.getUpdateId());
                break;
            case ApplicationUpdateHelper.DownloadStatus.STATUS_DISCARDED:
                return true;
            default:
                Logger.e("Unknown version update status.");
                updateHelper.removePendingUpdate(status.getUpdateId(), (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));
                return true;
        }

        // Reached only by the in-progress and ready cases, where the dialog now decides what
        // happens.
        return false;
    }

    /**
     * Called from the update dialog's continue button.
     */
    protected abstract void logIn();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Black until the first connection event recolours it.
        bluetoothIcon = new IconDrawable(this, FontAwesomeIcons.fa_bluetooth)
                .colorRes(R.color.black)
                .actionBarSize();

        // An update check starts on every create of a login screen, besides the one
        // usageSessionExpired starts.
        ApplicationUpdateService.startActionCheckAndDownload(getApplicationContext(),
                "https://dev.update-server.example/android/");
    }

    @Override
    public void onDeviceConnected() {
        bluetoothIcon.colorRes(R.color.green);

    }

    @Override
    public void onDeviceConnecting() {
        bluetoothIcon.colorRes(R.color.yellow);
    }

    @Override
    public void onDeviceConnectionFailed() {
        bluetoothIcon.colorRes(R.color.gray);
    }

    @Override
    public void onDeviceDisconnected() {
        bluetoothIcon.colorRes(R.color.gray);

    }

    @Override
    public void onDeviceDisconnecting() {
        bluetoothIcon.colorRes(R.color.yellow);

    }

    @Override
    public void onDeviceInitializing() {
        bluetoothIcon.colorRes(R.color.blue);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Starts false, so an empty result array, as when the request is interrupted, or an
        // unknown request code counts as a denial.
        boolean everyPermissionAccepted = false;

        if (requestCode == mPermissionRQCode) {
            if (grantResults.length > 0) {
                everyPermissionAccepted = true;
                // j moves in step with i, so permissions[j] is the permission whose result is
                // grantResults[i].
                for (int i = 0, j = 0; i < grantResults.length; i++, j++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        everyPermissionAccepted = false;
                        // A denied permission with no rationale to show means the user chose not
                        // to be asked again, so the warning switches to the never-ask text.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[j])) {
                            permissionDenialWarning = getString(R.string.never_ask_permission_denial_warning);
                        }
                        // Stops at the first denial; later results are not inspected.
                        break;
                    }
                }
            }
        } else {
            Logger.e("Unknown permission request code!");
        }

        boolean permissionDenialWarningNotEmpty = permissionDenialWarning != null && permissionDenialWarning.length() > 0;
        // No dialog when the warning is null or empty, even if permissions were denied.
        if (!everyPermissionAccepted && permissionDenialWarningNotEmpty) {
            NorvolinDialog norvolinDialog = new NorvolinDialog(this, getString(R.string.permissions), permissionDenialWarning);
            norvolinDialog.setButtonPositiveText(getString(R.string.common_ok));
            norvolinDialog.build(new NorvolinDialog.DialogListener() {
                @Override
                public void onNegativeButtonClicked() {
                }

                @Override
                public void onPositiveButtonClicked() {
                    if (exitOnPermissionDenial) {
                        finish();
                    }
                }
            });
            norvolinDialog.hideNegativeButton();
            norvolinDialog.show();
            // Cleared so a later result does not repeat the same warning unless
            // checkRuntimePermissions sets a new one.
            permissionDenialWarning = "";
        }
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume, which may end the session and finish this activity.
        BTProviderManager.getInstance(this).addConnectionListener(this);
        super.onResume();
    }

    /**
     * Builds a Device for the user, fills it from the application context and hands it with the
     * code to requestBuilder.
     */
    protected void sendDeviceInfo(int userId, String deviceId, String code) {
        Device device = new Device();
        device.setUserId(userId);
        device.setCurrentApplication(deviceId);
        device.gatherData(getApplicationContext());
        requestBuilder.saveDeviceInfo(device, code);
    }

    /**
     * Example: installAvailable true shows the installation-required text with an update button
     * that installs upDateId, and hides the continue button so the user cannot skip; false shows
     * the downloading text with a quit button and keeps continue, which calls logIn.
     */
    protected void showUpdateDialog(final boolean installAvailable, final ApplicationUpdateHelper appUpdHelper, final long upDateId) {

        String dialMessage = getString(R.string.common_downloading_update);
        String dialPositiveButton = getString(R.string.common_quit);
        if (installAvailable) {
            dialMessage = getString(R.string.common_update_installation_required);
            dialPositiveButton = getString(R.string.common_update);
        }

        final NorvolinDialog norvolinDialog = new NorvolinDialog(this, getString(R.string.common_version_update), dialMessage);
        norvolinDialog.setButtonPositiveText(dialPositiveButton);
        norvolinDialog.setButtonNegativeText("Jatka");
        norvolinDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onNegativeButtonClicked() {
                logIn();
            }

            @Override
            public void onPositiveButtonClicked() {
                // The positive button does something only when an install is ready.
                if (installAvailable) {
                    appUpdHelper.installUpdate(upDateId);
                }
            }
        });
        if (installAvailable) {
            norvolinDialog.hideNegativeButton();
        }
        norvolinDialog.show();
    }

    protected abstract void startDeviceSettingsActivity();

    /**
     * Called by checkInitialLaunch on the first launch.
     */
    protected abstract void startSecuredSettingsActivity();

    protected abstract boolean verifyPin(String pin);
}
