package com.norvolin.base.emdk;

/**
 * Listener to all emdk events from the client3 app.
 */
public interface EMDKScannerListener {

    /**
     * Response callback of the EMDK implementation to application level.
     * @param response
     */
    void onEMDKScannerResponse(String response);
}
