/*
 * Presents a thermostat's keypad lockout and temperature display mode as typed enum properties
 * backed by attributes 0x01 and 0x00. getAttributeIdsForProperty maps each property name to its
 * attribute. The two conversion methods translate the integers 0–5 and 0–1 to and from the
 * KeypadLockout and DisplayMode constants. activate reads both attributes once and keeps the
 * results in fields that the getters hand out on their first call only; later calls go through
 * getProperty. The setters write through setProperty and then report the change by reading the
 * property back through its getter.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.ThermostatUIConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class ThermostatUIConfigurationDI extends AbstractDeviceClassObjectV3 implements ThermostatUIConfiguration {

	/**
	 * Keypad lockout read in activate; it stays non-null only until the first getKeypadLockout
	 * call, which returns it and clears it.
	 */
	private KeypadLockout keypadLockout;

	private DisplayMode tempDisplayMode;

	public ThermostatUIConfigurationDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log) {
		super(zbHomeDevice, spiAdminAccess, ThermostatUIConfiguration.class.getName(), null, 0x0204, log);
	}

	public DisplayMode getDisplayMode() throws IOException {
		// The finally block clears the cached value after it has been chosen as the return value,
		// so the activation result is served once and the next call reads the property.
		if (tempDisplayMode != null) {
			try {
				return tempDisplayMode;
			} finally {
				tempDisplayMode = null;
			}
		}

		return (DisplayMode) this.getProperty("displayMode");
	}

	public void setDisplayMode(DisplayMode displayMode) throws IOException {
		this.setProperty("displayMode", displayMode);

		// The reported value comes from getDisplayMode, so it is whatever that getter yields at
		// this point rather than the displayMode argument.
		this.spi.deviceClassObjectPropertyChanged(this.getDeviceHDM(), this, "displayMode", this.getDisplayMode());
	}

	public KeypadLockout getKeypadLockout() throws IOException {
		if (keypadLockout != null) {
			try {
				return keypadLockout;
			} finally {
				keypadLockout = null;
			}
		}

		return (KeypadLockout) this.getProperty("keypadLockout");
	}

	public void setKeypadLockout(KeypadLockout keypadLockout) throws IOException {
		this.setProperty("keypadLockout", keypadLockout);

		this.spi.deviceClassObjectPropertyChanged(this.getDeviceHDM(), this, "keypadLockout", this.getKeypadLockout());
	}

	public void activate() {
		super.activate();

		// Keypad lockout is listed first, so values[0] becomes KeypadLockout and values[1] becomes
		// DisplayMode below; this order and the two casts must match.
		AttributeIdentifier ids[] = new AttributeIdentifier[]{getAttributeIdentifier(0x01), getAttributeIdentifier(0x00)};
		try {
			Object[] values = readAttributes(ids);

			// Any result other than exactly two values leaves both caches null, so the getters
			// fall back to getProperty.
			if ((values != null) && (values.length == 2)) {
				this.keypadLockout = (KeypadLockout) attributeValueToPropertyValue(ids[0], values[0]);
				this.tempDisplayMode = (DisplayMode) attributeValueToPropertyValue(ids[1], values[1]);
			}
		} catch (IOException e) {
			// A failed read is only logged; activation continues and the getters read the
			// properties on demand.
			log.warning("[ThermostatUIConfigurationDI] Could not read Thermostat UI attributes of device " + zbHomeDevice.getUID(), e);
		}
	}
	
	public String[] getPropertyNames() {
		return new String[]{"keypadLockout", "displayMode"};
	}

	public String[] getOperationNames() {		
		// Together with getCommandIdForOperation returning null, this leaves the object with
		// properties only and no operations.
		return null;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("keypadLockout".equals(property))
			return getAttributeIdentifiers(0x01);
		else if ("displayMode".equals(property))
			return getAttributeIdentifiers(0x00);

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String action) {
		return null;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// Example: attribute 0x0001 with Integer 3 returns KeypadLockout.LEVEL_3, while Integer 6
		// or a non-Integer value throws IllegalArgumentException. Attributes other than 0x0000 and
		// 0x0001 pass through unchanged.
		if (0x0001 == attributeId.getId()) {
			// keypad lockout value
			if (value instanceof Integer) {
				Integer keypadLockout = (Integer) value;
				switch (keypadLockout.intValue()) {
					case 0:
						return KeypadLockout.NO_LOCKOUT;
					case 1:
						return KeypadLockout.LEVEL_1;
					case 2:
						return KeypadLockout.LEVEL_2;
					case 3:
						return KeypadLockout.LEVEL_3;
					case 4:
						return KeypadLockout.LEVEL_4;
					case 5:
						return KeypadLockout.LEVEL_5;
					default:
						throw new IllegalArgumentException("Unknown keypad lockout value: " + keypadLockout);
				}
			} else
				throw new IllegalArgumentException("The value is not of type Integer, but: " + value.getClass().getName());
		} else if (0x0000 == attributeId.getId()) {
			// display mode
			if (value instanceof Integer) {
				Integer displayMode = (Integer) value;
				if (0 == displayMode.intValue()) {
					return DisplayMode.CELSIUS;
				} else if (1 == displayMode.intValue()) {
					return DisplayMode.FAHRENHEIT;
				} else {
					throw new IllegalArgumentException("Unknown display mode: " + displayMode);
				}
			} else
				throw new IllegalArgumentException("The value is not of type Integer, but: " + value.getClass().getName());
		} else {
			return value;
		}
	}

	protected Object propertyValueToAttributeValue(String property, Object value) {
		// Inverse of attributeValueToPropertyValue: LEVEL_2 becomes Integer 2 and FAHRENHEIT
		// becomes Integer 1. A null value or one of the wrong enum type throws
		// IllegalArgumentException, and other properties pass through unchanged.
		if ("keypadLockout".equals(property)) {
			if (value != null) {
				if (value instanceof KeypadLockout) {
					KeypadLockout keypadLockout = (KeypadLockout) value;
					switch (keypadLockout) {
						case NO_LOCKOUT:
							return new Integer(0);
						case LEVEL_1:
							return new Integer(1);
						case LEVEL_2:
							return new Integer(2);
						case LEVEL_3:
							return new Integer(3);
						case LEVEL_4:
							return new Integer(4);
						case LEVEL_5:
							return new Integer(5);
						default:
							throw new IllegalArgumentException("Unknown keypad lockout value: " + keypadLockout);
					}
				} else
					throw new IllegalArgumentException("The value is not of type KeypadLockout, but: " + value.getClass().getName());
			} else
				throw new IllegalArgumentException("The keypad lockout could not be null.");
		} else if ("displayMode".equals(property)) {
			if (value != null) {
				if (value instanceof DisplayMode) {
					DisplayMode displayMode = (DisplayMode) value;

					if (displayMode == DisplayMode.CELSIUS) {
						return new Integer(0);
					} else if (displayMode == DisplayMode.FAHRENHEIT) {
						return new Integer(1);
					} else {
						throw new IllegalArgumentException("Unknown display mode: " + displayMode);
					}
				} else
					throw new IllegalArgumentException("The value is not of type DisplayMode, but: " + value.getClass().getName());
			} else
				throw new IllegalArgumentException("The display mode could not be null.");
		} else {
			return value;
		}
	}
}
