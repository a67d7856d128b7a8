/*
 * Caches a long from the "dp_status" datapoint, which is declared for DPT-29 only, and announces
 * each change as "sensorLongValue"; other names are logged as unhandled.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.LongSensor;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractKnxLongSensor extends AbstractKnxDeviceClassExtended implements LongSensor {

	@KnxDatapoint(description = "KNX status datapoint %s for 'long value'", types = { "DPT-29" }, flags = "CRT")
	public final static String DP_VALUE_STATUS = "dp_status";

	/**
	 * Holds 0 until the first status update.
	 */
	private long value;

	public AbstractKnxLongSensor(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
			Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	public long getSensorLongValue() {
		logMethodCall("getSensorLongValue");
		return value;
	}

	@Override
	protected void handleDatapointUpdated(final String datapointName, final Datapoint datapoint, final long timestamp) {
		switch (datapointName) {
		// This literal must stay equal to DP_VALUE_STATUS, because the registered key comes from
		// that constant's value; changing only one sends status updates to the default branch.
		case "dp_status":
			value = DPTUtils.getLongFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "sensorLongValue", value);
			break;
		default:
			logUnhandledDatapoint(datapoint);
		}
	}

}
