/*
 * Controls global heating by writing a boolean to an activate datapoint, and tracks a one-byte
 * mode reported on a separate status datapoint. on and off send true or false to dp_activate.
 * handleDatapointUpdated stores each dp_mode update in the mode field and fires a "mode" property
 * change. getMode returns the last stored value, which is 0 until the first update arrives.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.GlobalHeating;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxGlobalHeating extends AbstractKnxDeviceClassExtended implements GlobalHeating {

	@KnxDatapoint(description = "KNX activate datapoint %s", types = "DPST-1-1", flags = "CWTU")
	public static final String DP_ACTIVATE = "dp_activate";

	@KnxDatapoint(description = "KNX mode indications status datapoint %s", types = "DPT-5", flags = "CRT")
	public static final String DP_MODE = "dp_mode";


	/**
	 * Last value received on dp_mode; it stays 0 (the byte default) until the first update, and on
	 * or off never change it.
	 */
	private byte mode;


	public KnxGlobalHeating(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended deviceClassProvider) {
		super(knxDevice, deviceItem, datapointsMap, deviceClassProvider);
	}


	/**
	 * Returns the value cached by handleDatapointUpdated without reading the bus.
	 */
	@Override
	public byte getMode() {
		// DPT-5  0-255 (8bit)
		return this.mode;
	}


	/**
	 * Turn on global heating control
	 */
	@Override
	public void on() {
		logMethodCall("on");
		writeToKnx(DP_ACTIVATE, true);
	}


	/**
	 * Turn off global heating control
	 */
	@Override
	public void off() {
		logMethodCall("off");
		writeToKnx(DP_ACTIVATE, false);
	}



	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		switch (id) {

			case DP_MODE:
				mode = DPTUtils.getByteFromDatapoint(datapoint);
				firePropertyChanged(datapoint, "mode", mode);
				break;

			default:
				// Any other id, dp_activate included, is only logged and mode is left unchanged.
				logUnhandledDatapoint(datapoint);
				break;
		}
	}

}
