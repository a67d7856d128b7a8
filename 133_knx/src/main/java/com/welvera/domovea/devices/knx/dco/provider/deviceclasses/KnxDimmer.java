/*
 * Dimmer with separate datapoints for commanding the level and reading it back. setLevel writes to
 * dp_level, while getLevel returns only what updates on dp_status have delivered. A command is
 * therefore not reflected until the status datapoint reports. Updates on any other datapoint id
 * are logged as unhandled.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.Dimmer;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements Dimmer.
 */
public class KnxDimmer extends AbstractKnxDeviceClassExtended implements Dimmer {

	/* Datapoints */
	@KnxDatapoint(description = "KNX command datapoint %s for 'level'", types = { "DPST-5-1" }, flags = "CWTU")
	public static final String DP_LEVEL = "dp_level";
	@KnxDatapoint(description = "KNX status datapoint %s for 'level'", types = { "DPST-5-1" }, flags = "CRT")
	public static final String DP_STATUS = "dp_status";

	/* Attributes */
	private byte value;

	/** Default constructor. */
	public KnxDimmer(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public byte getLevel() {
		logMethodCall("getLevel");
		// Returns 0 until the first dp_status update. It never returns the value last passed to
		// setLevel.
		return this.value;
	}

	public void setLevel(byte level) {
		logMethodCall("setLevel", Byte.valueOf(level));
		// The byte is boxed as an Integer before writing; for example, a level of 100 is written
		// as the Integer 100.
		writeToKnx(DP_LEVEL, Integer.valueOf(level));
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		switch (datapointId) {
		case DP_STATUS:
			// The status is read as a byte through DPTUtils and reported under "level", the same
			// name that getLevel serves.
			this.value = DPTUtils.getByteFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "level", Byte.valueOf(this.value));
			break;
		default:
			// Updates on dp_level also end up here, since only dp_status is handled.
			logUnhandledDatapoint(datapoint);
		}
	}
}
