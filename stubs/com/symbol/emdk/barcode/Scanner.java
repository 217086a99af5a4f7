/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk), a hardware scanner SDK that no registry serves.
 * Only the members that com.norvolin.base.emdk calls, written from those callers.
 * The scanner keeps its listeners, configuration and enabled state; it has no hardware, so it
 * makes no reads of its own (see ScanDataCollection).
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> dataListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean released;

    Scanner() {
    }

    public synchronized void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public synchronized void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public synchronized void enable() throws ScannerException {
        if (released) {
            throw new ScannerException("Scanner is released");
        }
        enabled = true;
    }

    public synchronized void disable() throws ScannerException {
        enabled = false;
    }

    public synchronized void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
    }

    public synchronized void cancelRead() throws ScannerException {
    }

    public synchronized void release() throws ScannerException {
        disable();
        dataListeners.clear();
        released = true;
    }

    public synchronized ScannerConfig getConfig() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
        return config;
    }

    public synchronized void setConfig(ScannerConfig config) throws ScannerException {
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
        this.config = config;
    }
}
