package com.norvolin.base.emdk;

/**
 * EMDK implementation interface which defines how client3 hands over resume and pause from its activities as well as emdk scanner trigger intents from dispatch event and scanner listeners.
 */
interface EMDK {

    /**
     * Resume method handling of the EMDK.
     */
    void onResume();

    /**
     * Destroy method handling of the EMDK.
     */
    void onDestroy();

    /**
     * Pause method handling of the EMDK.
     */
    void onPause();

    /**
     * Register an implementation to listen for events happening on the EMDK from user to developer.
     * @param listener
     */
    void registerListener(EMDKScannerListener listener);

    /**
     * Trigger from by a read intent and passed to the EMDK for respecting lifecycle and executing a read itself ascynchronously.
     */
    boolean startScan();

    /**
     *  Trigger from by a stop read intent and passed to the EMDK for respecting lifecycle and executing a read itself ascynchronously.
     */
    boolean stopScan();
}
