/*
 * Float command that also tracks the last value seen on its own command datapoint. setValue writes
 * to dp_command. Each update of dp_command, whatever its source, is decoded as a float into
 * lastCommand and reported as "lastCommand". The annotation allows DPT-9, DPT-5 or DPT-14 on that
 * single datapoint.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.FloatCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * A KNX device class that implements FloatCommand.
 * </p>
 */
public class KnxFloatCommand extends AbstractKnxDeviceClassExtended implements FloatCommand {

	/* Datapoints */
	@KnxDatapoint(description = "KNX command datapoint %s for 'float value'", types = { "DPT-9", "DPT-5", "DPT-14" }, flags = "CRWTU")
	public static final String DP_VALUE_COMMAND = "dp_command";

	/* Attributes */
	private float lastCommand;

	/** Default constructor. */
	public KnxFloatCommand(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public void setValue(float value) {
		logMethodCall("setValue({})", Float.valueOf(value));
		// lastCommand is not set here; it changes only when handleDatapointUpdated receives an
		// update for dp_command.
		writeToKnx(DP_VALUE_COMMAND, Float.valueOf(value));
	}

	public float getLastCommand() {
		// Returns 0.0 until the first dp_command update. Unlike the setter, this getter makes no
		// logMethodCall.
		return lastCommand;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		switch (datapointId) {
		case DP_VALUE_COMMAND:
			// Unlike the write-only command classes, updates on the command datapoint are read
			// back here. getLastCommand therefore follows what the datapoint reports rather than
			// what setValue sent.
			this.lastCommand = DPTUtils.getFloatFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "lastCommand", Float.valueOf(this.lastCommand));
			break;
		default:
			// Updates on any other datapoint id leave lastCommand unchanged and are only logged.
			logUnhandledDatapoint(datapoint);
		}
	}
}
