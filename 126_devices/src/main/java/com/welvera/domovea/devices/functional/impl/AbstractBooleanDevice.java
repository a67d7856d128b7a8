/*
 * Keeps a device's named boolean states in a map keyed by property name; one of these is the
 * default is-on property given at construction. Device events named "on" or "state" are mapped to
 * a state name by the subclass's getIsOnProperty(prefix), stored, and by default republished as an
 * update event with the old value. The map is created lazily, so reads treat a missing map as
 * every state unknown.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBooleanDevice extends AbstractCommonDeviceFunctionalImpl {
	public static final String PREFIX_SENSOR = "sensor";

	private final String defaultIsOnProperty;

	/**
	 * Keys are state names such as the default is-on property; values may be null.
	 */
	@PropertyReset(PropertyReset.MANY_PROPERTIES)
	private Map<String, Boolean> booleanStatusMap;

	protected AbstractBooleanDevice(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory,
			String defaultIsOnProperty) {
		super(uid, properties, factory);
		this.defaultIsOnProperty = defaultIsOnProperty;
	}

	@Override
	protected void initializeDeviceFields() {
		initBooleanMapIfNull();
	}

	private void initBooleanMapIfNull() {
		if (booleanStatusMap == null) {
			booleanStatusMap = new HashMap<>();
		}
	}

	protected String getDefaultIsOnProperty() {
		return defaultIsOnProperty;
	}

	public Boolean getIsOn() {
		return getBooleanState(defaultIsOnProperty);
	}

	/**
	 * Returns null both when the map is absent and when the state was never set.
	 */
	public final Boolean getBooleanState(String property) {
		Boolean isOn = booleanStatusMap == null ? null : booleanStatusMap.get(property);
		logDebug("getBooleanState({}) : {}", property, isOn);
		return isOn;
	}

	protected void updateBooleanState(Boolean newValue, String property) {
		logInfo("updateBooleanState : {}", newValue);
		// The old value is read before the map is created, so the first update reports null as the
		// previous value.
		Boolean oldValue = booleanStatusMap == null ? null : booleanStatusMap.get(property);
		initBooleanMapIfNull();
		booleanStatusMap.put(property, newValue);
		if (shouldFireEventForProperty(property)) {
			fireUpdatedValue(property, newValue, oldValue);
		}
	}

	/**
	 * Returns true here; subclasses can override it to store a state without firing its event.
	 */
	protected boolean shouldFireEventForProperty(String property) {
		return true;
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue,
			Object oldValue) {
		// On/state payloads are cast to Boolean; every other property is only logged as unhandled.
		if (property.equals("on") || property.equals("state")) {
			String isOnProperty = getIsOnProperty(prefix);
			updateBooleanState((Boolean) newValue, isOnProperty);
		} else {
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
		}
	}

	protected abstract String getIsOnProperty(String prefix);

	protected boolean hasTrueValue() {
		return hasValue(Boolean.TRUE);
	}

	protected boolean hasFalseValue() {
		return hasValue(Boolean.FALSE);
	}

	protected boolean hasNullValue() {
		return hasValue(null);
	}

	/**
	 * A null argument matches only null entries, otherwise equals is used, so hasTrueValue is true
	 * as soon as any state is TRUE.
	 */
	private Boolean hasValue(Boolean b) {
		if (booleanStatusMap != null) {
			for (Boolean value : booleanStatusMap.values()) {
				if ((b == null && value == null) || (b != null && b.equals(value))) {
					return true;
				}
			}
		}
		return false;
	}
}
