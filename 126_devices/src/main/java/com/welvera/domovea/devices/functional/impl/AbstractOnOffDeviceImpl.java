/*
 * Adds on/off commands to a boolean device. switchOn and switchOff send on() or off() to the OnOff
 * device class object under a prefix, which is the default prefix given at construction unless one
 * is passed.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public abstract class AbstractOnOffDeviceImpl extends AbstractBooleanDevice {
	private final String defaultIsOnPrefix;

	protected AbstractOnOffDeviceImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory,
			String defaultIsOnProperty, String defaultIsOnPrefix) {
		super(uid, properties, factory, defaultIsOnProperty);
		this.defaultIsOnPrefix = defaultIsOnPrefix;
	}

	protected String getDefaultIsOnPrefix() {
		return defaultIsOnPrefix;
	}

	public void switchOn() {
		switchOn(defaultIsOnPrefix);
	}

	public void switchOff() {
		switchOff(defaultIsOnPrefix);
	}

	protected void switchOn(String prefix) {
		logInfo("switchOn({})", prefix);
		withDeviceClassObject(OnOff.class, prefix, switchDco -> switchDco.on());
	}

	protected void switchOff(String prefix) {
		logInfo("switchOff({})", prefix);
		withDeviceClassObject(OnOff.class, prefix, switchDco -> switchDco.off());
	}

	@Override
	protected String getIsOnProperty(String prefix) {
		// Only the default prefix maps to a state; null and other prefixes throw unless a subclass
		// such as the alarm handles them before delegating here.
		if (prefix != null && prefix.equals(getDefaultIsOnPrefix())) {
			return getDefaultIsOnProperty();
		}
		throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
	}

}
