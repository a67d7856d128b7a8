/*
 * A switched socket with no behaviour of its own: the on/off base publishes isOn and addresses the
 * device through the onoff prefix.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.SwitchedSocket;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

public class SwitchedSocketImpl extends AbstractOnOffDeviceImpl implements SwitchedSocket {

	static final String PREFIX_ONOFF = "onoff";

	protected SwitchedSocketImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory, "isOn", PREFIX_ONOFF);
	}
}
