/*
 * Pulse device that adds a persisted UI label for the trigger action to the inherited pulse
 * behaviour, using isOn as its state property.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.GenericDevicePulse;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of the generic pulse device.
 *
 */
public class GenericDevicePulseImpl extends AbstractPulseDeviceImpl implements GenericDevicePulse {

    /**
     * Label shown in UI to trigger the pulse.
     */
    @PropertyOption(name = "customLabelPulse", isPersistable = true)
    private String customLabelPulse;

    /**
     * {@inheritDoc}
     */
    protected GenericDevicePulseImpl(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
        super(uid, properties, extendedFunctionalItemFactory, "isOn");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCustomLabelPulse() {
        logDebug("getCustomLabelPulse : {}", customLabelPulse);
        return this.customLabelPulse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomLabelPulse(String newValue) {
        logInfo("setCustomLabelPulse({})", newValue);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

        String oldValue = this.customLabelPulse;
        // Stores what StringUtils.trunkStringProperty returns, as setUnit does in
        // GenericDeviceImpl, and fires the change event with that stored form; the permission
        // check comes first, so a refused call changes nothing.
        this.customLabelPulse = StringUtils.trunkStringProperty(newValue);
        fireUpdatedValue("customLabelPulse", this.customLabelPulse, oldValue);
    }
}
