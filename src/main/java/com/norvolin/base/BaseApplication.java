package com.norvolin.base;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.norvolin.base.helpers.NetworkSettingsHelper;
import com.norvolin.base.helpers.SharedPrefSettingsHelper;

/**
 * Base of the apps built on this library: registers the icon font and hands the stored connection
 * settings to NetworkSettingsHelper before any client is built.
 */
public abstract class BaseApplication extends Application {

    public static final String DEVICE_PREFERENCES = "Norvolin.Devices";

    public abstract BaseApplication getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new FontAwesomeModule());
        NetworkSettingsHelper.getInstance().setSettings(new SharedPrefSettingsHelper(this).getConnectionSettings());
    }
}
