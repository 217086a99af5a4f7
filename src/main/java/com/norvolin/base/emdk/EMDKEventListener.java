package com.norvolin.base.emdk;

/**
 * Interface to pass events happening to the EMDK API.
 */
interface EMDKEventListener {
    /**
     * Closed is called by the EMDK API and triggers any cleanup activities needed afterwards on the top level client3 code.
     */
    void onClosed();
}
