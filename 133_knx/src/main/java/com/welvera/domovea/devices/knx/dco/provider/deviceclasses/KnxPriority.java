/*
 * Drives a KNX priority (forced control) object with two-bit commands, and tracks whether it is
 * enabled from a separate status datapoint. forceOnDown, forceOffUp and disable each write one of
 * the TELEGRAM constants to dp_enable. dp_state updates are read as a boolean, cached in enabled
 * and fired as the "isEnabled" property. getIsEnabled returns that cache, which starts false and
 * is not changed by the commands themselves.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.Priority;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxPriority  extends AbstractKnxDeviceClassExtended implements Priority {

	@KnxDatapoint(description = "KNX enable command datapoint %s for 'priority'", types = "DPST-2-1", flags = "CWTU")
	public static final String DP_ENABLE_COMMAND = "dp_enable";

	@KnxDatapoint(description = "KNX enabled status datapoint %s for 'priority'", types = "DPST-1-11", flags = "CRT")
	public static final String DP_ENABLED_STATE = "dp_state";


	/**
	 * Constants for KNX Datapoint DPST-2-1
	 */
	public static final int TELEGRAM_FORCE_DISABLE	= 0b00;
	/**
	 * In DPST-2-1 the high bit is the control flag and the low bit is the value: 10 (2) forces
	 * off/up, 11 (3) forces on/down, and 00 (0) releases control. No constant exists for 01.
	 */
	public static final int TELEGRAM_FORCE_OFF_UP	= 0b10;
	public static final int TELEGRAM_FORCE_ON_DOWN	= 0b11;


	/**
	 * Cached from dp_state only; it is false until the first update arrives.
	 */
	private boolean enabled;


	public KnxPriority(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, creatorProvider);
	}


	@Override
	public boolean getIsEnabled() {
		logMethodCall("getIsEnabled");
		return this.enabled;
	}

	@Override
	public void forceOnDown() {
		logMethodCall("forceOnDown");
		// The written value is an int in the range 0 to 3.
		writeToKnx(DP_ENABLE_COMMAND, TELEGRAM_FORCE_ON_DOWN);
	}


	@Override
	public void forceOffUp() {
		logMethodCall("forceOffUp");
		// Writes binary 10, which is the int 2.
		writeToKnx(DP_ENABLE_COMMAND, TELEGRAM_FORCE_OFF_UP);
	}


	@Override
	public void disable() {
		logMethodCall("disable");
		// Writes 0 whatever enabled currently holds; enabled changes only when dp_state reports
		// back.
		writeToKnx(DP_ENABLE_COMMAND, TELEGRAM_FORCE_DISABLE);
	}


	// ---------------------------- Datapoint status methods --------------------------------
	
	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		switch (id) {
			case DP_ENABLED_STATE:
				this.enabled = DPTUtils.getBooleanFromDatapoint(datapoint);
				firePropertyChanged(datapoint, "isEnabled", enabled);
				break;

			default:
				// Any other id, dp_enable included, is only logged and enabled is left unchanged.
				logUnhandledDatapoint(datapoint);
				break;
		}
	}
}
