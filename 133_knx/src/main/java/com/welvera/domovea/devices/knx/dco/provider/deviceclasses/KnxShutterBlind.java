/*
 * Turns shutter or blind commands into boolean writes on two KNX command datapoints. One datapoint
 * drives up/down travel; the other carries both stop and slat-angle steps. Each method logs the
 * call and then writes one boolean through writeToKnx. Datapoint updates coming back from the bus
 * only get logged as unhandled.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ShutterBlind;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxShutterBlind extends AbstractKnxDeviceClassExtended implements ShutterBlind{

	@KnxDatapoint(
			description = "KNX command datapoint %s for 'Up/Down'",
			types = "DPST-1-8",
			flags = "CWTU") 
	public final static String DP_UPDOWN_COMMAND = "dp_updown_command";

	@KnxDatapoint(
			description = "KNX command datapoint %s for slat angle",
			types = "DPST-1-7",
			flags = "CWTU") 
	public final static String DP_STOP_STEPUPDOWNSLATS_COMMAND = "dp_stop_stepupdownslats_command";
	
	public KnxShutterBlind(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);

	}

	/**
	 * Down travel is sent as true on the up/down datapoint.
	 */
	@Override
	public void startDownMovement() {
		logMethodCall("startDownMovement");		
		writeToKnx(DP_UPDOWN_COMMAND, true);
	}

	/**
	 * Up travel is sent as false on the same datapoint that startDownMovement sets to true.
	 */
	@Override
	public void startUpMovement() {
		logMethodCall("startUpMovement");		
		writeToKnx(DP_UPDOWN_COMMAND, false);
	}

	/**
	 * Sends true on the stop/step datapoint, the same write that stepIncreaseSlatsAngle makes.
	 */
	@Override
	public void stopMovement() {
		logMethodCall("stopMovement");		
		writeToKnx(DP_STOP_STEPUPDOWNSLATS_COMMAND, true);
	}

	/**
	 * Sends false on the stop/step datapoint.
	 */
	@Override
	public void stepDecreaseStatsAngle() {
		logMethodCall("stepDecreaseStatsAngle");		
		writeToKnx(DP_STOP_STEPUPDOWNSLATS_COMMAND, false);
	}

	@Override
	public void stepIncreaseSlatsAngle() {
		logMethodCall("stepIncreaseSlatsAngle");		
		writeToKnx(DP_STOP_STEPUPDOWNSLATS_COMMAND, true);
	}


	/**
	 * Updates for either command datapoint are never turned into state here; they are only logged.
	 */
	@Override
	protected void handleDatapointUpdated(String name, Datapoint dp, long updateTime) {
		logUnhandledDatapoint(dp);
	}

}
