/*
 * Keeps the latest boolean from a status datapoint and publishes each change as a property whose
 * name the subclass chooses. An update for "dp_status" is decoded by DPTUtils, cached for getState
 * and then fired. Any other datapoint name is only logged at debug level.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractKnxBooleanState extends AbstractKnxDeviceClassExtended {

    @KnxDatapoint(description = "KNX status datapoint %s for 'boolean'", types = { "DPT-1", "DPST-1-1",
            "DPST-1-2" }, flags = "CRT")
    public final static String DP_STATUS = "dp_status";

    /**
     * Stays false until the first status update arrives.
     */
    private boolean value;
    private final String propertyName;

    protected AbstractKnxBooleanState(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
            Map<String, Datapoint> datapoints, String propertyName, KnxDeviceClassProviderExtended provider) {
        super(knxDevice, deviceItemInfo, datapoints, provider);
        // The name under which every status change is announced; it is passed to
        // firePropertyChanged as given.
        this.propertyName = propertyName;
    }

    public boolean getState() {
        return value;
    }

    protected void handleDatapointUpdated(String datapointName, Datapoint datapoint, long timestamp) {
        switch (datapointName) {
        case DP_STATUS:
            value = DPTUtils.getBooleanFromDatapoint(datapoint);
            firePropertyChanged(datapoint, getPropertyName(), value);
            break;
        default:
            logUnhandledDatapoint(datapoint);
        }
    }

    private final String getPropertyName() {
        return propertyName;
    }

}
