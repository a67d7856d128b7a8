/*
 * Writes a long value to one write-only DPT-29 command datapoint. setValue logs the call and
 * passes the value unchanged to writeToKnx under dp_command. Incoming updates are ignored, so the
 * object keeps no state.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.LongCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxLongCommand extends AbstractKnxDeviceClassExtended implements LongCommand {

	/**
	 * The key "dp_command" is what writeToKnx uses to find the target datapoint, so it must match
	 * the key in the datapoints map passed to the constructor.
	 */
	@KnxDatapoint(description = "KNX command datapoint %s for 'long value'", types = "DPT-29", flags = "CWTU")
	public static final String DP_VALUE_COMMAND = "dp_command";


	public KnxLongCommand(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended deviceClassProvider) {
		super(knxDevice, deviceItem, datapointsMap, deviceClassProvider);
	}


	@Override
	public void setValue(long value) {
		logMethodCall("setValue({})", value);
		// No range check is made here; the full long is handed on as given.
		writeToKnx(DP_VALUE_COMMAND, value);
	}


	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// CWTU is write only Datapoint => no update status
	}

}
