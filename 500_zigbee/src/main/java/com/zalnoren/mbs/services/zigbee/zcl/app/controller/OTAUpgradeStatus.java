package com.zalnoren.mbs.services.zigbee.zcl.app.controller;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of OTA upgrade status
 *
 */
public final class OTAUpgradeStatus {
    private final State state;
    private final double downloadProgress;
    private final URL location;
    private final int destinationEndpoint;
    private final Map<String,Object> parameters;

    public enum State {
        /**
     * Device functionality is not upgrade-related
     */
        NORMAL,
        /**
     * Device has received some upgrade-related data processed internally
     */
        PENDING,
        /**
     * OTA Upgrade download in progress
     */
        DOWNLOADING,
        /**
     * Ready for upgrade, waiting for user confirmation
     */
        WAITING_TO_UPGRAGE,
        /**
     * OTA Upgrade has been canceled
     */
        CANCELED,
        /**
     * OTA Upgrade has failed
     */
        FAILED,
        /**
     * OTA Upgrade task is successfully completed
     */
        SUCCESSFUL
    }

    /**
     * Creates an OTA upgrade status. Only the known upgrade parameters are copied from the given map.
     * 
     * @throws IllegalArgumentException if state is null or download progress is outside [0, 100]
     */
    public OTAUpgradeStatus(State state, double downloadProgress, URL location, int destinationEndpoint, Map<String, ?> parameters) {
        // State must never be null. Consumers of getState can rely on that.
        if(state == null) {
            throw new IllegalArgumentException("OTA Upgrade state can not be null!");
        }
        this.state = state;

        // Progress is a percentage, and both bounds are inclusive: 0 and 100 are accepted.
        if(downloadProgress < 0 || downloadProgress > 100) {
            throw new IllegalArgumentException("Download progress is not in expected Range[0, 100]: " + downloadProgress);
        }
        this.downloadProgress = downloadProgress;
        this.location = location;
        this.destinationEndpoint = destinationEndpoint;
        // The map is always non-null, even when parameters is null or empty.
        this.parameters = new HashMap<String, Object>();
        // Only these five keys are copied, and readout.disabled and timeout.state are dropped.
        // Copying the keys means later changes to the caller's map do not affect this status.
        if(parameters != null && parameters.size() > 0) {
            addKey(OTAUpgradeAdmin.PARAMETER_UPGRADE_TIME, parameters);
            addKey(OTAUpgradeAdmin.PARAMETER_DELAY_TIME, parameters);
            addKey(OTAUpgradeAdmin.PARAMETER_MAXIMUM_DATA_SIZE, parameters);
            addKey(OTAUpgradeAdmin.PARAMETER_OVERWRITE_IMAGE_TYPE, parameters);
            addKey(OTAUpgradeAdmin.PARAMETER_OVERWRITE_MANUFACTURER_ID, parameters);
        }
    }

    public State getState() {
        return state;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public URL getLocation() {
        return location;
    }

    public int getDestinationEndpoint(){
    	return this.destinationEndpoint;
    }

    /**
     * Returns the internal mutable map, so callers can change the state of this status.
     */
    public Map<String, ?> getParameters() {
        return parameters;
    }

    private void addKey(String key, Map<String, ?> from) {
        Object value = from.get(key);
        // A key whose value is null or absent is left out and never stored as null.
        if(value != null) {
            parameters.put(key, value);
        }
    }
}
