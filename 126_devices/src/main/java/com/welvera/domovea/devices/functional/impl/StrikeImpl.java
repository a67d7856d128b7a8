/*
 * Drives a door strike as a pulse device: open switches it on, and getIsOpen returns the base on
 * state published as isOpen.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.Strike;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class StrikeImpl extends AbstractPulseDeviceImpl implements Strike {

	protected StrikeImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory, "isOpen");
	}

	@Override
	public Boolean getIsOpen() {
		return getIsOn();
	}

	@Override
	public void open() {
		switchOn();
	}
}
