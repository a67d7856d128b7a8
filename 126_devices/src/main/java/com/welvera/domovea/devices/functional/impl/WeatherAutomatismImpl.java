/*
 * Runs a weather automatism device, made up of four shading fronts and a set of boolean states,
 * each reached through an OnOff device class object named by a prefix. Commands go out via
 * withDeviceClassObject with a prefix such as "shadingFront2" or "presence". Events come back
 * through handleDeviceEvent: prefixes for shading fronts update the cached ShadingFront array, and
 * all other prefixes go to the boolean parent, which maps them to property names via
 * getIsOnProperty. The weatherAutomatismType decides which commands are allowed: presence commands
 * only for PRESENCE, and heat protection/recovery commands only for HEAT_PROTECTION_RECOVERY. The
 * shadingFronts array is created in initializeDeviceFields; it is read and modified under this
 * object's monitor.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.enums.WeatherAutomatismTypeEnum;
import com.welvera.domovea.devices.functional.WeatherAutomatism;
import com.welvera.domovea.devices.objects.ShadingFront;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class WeatherAutomatismImpl extends AbstractBooleanDevice implements WeatherAutomatism {

    static final String PREFIX_HEAT_PROTECTION_RECOVERY_ACTIVATION = "heatProtectionRecoveryActivation";
    static final String PREFIX_HEAT_PROTECTION_RECOVERY_RUNNING = "heatProtectionRecoveryRunning";
    static final String PREFIX_HEAT_PROTECTION = "heatProtection";
    static final String PREFIX_HEAT_RECOVERY = "heatRecovery";
    static final String PREFIX_PRESENCE = "presence";
    static final String PREFIX_SHADING_FRONT = "shadingFront";
    /**
     * Anchored pattern for prefixes such as "shadingFront1"; with String.matches the whole prefix
     * must be "shadingFront" followed only by digits.
     */
    private static final String PREFIX_SHADING_FRONT_REGEX = "^" + PREFIX_SHADING_FRONT + "\\d*";
    /**
     * Fixed size of the shadingFronts array; public indexes run 0 to 3, while device prefixes are
     * numbered 1 to 4.
     */
    private static final int NB_SHADING_FRONTS = 4;
    
    /**
     * Dynamic binding: each ShadingFront can be bound to a dco.OnOff
     */
    @PropertyOption(name = "shadingFronts", isPersistable = true)
    @PropertyReset("shadingFronts")
    private ShadingFront[] shadingFronts;
    
    /**
     * Persisted selection that controls hasPresence and hasHeatProtectionRecovery;
     * initializeDeviceFields defaults it to PRESENCE when it is absent.
     */
    @PropertyOption(name = "weatherAutomatismType", isPersistable = true)
    private WeatherAutomatismTypeEnum weatherAutomatismType;

    protected WeatherAutomatismImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> caller) {
        // "isPresent" is the main on/off property, which is why getIsPresent can return getIsOn.
        super(uid, properties, caller, "isPresent");
    }

    @Override
    protected void initializeDeviceFields() {
        super.initializeDeviceFields();
        // Fills in any missing fronts, keeping persisted names, and sets every status to null so
        // the front reads as unknown until its OnOff reports a value through handleDeviceEvent.
        synchronized (this) {
            if (this.shadingFronts == null) {
                this.shadingFronts = new ShadingFront[NB_SHADING_FRONTS];
            }
            for (int i = 0; i < NB_SHADING_FRONTS; i++) {
                if (this.shadingFronts[i] == null) {
                    this.shadingFronts[i] = new ShadingFront(null, false);
                }
                this.shadingFronts[i].setStatus(null);
            }
            if (this.weatherAutomatismType == null) {
                // Goes through the public setter, so the default is also permission-checked, fired
                // as an update, and followed by applyUpdatedConfiguration.
                setWeatherAutomatismType(WeatherAutomatismTypeEnum.PRESENCE);
            }
        }
    }
    
    @Override
    public synchronized ShadingFront[] getShadingFronts() {
        logDebug("getShadingFronts()");
        // Returns copies, so callers cannot change the cached fronts or their statuses.
        return cloneOldShadingFronts();
    }

    @Override
    public synchronized void setShadingFronts(ShadingFront[] shadingFronts) {
        logInfo("setShadingFronts({})", shadingFronts == null ? "null" : shadingFronts);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        
        // The array must hold exactly NB_SHADING_FRONTS entries, because the loop below indexes
        // all four.
        checkNotNullAndSize(shadingFronts, NB_SHADING_FRONTS, "shadingFronts");
        
        final ShadingFront[] oldShadingFronts = cloneOldShadingFronts();
        // Only names are copied in; the existing ShadingFront objects and their statuses stay in
        // place, so status values from device events survive a configuration change.
        for (int i = 0; i < NB_SHADING_FRONTS; i++) {
            this.shadingFronts[i].setName(shadingFronts[i].getName());
        }
        fireUpdatedValue("shadingFronts", this.shadingFronts, oldShadingFronts);
    }

    @Override
    public Boolean getIsPresent() {
        logDebug("getIsPresent()");
        return getIsOn();
    }

    @Override
    public Boolean getIsHeatProtection() {
        logDebug("getIsHeatProtection()");
        return getBooleanState("isHeatProtection");
    }

    @Override
    public Boolean getIsHeatRecovery() {
        logDebug("getIsHeatRecovery()");
        return getBooleanState("isHeatRecovery");
    }

    @Override
    public void activateShadingFront(int index) {
        logInfo("activateShadingFront({})", index);
        activateShadingFront(index, true);
    }

    @Override
    public void activateAllShadingFronts() {
        logInfo("activateAllShadingFronts()");
        activateAllShadingFronts(true);        
    }

    @Override
    public void deactivateShadingFront(int index) {
        logInfo("deactivateShadingFront({})", index);
        activateShadingFront(index, false);
    }

    @Override
    public void deactivateAllShadingFronts() {
        logInfo("deactivateAllShadingFronts()");
        activateAllShadingFronts(false);
    }
    
    @Override
    public void activatePresence() {
        logInfo("activatePresence()");
        // Rejected with IllegalStateException unless the type is PRESENCE; see setPresence.
        setPresence(presence -> presence.on());
    }
    
    private void setPresence(FIUtils.WithServiceClosure<OnOff> presence) {
        logInfo("setPresence()");
        // The type is checked before any device access, so a device set to
        // HEAT_PROTECTION_RECOVERY never receives a presence command.
        if (hasPresence()) {
            withDeviceClassObject(OnOff.class, PREFIX_PRESENCE, presence);
        } else {
            throw new IllegalStateException("Weather automatism is not a weather automatism with presence, so presence cannot be set."
                    + " Please set weather automatism type as with presence, in configuration to be able to control presence.");
        }
    }

    @Override
    public void activateAbsence() {
        logInfo("activateAbsence()");
        setPresence(presence -> presence.off());
    }
    
    @Override
    protected String getIsOnProperty(String prefix) {
        // Maps each known prefix to the boolean property the parent stores; shading front prefixes
        // are not listed because handleDeviceEvent takes those events before they reach the
        // parent.
        if (prefix == null) {
            throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
        }
        final String property;
        switch (prefix) {
        case PREFIX_HEAT_PROTECTION_RECOVERY_ACTIVATION:
            property = "heatProtectionRecoveryActivated";
            break;
            
        case PREFIX_HEAT_PROTECTION_RECOVERY_RUNNING:
            property = "isHeatProtectionRecovery";
            break;

        case PREFIX_HEAT_PROTECTION:
            property = "isHeatProtection";
            break;

        case PREFIX_HEAT_RECOVERY:
            property = "isHeatRecovery";
            break;

        case PREFIX_PRESENCE:
            property = "isPresent";
            break;
            
        default:
            throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
        }
        return property;
    }
    
    /**
     * Builds the old value for fireUpdatedValue; it has to be taken before the change, because
     * fronts are mutated in place and the live array would already show the new state.
     */
    private ShadingFront[] cloneOldShadingFronts() {
        final ShadingFront[] oldShadingFronts = new ShadingFront[NB_SHADING_FRONTS];
        for (int i = 0; i < NB_SHADING_FRONTS; i++) {
            // If the array has not yet been created, four empty fronts with status FALSE stand in
            // as the old value.
            oldShadingFronts[i] = this.shadingFronts == null ? new ShadingFront(null, Boolean.FALSE) : this.shadingFronts[i].clone();
        }
        return oldShadingFronts;
    }
    
    private void activateAllShadingFronts(boolean activate) {
        for (int i = 0; i < NB_SHADING_FRONTS; i++) {
            activateShadingFront(i, activate);
        }
    }
    
    private void activateShadingFront(int index, boolean activate) {
        // The range is checked here rather than left to the device lookup, so an index such as 4
        // or -1 fails with a clear message.
        if ((index < 0) || (index >= NB_SHADING_FRONTS)) {
            throw new IllegalArgumentException("index must be in [0-" + (NB_SHADING_FRONTS - 1) + "]");
        }
        // The index is shifted to a 1-based prefix, e.g. 0 becomes "shadingFront1". Activating a
        // front switches its OnOff off and deactivating switches it on; handleDeviceEvent inverts
        // the reported value the same way, so a front reads status true while its OnOff is off.
        withDeviceClassObject(OnOff.class, PREFIX_SHADING_FRONT + (index + 1), obj -> {
            if (activate) {
                obj.off();
            } else {
                obj.on();
            }
        });
    }
    
    @Override
    public void handleDeviceEvent(String propertyName, String eventUID, String deviceUID, String serviceUID,
            Object obj, Object oldObj) {
        final Integer index = getIndexFromPrefix(serviceUID);        
        if (index != null) {
            // The event value is cast to boolean and inverted, so a front reported on is stored
            // with status false. The index is 1-based here.
            updateShadingFrontStatus(!(boolean) obj, index);
        } else {
            super.handleDeviceEvent(propertyName, eventUID, deviceUID, serviceUID, obj, oldObj);
        }
    }
    
    private Integer getIndexFromPrefix(String prefix) {
        Integer index = null;
        // A null or non-matching prefix leaves the index null, so the event is handed to the
        // parent.
        if ((prefix != null) && prefix.matches(PREFIX_SHADING_FRONT_REGEX)) {
            // Parses the digits after the prefix, e.g. "shadingFront3" gives 3, which
            // updateShadingFrontStatus maps to array slot 2.
            index = Integer.parseInt(prefix.substring(PREFIX_SHADING_FRONT.length()));
        }
        logDebug("getIndexFromPrefix({}): {}", prefix, index);
        return index;
    }
    
    private synchronized void updateShadingFrontStatus(boolean status, Integer index) {
        logInfo("updateShadingFrontStatus({}, {})", status, index);
        final ShadingFront[] oldShadingFronts = cloneOldShadingFronts();
        // Subtracting 1 turns the 1-based device number back into the array slot; only this one
        // front's status changes.
        this.shadingFronts[index - 1].setStatus(status);
        fireUpdatedValue("shadingFronts", this.shadingFronts, oldShadingFronts);
    }

    // -------- Weather automatism type ---------
    @Override
    public WeatherAutomatismTypeEnum getWeatherAutomatismType() {
        logDebug("getWeatherAutomatismType : {}", this.weatherAutomatismType);
        return this.weatherAutomatismType;
    }

    @Override
    public void setWeatherAutomatismType(WeatherAutomatismTypeEnum weatherAutomatismType) {
        logInfo("setWeatherAutomatismTypeEnum({})", weatherAutomatismType);
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        // Besides the permission check, the device must be writable before its type can change.
        checkDeviceIsWritable();
        
        checkNotNull(weatherAutomatismType, "weatherAutomatismType");
        
        final WeatherAutomatismTypeEnum oldValue = this.weatherAutomatismType;
        this.weatherAutomatismType = weatherAutomatismType;
        fireUpdatedValue("weatherAutomatismType", this.weatherAutomatismType, oldValue);
        
        // Called after the event is fired, so the configuration is reapplied with the new type.
        applyUpdatedConfiguration();
    }

    @Override
    public boolean hasPresence() {
        // Reference comparison is enough because enum constants are singletons; a null type gives
        // false.
        return this.weatherAutomatismType == WeatherAutomatismTypeEnum.PRESENCE;
    }

    @Override
    public boolean hasHeatProtectionRecovery() {
        return this.weatherAutomatismType == WeatherAutomatismTypeEnum.HEAT_PROTECTION_RECOVERY;
    }

    @Override
    public Boolean getHeatProtectionRecoveryActivated() {
        logDebug("getHeatProtectionRecoveryActivated()");
        return getBooleanState("heatProtectionRecoveryActivated");
    }

    @Override
    public Boolean getIsHeatProtectionRecovery() {
        logDebug("getIsHeatProtectionRecovery()");
        return getBooleanState("isHeatProtectionRecovery");
    }

    @Override
    public void activateHeatProtectionRecovery() {
        logInfo("activateHeatProtectionRecovery()");
        setHeatProtectionRecovery(obj -> obj.on());
    }

    private void setHeatProtectionRecovery(FIUtils.WithServiceClosure<OnOff> setClosure) {
        logInfo("setPresence()");
        if (hasHeatProtectionRecovery()) {
            // Only the activation OnOff is switched; whether protection/recovery is actually
            // running is reported separately, through the "isHeatProtectionRecovery" state.
            withDeviceClassObject(OnOff.class, PREFIX_HEAT_PROTECTION_RECOVERY_ACTIVATION, setClosure);
        } else {
            throw new IllegalStateException("Weather automatism is not a weather automatism with heat protection/recovery, so presence cannot be set."
                    + " Please set weather automatism type as with heat protection/recovery, in configuration to be able to control heat protection/recovery.");
        }
    }

    @Override
    public void deactivateHeatProtectionRecovery() {
        logInfo("deactivateHeatProtectionRecovery()");
        setHeatProtectionRecovery(presence -> presence.off());
    }
}
