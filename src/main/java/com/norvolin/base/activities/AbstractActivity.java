/*
 * Base activity that tracks an app-wide inactivity session and gives subclasses loader, toast and
 * dialog helpers. Each resume and each menu interaction calls startCountdownService, which resets
 * the shared static timestamps, re-registers a local broadcast receiver and starts
 * CountdownService. Tick broadcasts lower the remaining time, and a finished broadcast, or a
 * resume that finds more time elapsed than remained, ends the session by finishing this activity
 * and opening the class given to setInitialActivity. Until setInitialActivity is called, expiry
 * only logs an error. onCreate must run before the loader and toast helpers are used, since it
 * creates them.
 */
package com.norvolin.base.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.norvolin.base.R;
import com.norvolin.base.helpers.SettingsHelper;
import com.norvolin.base.services.ApplicationUpdateService;
import com.norvolin.base.services.CountdownService;
import com.norvolin.base.views.ToastMaker;
import com.norvolin.base.views.widgets.LoadingDialog;
import com.norvolin.base.views.widgets.NorvolinDialog;

/**
 * Abstract activity with few UI components and
 * session timeout handling.
 *
 */

public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * Uses the runtime class's simple name, so log lines name the concrete subclass rather than
     * this base.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Static, so one target is shared by every activity; usageSessionExpired navigates only when
     * it is set and differs from the current class.
     */
    private static Class<?> initialActivity;

    protected String ACTION_CLEAR_USAGE_SESSION = "com.norvolin.base.activities.ACTION_CLEAR_USAGE_SESSION";

    /**
     * Static and shared by all activities, so a value set in one activity is seen by the next one
     * resumed. It starts at COUNTDOWN_TIME and is lowered by tick broadcasts.
     */
    protected static long loginTimeLeft = CountdownService.COUNTDOWN_TIME;

    /**
     * Moment of the last session reset, in System.currentTimeMillis units; shared across
     * activities like loginTimeLeft.
     */
    protected static long lastUsedAt = System.currentTimeMillis();

    protected SettingsHelper settings;

    protected ToastMaker toastMaker;

    protected NorvolinDialog infoDialog;

    protected LoadingDialog loader;

    private void initApplicationHandlers() {
    }

    private void initUIWidgets(Context context) {
        loader = new LoadingDialog(context);
    }

    public static void setInitialActivity(Class<?> activity) {
        initialActivity = activity;
    }

    /**
     * Example: lastUsedAt 1000, loginTimeLeft 300000 and now 302000 give 301000 > 300000, so
     * expired; an exactly equal difference does not count as expired.
     */
    private boolean usageTimeExpired() {
        return (System.currentTimeMillis() - lastUsedAt > loginTimeLeft);
    }

    /**
     * Posted to the UI thread so background work can call it; loader exists only after onCreate.
     */
    public void dismissLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.dismiss();
            }
        });
    }

    public String getLang() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "fi" when no locale preference has been stored.
        String lang = prefs.getString(getApplicationContext().getString(R.string.pref_locale), "fi");

        return lang;
    }

    /**
     * Gets the version name of the application.
     *
     * @return versionName as string.
     */
    protected String getVersion() {
        // Stays empty when the package lookup fails, so callers get an empty string rather than
        // null.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.toString());
        }
        return version;
    }

    protected void initUsageTimeParams() {
        lastUsedAt = System.currentTimeMillis();
        loginTimeLeft = CountdownService.COUNTDOWN_TIME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUIWidgets(this);
        initApplicationHandlers();
        settings = SettingsHelper.getInstance(getApplicationContext());
        toastMaker = new ToastMaker(this);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening a menu or picking an item counts as use and restarts the session window.
        startCountdownService();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startCountdownService();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistered while paused so ticks and expiry are not handled in the background;
        // onResume catches a lapse by elapsed time instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked before startCountdownService, because that call resets lastUsedAt and would hide
        // a session that lapsed while paused.
        if (usageTimeExpired()) {
            Log.d(TAG, "onResume() - CountdownTimer expired while background.");
            usageSessionExpired();
        }

        startCountdownService();
    }

    protected String resolveString(int resource) {
        return getResources().getString(resource);
    }

    protected void showErrorToast(int resource) {
        toastMaker.showErrorToast(getString(resource));
    }

    /**
     * Runs on the UI thread, so worker threads may call it; the message is a string resource id
     * resolved inside the runnable.
     */
    public void showLoader(final int loaderMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.show(resolveString(loaderMessage));
            }
        });
    }

    protected void showSuccessToast(int resource) {
        toastMaker.showSuccessToast(getString(resource));

    }

    public void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    protected void showWarningToast(int resource) {
        toastMaker.showWarningToast(getString(resource));
    }

    protected void startCountdownService() {
        initUsageTimeParams();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CountdownService.ACTION_COUNTDOWN_FINISHED);
        intentFilter.addAction(CountdownService.ACTION_COUNTDOWN_TICK);

        // Registered once: a second registration would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(intentFilter));

        Intent intent = new Intent(this, CountdownService.class);
        this.startService(intent);
    }

    protected void usageSessionExpired() {
        // Reset first, so the timer starts fresh even when no navigation follows.
        initUsageTimeParams();
        if (initialActivity == null) {
            Log.e(TAG, "Initial activity not set.");
            return;
        }
        // When the current activity is the initial one, the session ends in place, with no finish
        // or restart.
        if (getClass() != initialActivity) {

            if (infoDialog != null) {
                infoDialog.dismiss();
            }

            if (loader != null) {
                loader.dismiss();
            }

            ApplicationUpdateService.startActionCheckAndDownload(getApplicationContext(),
                    "https://dev.update-server.example/android/");

            // This activity finishes before the initial one starts; FLAG_ACTIVITY_CLEAR_TOP also
            // removes activities stacked above an existing instance, and the action marks the
            // intent as a session clear.
            finish();
            Intent intent = new Intent(this, initialActivity);
            intent.setAction(ACTION_CLEAR_USAGE_SESSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Log.d(TAG, "Current activity is initial activity.");
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CountdownService.ACTION_COUNTDOWN_FINISHED.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_COUNTDOWN_FINISHED");
                usageSessionExpired();
            } else if (CountdownService.ACTION_COUNTDOWN_TICK.equals(intent.getAction())) {

                // -1 marks a missing extra, so such a tick keeps the previous loginTimeLeft.
                if (intent.getLongExtra(CountdownService.COUNTDOWN_TIME_LEFT, -1) != -1) {
                    loginTimeLeft = intent.getLongExtra(CountdownService.COUNTDOWN_TIME_LEFT, -1);

                }
            } else {
                Log.e(TAG, "Unknown action");
            }
        }
    };
}
