package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.HvacModeCommand;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * KnxHvacModeCommand Class :
 * 
 * <p>
 *	 Containing the implementation to send commands to a KNX device capable to changing the HVAC mode of a device.<br/>
 *	 It holds one datapoint DP_HVAC_MODE_COMMAND of type DPST-20-102 (1 byte value, write).
 *	</p>
 *	
 *	<p>
 *	 The methods <b>.setOperatingMode(BYTE)</b> expects a 1 byte int as a value to transform in the right HVAC level.
 *	 DPST-20-102 is the KNX encoding used to describe the HVAC indications and modes
 *   available for the device.
 *  </p>
 * 
 */
public class KnxHvacModeCommand extends AbstractKnxDeviceClassExtended implements HvacModeCommand {

	/**
	 * Write-only DPST-20-102 command; the caller's byte is sent to the bus unchanged.
	 */
	@KnxDatapoint(description = "KNX command datapoint %s for 'hvacMode mode'", types = "DPST-20-102", flags = "CWTU")
	public static final String DP_HVAC_MODE_COMMAND = "dp_command";


	public KnxHvacModeCommand(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, creatorProvider);
	}


	@Override
	public void setOperatingMode(byte operatingMode) {
		logMethodCall("setOperatingMode");
		// No range check is done here, so the caller must pass a valid HVAC mode code.
		writeToKnx(DP_HVAC_MODE_COMMAND, operatingMode);
	}


	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// CWTU is write only Datapoint => no update status
	}

}
