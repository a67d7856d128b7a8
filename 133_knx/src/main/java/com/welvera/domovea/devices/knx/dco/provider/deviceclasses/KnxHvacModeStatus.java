package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.HvacModeStatus;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * KnxHvacModeStatus Class :
 * 
 * <p>
 *	 Containing the implementation to read the HVAC mode status of a KNX device.<br/>
 *	 It holds one datapoint DP_HVAC_MODE_STATUS of type DPST-20-102 (1 byte value, r).
 *	</p>
 *	
 *	<p>
 *	This component expects to receive a 1 byte int as a value to transform in the right HVAC level. 
 *  DPST-20-102 is the KNX encoding used to describe the HVAC indications and modes
 *   available for the device.
 *  </p>
 * 
 */
public class KnxHvacModeStatus extends AbstractKnxDeviceClassExtended implements HvacModeStatus {

	/**
	 * Read-only DPST-20-102 status; the raw byte is cached and no enum mapping is applied.
	 */
	@KnxDatapoint(description = "KNX status datapoint %s for 'hvacMode mode'", types = "DPST-20-102", flags = "CRT")
	public static final String DP_HVAC_MODE_STATUS = "dp_status";


	/**
	 * Holds 0 until the first status update arrives.
	 */
	private byte operatingMode;


	public KnxHvacModeStatus(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, creatorProvider);
	}


	@Override
	public byte getOperatingMode() {
		logMethodCall("getOperatingMode");
		return operatingMode;
	}


	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// Ids other than DP_HVAC_MODE_STATUS are ignored without being logged, unlike the other
		// device classes here.
		switch (id) {
			case DP_HVAC_MODE_STATUS:
				this.updateMode(datapoint);
				break;

			default:
				break;
		}
	}


	private void updateMode(Datapoint datapoint) {
		// The value is stored before the change event fires, so listeners read the updated mode.
		this.operatingMode = DPTUtils.getByteFromDatapoint(datapoint);
		firePropertyChanged(datapoint, "operatingMode", operatingMode);
	}

}
