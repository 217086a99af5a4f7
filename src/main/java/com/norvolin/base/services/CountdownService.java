/*
 * Runs one ten-hour CountDownTimer and reports it through LocalBroadcastManager. A tick intent
 * carrying the milliseconds left is sent about every ten minutes, and a finished intent is sent at
 * the end. Each start command restarts the countdown from the full time, and destroying the
 * service cancels it. Binding is not supported.
 */
package com.norvolin.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Service running a CountDownTimer that broadcasts tick and finish
 * intents locally.
 *
 */
public class CountdownService extends Service {

    private final String TAG = this.getClass().getSimpleName();

    // Milliseconds
    public static long COUNTDOWN_INTERVAL = 60 * 10 * 1000; // 10 min tick interval

    // Milliseconds
    public static long COUNTDOWN_TIME = 60 * 60 * 10 * 1000; // 10 hours

    public static final String COUNTDOWN_TIME_LEFT = "com.norvolin.base.services.countdown_time_left";

    public static final String ACTION_COUNTDOWN_TICK = "com.norvolin.base.services.action_countdown_tick";
    public static final String ACTION_COUNTDOWN_FINISHED = "com.norvolin.base.services.action_countdown_finished";

    private Intent broadcastIntent;

    /**
     * Built when the instance is created, so it uses COUNTDOWN_TIME and COUNTDOWN_INTERVAL as they
     * are at that moment; because these are public non-final statics, later changes do not affect
     * an existing service's timer.
     */
    private CountDownTimer timer = new CountDownTimer(COUNTDOWN_TIME, COUNTDOWN_INTERVAL) {

        @Override
        public void onFinish() {
            Log.i(TAG, "Timer finished");
            broadcastIntent = new Intent(ACTION_COUNTDOWN_FINISHED);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.i(TAG, "Countdown seconds remaining: " + millisUntilFinished / 1000);
            broadcastIntent = new Intent(ACTION_COUNTDOWN_TICK);
            // Receivers read the remaining time in milliseconds under COUNTDOWN_TIME_LEFT, about
            // 36,000,000 on the first tick.
            broadcastIntent.putExtra(COUNTDOWN_TIME_LEFT, millisUntilFinished);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling before starting makes a repeated start command reset the countdown to the
        // full time.
        timer.cancel();
        timer.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
