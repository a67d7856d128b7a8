/*
 * Caches an integer reading from one KNX value datapoint typed as DPT-5, DPT-9 or DPT-14. Each
 * update for that datapoint is turned into an int by DPTUtils, stored, and announced as a "value"
 * property change. getValue returns only the stored number without touching the bus.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ValueState;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxValueState extends AbstractKnxDeviceClassExtended implements ValueState {

	@KnxDatapoint(
			description = "KNX value datapoint %s for 'value'",
			types = { "DPT-5", "DPT-9", "DPT-14" }, 
			flags = "CRT") 
	public static final String DP_VALUE = "dp_value";

	/**
	 * Holds 0 until the first update of DP_VALUE arrives.
	 */
	private int value;

	public KnxValueState(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	@Override
	public int getValue() {

		logger.debug("[KnxValueState] getValue()");
		return this.value;
	}

	@Override
	protected void handleDatapointUpdated(String name, Datapoint datapoint, long updateTime) {
		switch (name) {

		case DP_VALUE:
			// The same int conversion is used for every allowed datapoint type, so the result
			// depends on how DPTUtils reads it.
			this.value = DPTUtils.getIntFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "value", this.value);
			break;
		// Updates for other names only get logged and leave value as it was.
		default:
			logUnhandledDatapoint(datapoint);
			break;
		}

	}

}
