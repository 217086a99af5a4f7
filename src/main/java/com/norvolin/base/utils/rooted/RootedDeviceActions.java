/*
 * Single-method callback interface whose implementers supply the reaction when a rooted device is
 * reported.
 */
package com.norvolin.base.utils.rooted;

public interface RootedDeviceActions {

    public void onRootedDeviceDetected();

}
