/*
 * Models a hot-water system that reports whether it is heating and which mode it is in.
 * setHotWaterMode only forwards the requested mode to the HotWater device object; the stored mode
 * changes later, when the device sends a "mode" event to handleDeviceEvent. "state" events set the
 * heating flag, and both updates announce old and new values through fireUpdatedValue.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.HotWater;
import com.welvera.domovea.devices.enums.HotWaterModeEnum;
import com.welvera.domovea.devices.functional.HotWaterSystem;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class HotWaterSystemImpl extends AbstractCommonDeviceFunctionalImpl implements HotWaterSystem {

	static final String PREFIX_HOTWATER = "hotwater";

	@PropertyReset("isHeating")
	private Boolean isHeating;

	@PropertyReset("hotWaterMode")
	private HotWaterModeEnum hotWaterMode;

	protected HotWaterSystemImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
		super(uid, properties, extendedFunctionalItemFactory);
	}
	
	@Override
	protected void initializeDeviceFields() {
		// No fields need preparing here, because both values are filled from device events.
		logDebug("HotWaterSystem initializeDeviceFields done.", new Object[]{});
	}

	@Override
	public Boolean getIsHeating() {
		logInfo("isHeating : {}", new Object[] {isHeating});
		return isHeating;
	}

	@Override
	public HotWaterModeEnum getHotWaterMode() {
		logDebug("getHotWaterMode : {}", new Object[] {hotWaterMode});
		return hotWaterMode;
	}

	@Override
	public void setHotWaterMode(HotWaterModeEnum hotWaterMode) {
		logInfo("setHotWaterMode({})", new Object[]{hotWaterMode});

		// A null mode is rejected before anything is sent to the device.
		checkNotNull(hotWaterMode, "hotWaterMode");

		// The local hotWaterMode field is not changed here; it follows the device's later "mode"
		// event.
		withDeviceClassObject(HotWater.class, PREFIX_HOTWATER, dco -> dco.setMode(hotWaterMode));
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {

		// Neither property uses the prefix; any other property name is only logged.
		if(property.equals("mode")) {
			updateHotWaterMode(((HotWaterModeEnum) newValue));

		} else if (property.equals("state")) {
			updateIsHeating((Boolean) newValue );

		} else {
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
		}
	}

	private void updateIsHeating(Boolean newState) {
		logInfo("updateState : {}", new Object[]{newState});

		Boolean oldValue = isHeating;
		isHeating = newState;

		fireUpdatedValue("isHeating", isHeating, oldValue);
	}

	private void updateHotWaterMode(HotWaterModeEnum newMode) {
		logInfo("updateMode : {}", new Object[]{newMode});

		HotWaterModeEnum oldValue = hotWaterMode;
		hotWaterMode = newMode;

		fireUpdatedValue("hotWaterMode", hotWaterMode, oldValue);
	}
}
