package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.HotWater;
import com.welvera.domovea.devices.enums.HotWaterModeEnum;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxHotWater extends KnxBooleanState implements HotWater {

	@KnxDatapoint(description = "KNX override command datapoint %s for 'HotWater'", types = "DPST-2-1", flags = "CWTU")
	public static final String DP_OVERRIDE = "dp_override";

	@KnxDatapoint(description = "KNX exempt command datapoint %s for 'HotWater'", types = "DPST-1-2", flags = "CWTU")
	public static final String DP_EXEMPTION = "dp_exempt";

	@KnxDatapoint(description = "KNX mode status datapoint %s for 'HotWater'", types = "DPST-6-10", flags = "CRT")
	public static final String DP_MODE = "dp_mode";


	/**
	 * Cached from dp_mode only, and null until the first update. setMode does not touch it, so
	 * getMode reflects the device's report, not the last command sent.
	 */
	private HotWaterModeEnum mode;

	public KnxHotWater(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, creatorProvider);
	}


	@Override
	public void setMode(HotWaterModeEnum pMode) {
		switch (pMode) {
			case AUTO:
				override(false);
				break;
			case I:
				exempt();
				break;
			case O:
				override(true);
				break;
		}
	}

	/**
	 * Turn on / off override for HotWater
	 */
	private void override(boolean value) {
		logMethodCall("override", value);

		/*
		 * According to HC0 device manual, 01b value is not allowed for Input Command
		 */
		byte valueForKnx = (byte) (value ? 0x02 : 0x00);

		// Worked values: override(true) sends 0x02 (binary 10) and override(false) sends 0x00, so
		// binary 01 is never written on this datapoint.
		writeToKnx(DP_OVERRIDE, valueForKnx);
	}

	/**
	 * Set exemption for HotWater
	 */
	private void exempt() {
		logMethodCall("exempt");

		// exempt takes no argument and always sends 1 to dp_exempt.
		byte valueForKnx = (byte) (0x01);

		writeToKnx(DP_EXEMPTION, valueForKnx);
	}

	@Override
	public HotWaterModeEnum getMode() {
		logMethodCall("getMode");
		return this.mode;
	}


	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		switch (id) {

			case DP_MODE:
				int datapointIntValue = DPTUtils.getIntFromDatapoint(datapoint);
				this.mode = HotWaterModeEnum.getModeFromInt(datapointIntValue);
				firePropertyChanged(datapoint, "mode", mode);
				break;

			default:
				// Other ids are handed to KnxBooleanState's handling, so the datapoints it manages
				// keep updating.
				super.handleDatapointUpdated(id, datapoint, when);
				break;
		}
	}

}
