package com.zalnoren.mbs.services.peripheral.spi.onvif;

/**
 * Callback interface object that is notified on new ONVIF discovery events being detected in the network.
 */
public interface OnvifDiscoveryCallback {

    /**
     * Called when a new camera has been detected in the network.
     *
     * @param camera Camera details.
     */
    public void discoveredCamera(OnvifCamera camera);

    /**
     * Called when device discovery has finished.
     */
    public void finishedDiscoveringCameras();
}
