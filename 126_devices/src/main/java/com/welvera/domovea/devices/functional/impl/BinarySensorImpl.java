/*
 * Exposes a boolean sensor whose state is held by the boolean base class. It also keeps two
 * persisted custom labels for the on and off states, which can be set only after an
 * "ADMIN_KNX_DEVICE"/"EXEC" permission check.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.BinarySensor;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

// -prop:sensor=isOn -> AbstractBooleanDevice
public class BinarySensorImpl extends AbstractBooleanDevice implements BinarySensor {
	
	@PropertyOption(name = "customLabelOn", isPersistable = true)
	private String customLabelOn;

	@PropertyOption(name = "customLabelOff", isPersistable = true)
	private String customLabelOff;

	protected BinarySensorImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		// "booleanState" is passed to the base class as the name of the boolean property.
		super(uid, properties, factory, "booleanState");
	}

    @Override
    public Boolean  getBooleanState() {
        // The state comes from the base class value under the boolean property.
        return  getIsOn();
    }

	@Override
	protected String getIsOnProperty(String prefix) {
		// "sensor" is the only prefix accepted; any other prefix throws.
		if ("sensor".equals(prefix)) {
            return getDefaultIsOnProperty();
		} else {
			throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
		}
	}
	
	@Override
	public String getCustomLabelOn() {
		logDebug("getCustomLabelOn : {}", customLabelOn);
		return customLabelOn;
	}

	@Override
	public void setCustomLabelOn(String labelOn) {
		logInfo("setCustomLabelOn({})", labelOn);
		// The permission is checked before the label is changed or any update is fired.
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		String oldValue = customLabelOn;
		this.customLabelOn = labelOn;
		fireUpdatedValue("customLabelOn", this.customLabelOn, oldValue);
	}

	@Override
	public String getCustomLabelOff() {
		logDebug("getCustomLabelOff : {}", customLabelOff);
		return customLabelOff;
	}

	@Override
	public void setCustomLabelOff(String labelOff) {
		logInfo("setCustomLabelOff({})", labelOff);
		// Same permission check as for the on label, again before the field is changed.
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		String oldValue = customLabelOff;
		this.customLabelOff = labelOff;
		fireUpdatedValue("customLabelOff", this.customLabelOff, oldValue);
	}
	
}
