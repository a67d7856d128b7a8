/*
 * Caches a float from the "dp_status" datapoint, which may use any of the listed numeric types,
 * and announces each change as "sensorFloatValue". DPTUtils converts the raw datapoint.
 * getSensorFloatValue logs the call at debug level and returns the cache.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.FloatSensor;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractKnxFloatSensor extends AbstractKnxDeviceClassExtended
		implements FloatSensor {

	/**
	 * Registration uses the constant's value, not its name, so DP_VALUE_STATUS here and DP_STATUS
	 * in the other bases all register "dp_status".
	 */
	@KnxDatapoint(description = "KNX status datapoint %s for 'float value'", types = { "DPT-9", "DPT-5", "DPT-14",
			"DPST-5-1", "DPST-9-4", "DPST-9-5", "DPST-9-7", "DPST-9-8",
			"DPST-14-42" }, flags = "CRT")
	public final static String DP_VALUE_STATUS = "dp_status";

	/**
	 * Holds 0.0 until the first status update.
	 */
	private float value;

	public AbstractKnxFloatSensor(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
			Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	public float getSensorFloatValue() {
		logMethodCall("getSensorFloatValue");
		return value;
	}

	@Override
	protected void handleDatapointUpdated(final String datapointName, final Datapoint datapoint, final long timestamp) {
		switch (datapointName) {
		case DP_VALUE_STATUS:
			// The value is stored before firing, so listeners that read the getter see the new
			// value.
			value = DPTUtils.getFloatFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "sensorFloatValue", value);
			break;
		default:
			logUnhandledDatapoint(datapoint);
		}
	}

}
