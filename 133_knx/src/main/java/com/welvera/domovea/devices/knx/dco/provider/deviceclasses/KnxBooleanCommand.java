/*
 * Write-only boolean command: setValue sends the value to dp_command, and incoming datapoint
 * updates are ignored. As a result the class keeps no state of its own and reports no property
 * changes.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.BooleanCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements BooleanCommand.
 */
public class KnxBooleanCommand extends AbstractKnxDeviceClassExtended implements BooleanCommand {

	/* Datapoints */
	@KnxDatapoint(description = "KNX command datapoint %s for 'boolean value'", types = { "DPST-1-1" }, flags = "CWTU")
	public static final String DP_VALUE_COMMAND = "dp_command";

	/** Default constructor. */
	public KnxBooleanCommand(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		// No DPT is swapped here, unlike in the adaptive classes, so dp_command keeps the type it
		// was configured with.
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public void setValue(boolean value) {
		// Nothing is stored locally, so the class offers no way to read back the last value
		// written.
		logMethodCall("setValue({})", Boolean.valueOf(value));
		// The command goes to dp_command as a Boolean. Any update on that datapoint is discarded
		// by handleDatapointUpdated below, which does not log it as unhandled either.
		writeToKnx(DP_VALUE_COMMAND, Boolean.valueOf(value));
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		// no update
	}
}
