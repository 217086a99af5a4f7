/*
 * Gathers facts about this device and the installed versions of five known packages into one
 * Serializable object that Gson turns into JSON. gatherData reads the Android ID, Bluetooth
 * adapter name, model, SDK level and kernel version, then looks up each known package through
 * gatherAppInfo. gatherAppInfo passes what it finds to addApplicationInfo, which keeps
 * installedApps as a ";"-joined list of "package-version" entries. getInstalledAppVersion parses
 * that same format back out, so both methods must keep to these delimiters.
 */
package com.norvolin.base.models;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.orhanobut.logger.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

/**
 * Snapshot of this device and of the known Norvolin apps installed on it. It is serialized as a
 * whole with Gson by toJsonString.
 */
public class Device implements Serializable {

    /**
     * Only these five names are accepted by addApplicationInfo and looked up by gatherData; joined
     * with "|", they form a regex in which each "." matches any character.
     */
    public static final String APP_NAME_HACCP = "com.norvolin.haccp";
    public static final String APP_NAME_INVENTORY = "com.norvolin.inventory";
    public static final String APP_NAME_CONTAMINATION = "com.norvolin.contamination";
    public static final String APP_NAME_TRANSPORTATION = "com.norvolin.transportation";
    public static final String APP_NAME_DELIVERY = "com.norvolin.delivery";
    public static final String APP_INFO_DELIMITER = "-";
    public static final String APP_LIST_DELIMITER = ";";
    /**
     * RequestBuilder.saveDeviceInfo uses this fixed id and deletes by it before saving, so a newer
     * device snapshot replaces the queued one.
     */
    public static final String REQUEST_ID = "DEVICE_RQ";

    /**
     * Stays null until setUserId is called; Gson leaves null fields out of the JSON by default.
     */
    private Integer userId;
    /**
     * The "" defaults keep the string calls in addApplicationInfo and getInstalledAppVersion from
     * failing on a fresh object; an empty installedApps means no known app was recorded.
     */
    private String id = "";
    private String name = "";
    private String modelNumber = "";
    private String installedApps = "";
    private String androidVersion = "";
    private String kernelVersion = "";
    private String currentApplication;

    /**
     * Looks the package up with no flags; an absent package is only logged, leaving installedApps
     * unchanged.
     */
    private void gatherAppInfo(String appName, PackageManager pm) {
        try {
            PackageInfo info = pm.getPackageInfo(appName, 0);
            addApplicationInfo(info.packageName, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Application " + appName + " not installed.");
        }
    }

    /**
     * Null names and names outside the five are ignored, since String.matches needs the whole name
     * to match. For an accepted name, version must not be null, because it is split.
     */
    public void addApplicationInfo(String packageName, String version) {
        if (packageName != null && packageName.matches(
                APP_NAME_HACCP + "|" +
                        APP_NAME_INVENTORY + "|" +
                        APP_NAME_CONTAMINATION + "|" +
                        APP_NAME_TRANSPORTATION + "|" +
                        APP_NAME_DELIVERY)) {

            // A two-part version is padded to three parts, so "2.4" becomes "2.4.0".
            if (version.split("\\.").length == 2) {
                version += ".0";
            }

            String applicationInfo = packageName + APP_INFO_DELIMITER + version;

            // An existing entry is rewritten in place rather than added again. For example,
            // "com.norvolin.haccp-1.2.0;com.norvolin.inventory-3.0.1" with version "1.3" becomes
            // "com.norvolin.haccp-1.3.0;com.norvolin.inventory-3.0.1", since the regex stops at
            // the next ";".
            if (installedApps.contains(packageName)) {
                String applicationInfoRegex = packageName + APP_INFO_DELIMITER + "[^" + APP_LIST_DELIMITER + "]*";
                installedApps = installedApps.replaceFirst(applicationInfoRegex, applicationInfo);
            } else {
                // Entries are joined by ";", as in
                // "com.norvolin.haccp-1.2.0;com.norvolin.inventory-3.0.1".
                installedApps += installedApps.isEmpty() ?
                        "" :
                        APP_LIST_DELIMITER;

                installedApps += applicationInfo;
            }

        }
    }

    /**
     * The lint suppression covers reading ANDROID_ID. Each call overwrites the device fields, and
     * app entries are added or updated, never removed.
     */
    @SuppressLint("HardwareIds")
    public void gatherData(Context context) {
        // getDefaultAdapter gives null on a device without Bluetooth, so the name falls back to ""
        // in that case, and also when the adapter reports no name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        this.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.name = adapter == null ?
                "" :
                adapter.getName() == null ? "" : adapter.getName();

        this.modelNumber = Build.MODEL;

        // The SDK level is stored as a decimal string, for example 30 becomes "30".
        this.androidVersion = String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT);
        this.kernelVersion = System.getProperty("os.version");

        // The lookups run in a fixed order, so on a fresh object the list follows this order,
        // skipping packages that are not installed.
        gatherAppInfo(APP_NAME_HACCP, context.getPackageManager());
        gatherAppInfo(APP_NAME_INVENTORY, context.getPackageManager());
        gatherAppInfo(APP_NAME_CONTAMINATION, context.getPackageManager());
        gatherAppInfo(APP_NAME_TRANSPORTATION, context.getPackageManager());
        gatherAppInfo(APP_NAME_DELIVERY, context.getPackageManager());
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getCurrentApplication() {
        return currentApplication;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns "" when packageName is null or not listed. The version is the text after the first
     * "-" in the entry, so "com.norvolin.inventory-3.0.1" gives "3.0.1".
     */
    public String getInstalledAppVersion(String packageName) {
        String version = "";

        if (packageName != null && installedApps.contains(packageName)) {
            String appInfo = installedApps;

            // With one entry there is no ";" and the whole list is the entry; otherwise the slice
            // runs from the package name to the next ";", or to the end for the last entry.
            if (installedApps.contains(APP_LIST_DELIMITER)) {
                int start = installedApps.indexOf(packageName);
                int end = installedApps.indexOf(APP_LIST_DELIMITER, start);

                if (end == -1) {
                    end = installedApps.length();
                }

                appInfo = installedApps.substring(start, end);
            }

            version = appInfo.substring(appInfo.indexOf(APP_INFO_DELIMITER) + APP_INFO_DELIMITER.length());
        }
        return version;
    }

    public String getInstalledApps() {
        return installedApps;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getName() {
        return name;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setCurrentApplication(String currentApplication) {
        this.currentApplication = currentApplication;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstalledApps(String installedApps) {
        this.installedApps = installedApps;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Gson skips the static constants by default, so only the instance fields become JSON.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
