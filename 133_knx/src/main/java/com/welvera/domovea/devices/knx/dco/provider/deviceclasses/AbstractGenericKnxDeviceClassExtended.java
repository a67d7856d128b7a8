/*
 * Gives device classes a single datapoint named "dp_generic" that accepts a wide range of KNX
 * datapoint types, so that one subclass can serve many kinds of value.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractGenericKnxDeviceClassExtended extends AbstractKnxDeviceClassExtended {

    /**
     * This field is annotated, so the base constructor's reflective scan registers "dp_generic"
     * whenever the supplied map has that key.
     */
    @KnxDatapoint(description = "KNX generic datapoint %s for generic dco", flags = "CRWTU", types = { "DPT-1",
            "DPT-2", "DPT-3", "DPT-4", "DPT-5", "DPST-5-1", "DPT-6", "DPT-7", "DPT-8", "DPT-9", "DPT-10", "DPT-11",
            "DPT-12", "DPT-13", "DPT-14", "DPT-16", "DPT-20" })
    public final static String DP_GENERIC = "dp_generic";

    protected AbstractGenericKnxDeviceClassExtended(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
            Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
        super(knxDevice, deviceItemInfo, datapoints, provider);
    }

}
