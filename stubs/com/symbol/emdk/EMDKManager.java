/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk), a hardware scanner SDK that no registry serves.
 * Only the members that com.norvolin.base.emdk calls, written from those callers.
 * There is no EMDK service here: getEMDKManager answers SUCCESS at once and, as the service does
 * once it is bound, hands the manager to the listener's onOpened later on the main thread.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

import java.util.EnumMap;
import java.util.Map;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private final Map<FEATURE_TYPE, Object> features = new EnumMap<>(FEATURE_TYPE.class);

    private EMDKManager() {
    }

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    /** The feature's manager; BARCODE gives a BarcodeManager, kept until the feature is released. */
    public synchronized Object getInstance(FEATURE_TYPE featureType) {
        return features.computeIfAbsent(featureType, type -> new BarcodeManager());
    }

    public synchronized void release(FEATURE_TYPE featureType) {
        features.remove(featureType);
    }

    public synchronized void release() {
        features.clear();
    }
}
