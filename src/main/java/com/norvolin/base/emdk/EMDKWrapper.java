/*
 * Gives the process one entry point that ties the scanner handler to activity lifecycle events and
 * to hardware keys. A handler is built only when Build.MANUFACTURER contains one of two vendor
 * strings; without it, every call does nothing and the key methods return false. The annotated
 * observer methods receive lifecycle events, and the activity must forward key events to onKeyDown
 * and onKeyUp. Registered listeners are kept in a queue, and each pause removes its head. A
 * destroy tears the handler down only when the queue is empty and no skip was requested. onClosed
 * and that teardown clear INSTANCE, so the next getInstance builds a fresh wrapper.
 */
package com.norvolin.base.emdk;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Build;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EMDKWrapper implements LifecycleObserver, EMDKEventListener {

    /**
     * Key codes that start a scan when pressed and cancel it when released.
     */
    private static final List<Integer> SCANNER_HARD_KEYS = Arrays.asList(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, 285, 286);
    private static volatile EMDKWrapper INSTANCE;

    private boolean         keepHandlerReferenceOverNextOnDestroy;
    private boolean         emdkSupport;
    private Queue<EMDKScannerListener> callers;

    private EMDK            emdk;

    private EMDKWrapper(Activity context) {
        keepHandlerReferenceOverNextOnDestroy   = false;
        emdkSupport                             = Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions");
        callers                                 = new LinkedList<>();

        if(emdkSupport) {
            emdk                            = new EMDKHandler(context, this);
        }
    }

    /**
     * The activity is used only by the call that builds the instance; later calls return the
     * existing wrapper whatever context they pass.
     */
    public static EMDKWrapper getInstance(Activity context) {
        if (INSTANCE == null) {
            synchronized (EMDKWrapper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EMDKWrapper(context);
                }
            }

        }
        return INSTANCE;
    }

    /**
     * Two times the volume keys and the button keys are triggered until letting go. Therefore we need to enforce the read to be only executed once.
     * @param event
     * @return
     */
    private boolean isNotRepeatedPress(KeyEvent event) {
        return event.getRepeatCount() == 0;
    }

    private boolean isScannerHardKey(int keyCode) {
        return SCANNER_HARD_KEYS.contains(keyCode);
    }

    public boolean hasEmdkSupport() {
        return emdkSupport;
    }

    /**
     * Needs to be called from client3 side. Tells the Wrapper to keep its EMDK API reference over the next "onDestroy", or else, the API gets destroyed and a new one created every time.
     */
    public void keepHandlerReferenceOverNextOnDestroy() {
        keepHandlerReferenceOverNextOnDestroy = true;
    }


    @Override
    public void onClosed() {
        // Called by the handler when EMDK closes; clearing INSTANCE lets the next getInstance
        // build a new wrapper and handler.
        callers.clear();
        emdk = null;
        INSTANCE = null;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        // A set flag skips exactly one destroy and then clears itself; otherwise the handler is
        // destroyed only when no caller remains in the queue.
        if(keepHandlerReferenceOverNextOnDestroy) {
            keepHandlerReferenceOverNextOnDestroy = false;
        } else {
            if(callers.isEmpty()) {
                if(emdk!= null) {
                    emdk.onDestroy();
                    emdk = null;
                    INSTANCE = null;
                }
            }
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Short-circuit order: startScan runs only for a listed key on its first press event. The
        // result is true only when a read started, so the activity can consume the event.
        return emdk != null && isScannerHardKey(keyCode) && isNotRepeatedPress(event) && emdk.startScan();
    }


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return emdk != null && isScannerHardKey(keyCode) && isNotRepeatedPress(event) && emdk.stopScan();
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        if (emdk != null) {
            // Removes the head of the caller queue, one per pause, before pausing the handler.
            callers.poll();

            emdk.onPause();
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        if (emdk != null) {
            emdk.onResume();
        }
    }


    public void onSoftKeyScan() {
        if (emdk != null) {
            // The result of startScan is ignored here.
            emdk.startScan();
        }
    }


    public void registerListener(EMDKScannerListener listener) {
        if(emdk != null) {
            // The queue keeps no duplicates, but the handler holds only the most recently
            // registered listener, and that listener gets every read.
            if(!callers.contains(listener)) {
                callers.add(listener);
            }
            emdk.registerListener(listener);
        }
    }
}
