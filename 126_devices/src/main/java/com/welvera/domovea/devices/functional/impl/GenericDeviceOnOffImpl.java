/*
 * Adds an inversion flag and two persisted UI labels to an on/off device bound to the onoff
 * channel with isOn as its state property. When inverted, switch commands are swapped before
 * reaching the parent, and Boolean values reported by the device are negated before the parent
 * handles them, so commands and the isOn state both follow the inverted meaning. Changing the flag
 * also flips the current state, if known, so it stays consistent with the new mapping.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.GenericDeviceLabellable;
import com.welvera.domovea.devices.functional.GenericDeviceOnOff;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of the generic device for On/Off KNX Dco.
 *
 */
public class GenericDeviceOnOffImpl extends AbstractOnOffDeviceImpl implements GenericDeviceOnOff,
        GenericDeviceLabellable {

    static final String PREFIX_ONOFF = "onoff";

    /**
     * First label shown in UI when value is On.
     */
    @PropertyOption(name = "customLabelOn", isPersistable = true)
    private String customLabelOn;

    /**
     * Second label, shown in UI when value is Off.
     */
    @PropertyOption(name = "customLabelOff", isPersistable = true)
    private String customLabelOff;

    /**
     * When true, on and off are swapped in both directions; setIsInverted keeps the current state
     * in step.
     */
    @PropertyOption(name = "isInverted", isPersistable = true)
    private boolean isInverted;

    /**
     * {@inheritDoc}
     */
    protected GenericDeviceOnOffImpl(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
        super(uid, properties, extendedFunctionalItemFactory, "isOn", PREFIX_ONOFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void switchOn() {
        // Switching "on" is changed to switching "off" when inverted.
        if (isInverted) {
            super.switchOff();
        } else {
            super.switchOn();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void switchOff() {
        // Switching "off" is changed to switching "on" when inverted.
        if (isInverted) {
            super.switchOn();
        } else {
            super.switchOff();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCustomLabelOff() {
        logDebug("getCustomLabelOff : {}", customLabelOff);
        return this.customLabelOff;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setCustomLabelOff(String labelOff) {
        logInfo("setCustomLabelOff({})", labelOff);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

        // Labels are stored as given, with no null check or truncation, unlike the pulse label.
        String oldValue = this.customLabelOff;
        this.customLabelOff = labelOff;
        fireUpdatedValue("customLabelOff", this.customLabelOff, oldValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCustomLabelOn() {
        logDebug("getCustomLabelOn : {}", customLabelOn);
        return this.customLabelOn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setCustomLabelOn(String labelOn) {
        logInfo("setCustomLabelOn({})", labelOn);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

        String oldValue = this.customLabelOn;
        this.customLabelOn = labelOn;
        fireUpdatedValue("customLabelOn", this.customLabelOn, oldValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getIsInverted() {
        logDebug("getIsInverted : {}", this.isInverted);
        return this.isInverted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIsInverted(boolean isInverted) {
        logInfo("setIsInverted({})", isInverted);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

        boolean oldValue = this.isInverted;
        this.isInverted = isInverted;
        fireUpdatedValue("isInverted", this.isInverted, oldValue);

        // changing inversion requires changing state, if any
        Boolean isOn = getIsOn();
        // A null state means unknown, so nothing is flipped; the state is also left alone when the
        // flag is set to its current value. Example: isOn true and inversion changed from false to
        // true gives isOn false.
        if (isOn != null && (oldValue != this.isInverted)) {

            updateBooleanState(!isOn, "isOn");
        }
    }

    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue,
            Object oldValue) {

        // inverting state in inverted mode.
        if (newValue instanceof Boolean && this.isInverted) {
            // Only Boolean values are negated, and only the new value; oldValue and non-Boolean
            // values pass through unchanged. Example: an inverted device reports true, and the
            // parent receives false.
            super.handleDeviceEvent(property, itemUid, deviceUid, prefix, !(Boolean) newValue, oldValue);
        } else {
            super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
        }
    }
}
