/*
 * Switches a KNX binary output on or off through a write-only activate datapoint, and reports its
 * state through AbstractKnxBooleanState. on and off write true and false to dp_activate. getOn
 * returns getState() from the superclass, not the last value written, so a command alone does not
 * change what it reports.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxOnOff extends AbstractKnxBooleanState implements OnOff {

	@KnxDatapoint(description = "KNX activate datapoint %s for 'OnOff'", types = "DPST-1-1", flags = "CWTU")
	public static final String DP_ACTIVATE = "dp_activate";


	public KnxOnOff(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, "on", creatorProvider);
	}


	@Override
	public boolean getOn() {
		logMethodCall("getOn");
		return getState();
	}
	
	
	/**
	 * Turn ON the binary state
	 */
	@Override
	public void on() {
		logMethodCall("on");
		// Sends the boolean as is; the cached state is left for the superclass to update from the
		// device.
		writeToKnx(DP_ACTIVATE, true) ;	
	}

	
	/**
	 * Turn OFF the binary state 
	 */
	@Override
	public void off() {
		logMethodCall("off");
		writeToKnx(DP_ACTIVATE, false) ;
		
	}

}
