/*
 * Shows a form for username, password, base URL and language, filled from NetworkSettingsHelper
 * and saved through SettingsHelper when the user accepts. onCreate first loads the stored settings
 * into the network helper, then wires the views in initUIComponents, then fills them and attaches
 * the language listener in initView, so each step relies on the one before it. The base URL label
 * and input stay hidden until the device id label is tapped seven times, and that visibility is
 * kept in default shared preferences. Picking another language in the spinner asks for a restart,
 * stores the locale, updates the resources and relaunches the app.
 */
package com.norvolin.base.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvolin.base.R;
import com.norvolin.base.activities.AbstractActivity;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.base.network.client.NorvolinRestClient;
import com.norvolin.base.views.widgets.NorvolinDialog;

import java.util.Locale;

public class SecuredSettingsActivity extends AbstractActivity
{
    private SharedPreferences sharedPreferences;
    /**
     * Key in default shared preferences that holds the visibility int for the base URL label and
     * input; once View.VISIBLE is written it is never written back here, so the fields stay
     * visible on later launches.
     */
    private final String BASE_URL_VISIBLE = "BASE_URL_VISIBLE";

    private TextView androidId;
    private EditText inputUsername;
    private EditText inputPassword;
    private EditText inputBaseUrl;
    private Spinner inputLocale;
    private TextView labelVersion;
    private TextView labelBaseUrl;

    private SettingsHelper settings;
    private NetworkSettingsHelper networkSettingsHelper;
    /**
     * Taps on the device id label; onResume sets it back to zero, so the seven taps must happen
     * while the screen stays resumed.
     */
    private int clickCount = 0;
    /**
     * Language code set in initView, either read from pref_locale or the system language;
     * changeLocale compares against it, so initView must run before the spinner listener can fire.
     */
    private String currentLocale;

    /**
     * Intent extra holding a theme name for setPSWDTextColor; only THEME_FOOD and THEME_MED change
     * the password color, and THEME_ECO or any other value keeps the default.
     */
    public static final String EXTRA_THEME = "Norvolin.Theme";
    public static final String THEME_FOOD = "Norvolin.Food";
    public static final String THEME_MED = "Norvolin.Med";
    public static final String THEME_ECO = "Norvolin.Eco";

    /**
     * Equal codes, such as the spinner reporting the language already selected, show no dialog at
     * all.
     */
    private void changeLocale(final String newLocale) {
        if (!currentLocale.equals(newLocale)) {

            NorvolinDialog norvolinDialog = new NorvolinDialog(this, this.getString(R.string.base_please_restart_app_header), this.getString(R.string.base_please_restart_app));
            norvolinDialog.setButtonPositiveText(this.getString(R.string.common_ok));
            norvolinDialog.setButtonNegativeText(this.getString(R.string.common_not_ok));
            norvolinDialog.build(new NorvolinDialog.DialogListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Only on confirm are the new locale stored under pref_locale, the resources
                    // updated and the app relaunched; declining leaves the preference and
                    // currentLocale as they were while the spinner keeps the new position.
                    SharedPreferences.Editor spEdit = sharedPreferences.edit();
                    spEdit.putString(SecuredSettingsActivity.this.getString(R.string.pref_locale), newLocale);
                    spEdit.apply();
                    updateLocaleConfiguration(getBaseContext().getResources().getConfiguration(), new Locale(newLocale));
                    restart();
                }

                @Override
                public void onNegativeButtonClicked() {}
            });
            norvolinDialog.show();
        }
    }

    private void initListeners() {
        this.inputLocale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position 0 maps to "fi" and 1 to "en", mirroring the switch in initView; any
                // other position is ignored, so both switches must follow the order of the spinner
                // entries.
                switch (position) {
                    case 0:
                        changeLocale("fi");
                        break;
                    case 1:
                        changeLocale("en");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }


    private void initUIComponents() {

        this.inputUsername = (EditText) findViewById(R.id.input_username);
        this.inputPassword = (EditText) findViewById(R.id.input_password);
        this.labelBaseUrl = (TextView) findViewById(R.id.label_baseurl);
        this.inputBaseUrl = (EditText) findViewById(R.id.input_baseurl);
        this.inputLocale = (Spinner) findViewById(R.id.input_locale);
        this.labelVersion = (TextView) findViewById(R.id.label_version);
        this.androidId = (TextView) findViewById(R.id.label_android_id);
        androidId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                // Uses == rather than >=, so taps after the seventh do not write the preference or
                // set visibility again.
                if (clickCount == 7) {
                    // Show base url controls
                    SharedPreferences.Editor spEdit = sharedPreferences.edit();
                    spEdit.putInt(BASE_URL_VISIBLE, View.VISIBLE);
                    spEdit.apply();
                    labelBaseUrl.setVisibility(View.VISIBLE);
                    inputBaseUrl.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btOk = (Button) findViewById(R.id.button_accept);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects one line per failed check; for example an empty username and an invalid
                // URL give two lines, and any non-empty message blocks saving.
                String message = "";
                if(SecuredSettingsActivity.this.inputUsername.getText().toString().isEmpty())
                    message += SecuredSettingsActivity.this.getString(R.string.settings_username_empty) + "\n";
                if(SecuredSettingsActivity.this.inputPassword.getText().toString().isEmpty())
                    message += SecuredSettingsActivity.this.getString(R.string.settings_password_empty) + "\n";
                if(!NorvolinRestClient.verifyUrl(SecuredSettingsActivity.this.inputBaseUrl.getText().toString()))
                    message += SecuredSettingsActivity.this.getString(R.string.settings_invalid_url);

                if(!message.isEmpty()) {
                    SecuredSettingsActivity.this.toastMaker.showErrorToast(SecuredSettingsActivity.this.getString(R.string.settings_error_title) + "\n" + message);
                } else {
                    // Reached only when all three checks pass; RESULT_OK then tells the caller the
                    // settings were saved before this screen closes.
                    saveSettings();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Must run after inputPassword is assigned above.
        setPSWDTextColor();
    }

    private void initView() {
        String u = this.networkSettingsHelper.getUsername();
        String p = this.networkSettingsHelper.getPassword();
        String bu = this.networkSettingsHelper.getBaseUrl();

        // Defaults to View.GONE when the key has never been written.
        int visibility = this.sharedPreferences.getInt(BASE_URL_VISIBLE, View.GONE);
        this.labelBaseUrl.setVisibility(visibility);
        this.inputBaseUrl.setVisibility(visibility);

        // The resource defaults are used only when all three stored values are empty; if any one
        // is set, the stored values are shown as they are, empty ones included.
        if (u.isEmpty() && p.isEmpty() && bu.isEmpty()) {
            this.inputUsername.setText(R.string.setting_username_default);
            this.inputPassword.setText(R.string.setting_password_default);
            this.inputBaseUrl.setText(R.string.setting_base_url_default);
        } else {
            this.inputUsername.setText(u);
            this.inputPassword.setText(p);
            this.inputBaseUrl.setText(bu);
        }


        // The first run takes the system language and only marks the screen as initialized,
        // without storing a locale. Later runs read pref_locale, with the system language as the
        // fallback.
        boolean defaultSet = this.sharedPreferences.getBoolean(this.getString(R.string.pref_initialized), false);
        if (!defaultSet) {
            currentLocale = Locale.getDefault().getLanguage();
            this.sharedPreferences.edit().putBoolean(this.getString(R.string.pref_initialized), true).apply();
        } else {
            this.currentLocale = this.sharedPreferences.getString(this.getString(R.string.pref_locale), Locale.getDefault().getLanguage());
        }
        // A language other than "fi" or "en" leaves the spinner at its default position.
        switch(currentLocale) {
            case "fi":
                this.inputLocale.setSelection(0);
                break;
            case "en":
                this.inputLocale.setSelection(1);
                break;
            default:
                break;
        }
        // Attached only after setSelection, and after currentLocale is set.
        initListeners();
    }


    /**
     * Simple app restart method
     */
    private void restart() {
        // Builds the launch intent of this app's own package, clears the activities above it,
        // starts it and closes this screen.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Copies the inputs into the network helper first, then saves the helper's settings object, so
     * the setters must come before getSettings.
     */
    private void saveSettings() {
        this.networkSettingsHelper.setUsername(this.inputUsername.getText().toString());
        this.networkSettingsHelper.setPassword(this.inputPassword.getText().toString());
        this.networkSettingsHelper.setBaseUrl(this.inputBaseUrl.getText().toString());
        this.settings.save(this.networkSettingsHelper.getSettings());
    }

    private void setPSWDTextColor() {
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_THEME)) {
            String theme = intent.getStringExtra(EXTRA_THEME);

            switch (theme) {
                case THEME_FOOD:
                    this.inputPassword.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.norvolin_food_primary));
                    break;
                case THEME_MED:
                    this.inputPassword.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.norvolin_med_primary));
                    break;
            }
        }
    }

    /**
     * Writes the new locale into the given configuration and applies it to the base context's
     * resources.
     */
    private void updateLocaleConfiguration(Configuration configuration, Locale newLocale) {
        // API 24 and up use setLocale, older versions set the locale field; either way the
        // resources are updated directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
        } else {
            configuration.locale = newLocale;
        }
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    /////////////////////////////////////////////////////////////////////////
    // Override Methods
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this stays ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secured_settings);

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.settings = SettingsHelper.getInstance(this.getApplicationContext());
        this.networkSettingsHelper = NetworkSettingsHelper.getInstance();
        // Hands the stored settings to the network helper before initView reads username, password
        // and base URL from it.
        this.networkSettingsHelper.setSettings(this.settings.getSettings());

        // initView uses the views found here, so this order cannot be swapped.
        initUIComponents();
        initView();

        this.labelVersion.setText(getVersion());
        this.androidId.setText(settings.getDeviceId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen restarts the seven-tap count.
        clickCount = 0;
    }
}
