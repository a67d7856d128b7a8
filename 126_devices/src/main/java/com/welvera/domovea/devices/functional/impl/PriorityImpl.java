/*
 * Controls a priority (forced control) function. The persisted mode decides which command enable
 * sends to the "priority" device object, and disable always sends disable. isEnabled is set only
 * by device events for "isEnabled". Changing the mode while the device reports enabled re-sends
 * enable with the new mode.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.enums.PriorityModeEnum;
import com.welvera.domovea.devices.functional.Priority;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class PriorityImpl extends AbstractCommonDeviceFunctionalImpl implements Priority {

	static final String PREFIX_PRIORITY = "priority";

	/**
	 * Null until the first "isEnabled" device event arrives.
	 */
	@PropertyReset("isEnabled")
	private Boolean isEnabled;

	@PropertyOption(name = "priorityMode", isPersistable = true)
	private PriorityModeEnum priorityMode;

	protected PriorityImpl(String uid, Map<String, ?> properties,
			ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	@Override
	protected void initializeDeviceFields() {
		// A missing persisted mode defaults to FORCE_ON_DOWN.
		if (this.priorityMode == null) {
			setPriorityMode(PriorityModeEnum.FORCE_ON_DOWN);
		}
	}

	@Override
	public Boolean getIsEnabled() {
		logInfo("isEnabled : {}", this.isEnabled);
		return isEnabled;
	}

	@Override
	public PriorityModeEnum getPriorityMode() {
		logDebug("getPriorityMode : {}", this.priorityMode);
		return this.priorityMode;
	}

	@Override
	public void disable() {
		logInfo("disable");
		withDeviceClassObject(
				com.welvera.domovea.devices.dco.Priority.class,
				PREFIX_PRIORITY,
				dco -> dco.disable());
	}

	@Override
	public void enable() {
		logInfo("enable");
		// A null mode, or any enum value other than the two handled, throws IllegalStateException
		// and sends nothing.
		PriorityModeEnum mode = getPriorityMode();
		if (mode != null) {
			switch (mode) {
			case FORCE_OFF_UP:
				withDeviceClassObject(
						com.welvera.domovea.devices.dco.Priority.class,
						PREFIX_PRIORITY,
						dco -> dco
								.forceOffUp());
				break;
			case FORCE_ON_DOWN:
				withDeviceClassObject(
						com.welvera.domovea.devices.dco.Priority.class,
						PREFIX_PRIORITY,
						dco -> dco
								.forceOnDown());
				break;
			default:
				throw new IllegalStateException("Invalid mode : " + mode);
			}
		} else {
			throw new IllegalStateException("Please setMode() before calling enable()");
		}
	}

	@Override
	public void setPriorityMode(PriorityModeEnum priorityMode) {

		logInfo("setMode({})", priorityMode);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkNotNull(priorityMode, "priorityMode");

		PriorityModeEnum oldMode = this.priorityMode;

		this.priorityMode = priorityMode;

		fireUpdatedValue("priorityMode", this.priorityMode, oldMode);

		// Re-enables only when the device reported true and the mode actually changed. The null
		// check comes before unboxing, so an unknown state counts as not enabled.
		Boolean enabled = getIsEnabled();

		if (enabled != null && enabled && oldMode != priorityMode) {
			enable();
		}
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue,
			Object oldValue) {

		// Only "isEnabled" is handled; every other property is just logged.
		if (property.equals("isEnabled")) {
			updateIsEnabled((Boolean) newValue);
		} else {
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
		}
	}

	private void updateIsEnabled(Boolean newState) {
		logInfo("updateIsEnabled : {}", newState);
		Boolean oldValue = this.isEnabled;
		this.isEnabled = newState;
		fireUpdatedValue("isEnabled", this.isEnabled, oldValue);
	}
}
