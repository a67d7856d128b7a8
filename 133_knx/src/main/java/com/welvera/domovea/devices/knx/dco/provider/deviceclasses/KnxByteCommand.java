/*
 * Write-only byte command: setValue converts a byte to an unsigned int and sends it to dp_command.
 * Incoming datapoint updates are ignored, so no state is kept and no property change is fired. The
 * datapoint keeps the DPT it was configured with, which the annotation allows to be DPT-4, DPT-5
 * or DPST-5-1.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ByteCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements ByteCommand.
 */
public class KnxByteCommand extends AbstractKnxDeviceClassExtended implements ByteCommand {

	/* Datapoints */
	@KnxDatapoint(description = "KNX command datapoint %s for 'byte value'", types = { "DPT-4", "DPT-5", "DPST-5-1" }, flags = "CWTU")
	public static final String DP_VALUE_COMMAND = "dp_command";

	/** Default constructor. */
	public KnxByteCommand(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		// The datapoint map goes to the parent unchanged, and no DPT is installed here.
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public void setValue(byte value) {
		// The log shows the signed byte as received. For example, 255 cast to byte is logged as
		// -1, while 255 is what gets written.
		logMethodCall("setValue({})", Byte.valueOf(value));
		// The byte is read as unsigned, so a byte of -1 is passed as 255.
		writeToKnx(DP_VALUE_COMMAND, Integer.valueOf(value & 0xFF));
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		// no update
	}
}
