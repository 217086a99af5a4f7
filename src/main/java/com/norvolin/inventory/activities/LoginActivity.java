/*
 * Logs a user in by PIN. The PIN is looked up among cached users; when that fails and the device
 * is online, users are fetched through InventoryFetchService and the PIN is checked again once the
 * fetch finishes. onCreate must set responseHelper and appHandler before any verifyPin call.
 * verifyPin also records the matched user, or null, in appHandler. A match hides the keyboard and
 * opens StartActivity if isApplicationUpToDate allows, while the options menu offers a manual user
 * synchronize and the secured settings screen.
 */
package com.norvolin.inventory.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.base.activities.AbstractLoginActivity;
import com.norvolin.base.helpers.ResponseHelper;
import com.norvolin.base.helpers.ResponseHelperImplementation;
import com.norvolin.base.models.User;
import com.norvolin.base.services.receivers.ProgressDialogReceiver;
import com.norvolin.base.settings.SettingsActivity;
import com.norvolin.base.utils.NetworkUtils;
import com.norvolin.inventory.InventoryApplication;
import com.norvolin.inventory.R;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.inventory.services.InventoryFetchService;
import com.norvolin.inventory.utils.InventoryRequestBuilder;

public class LoginActivity extends AbstractLoginActivity {

    /**
     * Source of cached server responses; verifyPin finds users through it.
     */
    private ResponseHelper responseHelper;

    /**
     * Singleton holding the current user, which verifyPin sets or clears on each call.
     */
    protected InventoryApplicationHandler appHandler;

    @BindView(R.id.input_pin_code)
    EditText inputPinCode;

    @BindView(R.id.label_version)
    TextView labelVersion;

    private void initVersionNumber() {

        this.labelVersion.setText(this.getVersion());
    }

    /**
     * Starts a user fetch with a progress receiver but no listener, so no PIN check follows; used
     * only by the synchronize menu item.
     */
    private void synchronize() {

        final ProgressDialogReceiver fetchReceiver = new ProgressDialogReceiver(new Handler(), this);

        Intent fetchIntent = new Intent(this, InventoryFetchService.class);
        fetchIntent.putExtra("receiver", fetchReceiver);
        fetchIntent.putExtra(InventoryFetchService.FETCH_USERS, true);

        startService(fetchIntent);
    }

    /**
     * Reached from onLoginButtonClick after a local miss; the network check is repeated here and
     * reports no connection when it fails.
     */
    @Override
    protected void fetchUsersAndVerifyPin(final String pinCode) {

        if (NetworkUtils.isNetworkConnected(this)) {

            ProgressDialogReceiver fetchReceiver = new ProgressDialogReceiver(new Handler(), this);

            Intent fetchIntent = new Intent(LoginActivity.this, InventoryFetchService.class);
            fetchIntent.putExtra("receiver", fetchReceiver);
            fetchIntent.putExtra(InventoryFetchService.FETCH_USERS, true);

            // The PIN is checked again only in onFinish; the other callbacks only log.
            fetchReceiver.setListener(new ProgressDialogReceiver.Listener() {

                private final String localTag = "LoginActivity, fetchReceiver: ";

                @Override
                public void onError() {

                    Logger.d(localTag + "onError()");
                }

                @Override
                public void onFailure() {

                    Logger.d(localTag + "onFailure()");
                }

                @Override
                public void onFinish() {

                    Logger.d(localTag + "onFinish()");

                    // verifyPin now searches the freshly fetched users; a miss is reported as user
                    // not found.
                    if (verifyPin(pinCode)) {

                        hideKeyboard();

                        if (isApplicationUpToDate()) {

                            logIn();
                        }

                    } else {

                        toastMaker.showErrorToast(getString(R.string.base_user_not_found));
                    }
                }

                @Override
                public void onStart() {

                    Logger.d(localTag + "onStart()");
                }

                @Override
                public void onSuccess() {

                    Logger.d(localTag + "onSuccess()");
                }

                @Override
                public void onUpdate() {

                    Logger.d(localTag + "onUpdate()");
                }
            });

            // The listener is attached before the service starts, so it is in place for the first
            // callback.
            this.startService(fetchIntent);

        } else {

            this.toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
        }
    }

    /**
     * Opens StartActivity without finishing this one, so onResume clears the PIN when the user
     * comes back.
     */
    @Override
    protected void logIn() {

        Intent intent = new Intent(this, StartActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_login);

        this.setTitle(R.string.base_log_in);

        ButterKnife.bind(this);

        // responseHelper must be set here before verifyPin can run.
        this.sharedPreferences = getSharedPreferences(InventoryApplication.PREFERENCES, Context.MODE_PRIVATE);
        this.responseHelper = ResponseHelperImplementation.getInstance(this);
        // verifyPin and the login flow use appHandler, so it must be assigned here in onCreate as
        // well.
        this.requestBuilder = InventoryRequestBuilder.getInstance(this);
        this.appHandler = InventoryApplicationHandler.getInstance();

        setInitialActivity(LoginActivity.class);
        checkInitialLaunch();

        this.initVersionNumber();

        // Storage and camera permissions are requested last, after the views and helpers above are
        // ready.
        this.checkRuntimePermissions(1, true, true, this.getString(R.string.general_permissions_introduction),
                this.getString(R.string.general_permission_denial_warning),
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.base_synchronize_menu, menu);
        menuInflater.inflate(R.menu.base_settings_menu, menu);

        // Both items come from the menus inflated just above; findItem returns null if a menu
        // lacks the id.
        MenuItem securedSettingsItem = menu.findItem(R.id.secured_settings);
        securedSettingsItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_cog).colorRes(R.color.black).actionBarSize());

        MenuItem synchronizeItem = menu.findItem(R.id.synchronize);
        synchronizeItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).colorRes(R.color.black).actionBarSize());

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * An empty PIN is rejected without a lookup; a local miss goes to the network fetch only when
     * online, otherwise it reports user not found at once.
     */
    @OnClick(R.id.login_login_button)
    public void onLoginButtonClick() {

        if (this.inputPinCode.getText().length() == 0) {

            this.toastMaker.showErrorToast(this.getString(R.string.base_input_pin));

        } else if (this.verifyPin(this.inputPinCode.getText().toString())) {

            this.hideKeyboard();

            if (this.isApplicationUpToDate()) {

                this.logIn();
            }

        } else {

            if (NetworkUtils.isNetworkConnected(this)) {

                this.fetchUsersAndVerifyPin(this.inputPinCode.getText().toString());

            } else {

                this.toastMaker.showErrorToast(this.getString(R.string.base_user_not_found));
            }
        }
    }

    /**
     * Left empty, so the device settings action does nothing here.
     */
    @Override
    protected void startDeviceSettingsActivity() {
    }

    @Override
    protected void startSecuredSettingsActivity() {

        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    /**
     * Uses the PIN as the id in the cached "users" collection; for example PIN "1234" matches the
     * user stored under id "1234". Each call overwrites the current user, so a failed attempt
     * clears a user set by an earlier match.
     */
    @Override
    protected boolean verifyPin(String pinCode) {

        User user = this.responseHelper.findByIdAndKey(pinCode, "users", User.class);

        if (user != null) {

            this.appHandler.setCurrentUser(user);
            return true;
        }

        this.appHandler.setCurrentUser(null);
        return false;
    }

    /**
     * Both handled items also fall through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.synchronize:

                if (NetworkUtils.isNetworkConnected(this)) {

                    this.synchronize();

                } else {

                    this.toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
                }

                break;

            case R.id.secured_settings:

                this.startSecuredSettingsActivity();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Clears the PIN each time the screen comes back, for example after returning from
        // StartActivity.
        this.inputPinCode.setText("");
    }
}
