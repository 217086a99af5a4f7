/*
 * Sets up process-wide state when the application starts. onCreate stores this object in the
 * static field that getInstance returns, so getInstance yields null until onCreate has run. It
 * then gives the logger a fixed tag, initializes Joda time support, and creates the HTTP client
 * singleton right away rather than on first use.
 */
package com.norvolin.inventory;

import com.orhanobut.logger.Logger;
import com.norvolin.base.BaseApplication;
import com.norvolin.inventory.network.InventoryHttpClient;

import net.danlew.android.joda.JodaTimeAndroid;

public class InventoryApplication extends BaseApplication {

    public static final String PREFERENCES = "Norvolin.Inventory";

    private final String APP_TAG = "Inventory";

    private static InventoryApplication instance;

    private void initLogger() {
        Logger.init(APP_TAG);
    }

    @Override
    public InventoryApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initLogger();
        JodaTimeAndroid.init(this);
        InventoryHttpClient.getInstance(); //init HTTP client
    }

}
