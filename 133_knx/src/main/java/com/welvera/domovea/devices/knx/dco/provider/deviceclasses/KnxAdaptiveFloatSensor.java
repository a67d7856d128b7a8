package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.AdaptiveFloatSensor;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dpt.DPTFloatVarSize;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * Implementation of the adaptive float sensor, using a variable size float datapoint type.
 * </p>
 */
public class KnxAdaptiveFloatSensor extends AbstractKnxFloatSensor implements AdaptiveFloatSensor {

	/** Constructor. */
	public KnxAdaptiveFloatSensor(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		// The superclass is built with the original DPT. The variable-size float replaces it
		// afterward.
		super(knxDevice, deviceItemInfo, datapoints, provider);

		// adapt the datapoint type
		Datapoint myDatapoint;
		// Without a dp_status datapoint, the original DPT stays in place.
		if ((myDatapoint = datapoints.get("dp_status")) != null) {
			myDatapoint.setDPT(new DPTFloatVarSize());
		}
	}
}
