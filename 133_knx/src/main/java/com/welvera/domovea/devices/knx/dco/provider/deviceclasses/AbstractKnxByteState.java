/*
 * Caches a byte from the "dp_status" datapoint and announces each change as the "sensorByteValue"
 * property, which matches the getter getSensorByteValue. Other datapoint names that reach the
 * update handler are only logged at debug level.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ByteState;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractKnxByteState extends AbstractKnxDeviceClassExtended implements ByteState {

    @KnxDatapoint(description = "KNX status datapoint %s for 'byte'", types = { "DPT-5", "DPST-5-1",
            "DPST-6-10" }, flags = "CRT")
    public final static String DP_STATUS = "dp_status";

    /**
     * Holds 0 until the first status update; getSensorByteValue returns this cache without reading
     * the bus.
     */
    private byte value;

    protected AbstractKnxByteState(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
            Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
        super(knxDevice, deviceItemInfo, datapoints, provider);
    }

    public byte getSensorByteValue() {
        return value;
    }

    protected void handleDatapointUpdated(String datapointName, Datapoint datapoint, long timestamp) {
        switch (datapointName) {
        case DP_STATUS:
            // The value is stored before the event fires, so a listener that calls
            // getSensorByteValue sees the new byte.
            value = DPTUtils.getByteFromDatapoint(datapoint);
            firePropertyChanged(datapoint, "sensorByteValue", value);
            break;
        default:
            logUnhandledDatapoint(datapoint);
        }
    }
}
