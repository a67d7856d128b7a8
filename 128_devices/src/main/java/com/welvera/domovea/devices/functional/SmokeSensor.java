package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Smoke sensor interface.
 */
@Item
@Name("Smoke sensor")
@Description("Smoke sensor interface.")
@Version("1.0.1")
public interface SmokeSensor extends CommonDeviceFunctional {
    
    /**
     * Constants
     */
    
    /**
     * The smoke sensor state. True means that smoke sensor has detected smoke, false otherwise.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor state. True means that smoke sensor has detected smoke, false otherwise.")
    public static final String PROPERTY_IS_SMOKE_ALERT_RAISED = "isSmokeAlertRaised";
    
    /**
     * The smoke sensor chamber alarm alert state. True means detection chamber is dirty and needs to be cleaned, false otherwise.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor chamber alarm alert state. True means detection chamber is dirty and needs to be cleaned, false otherwise.")
    public static final String PROPERTY_IS_CHAMBER_ALERT_RAISED = "isChamberAlertRaised";
    
    /**
     * The smoke sensor life time alert state. True means that battery is almost empty and needs to be replaced, false otherwise.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor life time alert state. True means that battery is almost empty and needs to be replaced, false otherwise.")
    public static final String PROPERTY_IS_LIFE_TIME_ALERT_RAISED = "isLifeTimeAlertRaised";
    
    /**
     * The smoke sensor detector unmounted alert state. True means sensor detector is unmounted from its base, false means smoke sensor is correctly mounted.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor detector unmounted alert state. True means sensor detector is unmounted from its base, false means smoke sensor is correctly mounted.")
    public static final String PROPERTY_IS_DETECTOR_UNMOUNTED_ALERT_RAISED = "isDetectorUnmountedAlertRaised";
    
    /**
     * The smoke sensor manual test alert state. True that someone put the device in manual test mode, false means operating mode is standard.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor manual test alert state. True that someone put the device in manual test mode, false means operating mode is standard.")
    public static final String PROPERTY_IS_IN_MANUAL_TEST_ALERT_RAISED = "isInManualTestAlertRaised";
    
    /**
     * The smoke sensor heart beat alert state. True means there is a communication problem between smoke detector and its base, false means communication is OK.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor heart beat alert state. True means there is a communication problem between smoke detector and its base, false means communication is OK.")
    public static final String PROPERTY_IS_HEART_BEAT_ALERT_RAISED = "isHeartBeatAlertRaised";
    
    /**
     * The smoke sensor heat alert state. True means temperature is excessive, false means that temperature is OK.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor heat alert state. True means temperature is excessive, false means that temperature is OK.")
    public static final String PROPERTY_IS_HEAT_ALERT_RAISED = "isHeatAlertRaised";
    
    /**
     * The alert raised state. True means alert is raised, false means no alert.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The alert raised state. True means alert is raised, false means no alert")
    public static final String PROPERTY_IS_ALERT_RAISED = "isAlertRaised";
    
    /**
     * The smoke sensor local inhibition state. True means sensor local inhibition is active, false otherwise
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The smoke sensor local inhibition state. True means sensor local inhibition is active, false otherwise")
    public static final String PROPERTY_IS_LOCAL_INHIBITION_ALERT_RAISED = "isLocalInhibitionAlertRaised";
    
    /**
     * Property accessors
     */
    
    @Getter(PROPERTY_IS_SMOKE_ALERT_RAISED)
    public Boolean getIsSmokeAlertRaised();
    /**
     * Like every accessor in this interface, this returns a boxed Boolean. Callers must check for
     * null before unboxing it into a boolean, or a NullPointerException is thrown.
     */
    @Getter(PROPERTY_IS_CHAMBER_ALERT_RAISED)
    public Boolean getIsChamberAlertRaised();
    @Getter(PROPERTY_IS_LIFE_TIME_ALERT_RAISED)
    public Boolean getIsLifeTimeAlertRaised();
    @Getter(PROPERTY_IS_DETECTOR_UNMOUNTED_ALERT_RAISED)
    public Boolean getIsDetectorUnmountedAlertRaised();
    /**
     * Manual test mode is reported as its own flag. Checks that look only at the smoke or heat
     * flags will not see it.
     */
    @Getter(PROPERTY_IS_IN_MANUAL_TEST_ALERT_RAISED)
    public Boolean getIsInManualTestAlertRaised();
    @Getter(PROPERTY_IS_HEART_BEAT_ALERT_RAISED)
    public Boolean getIsHeartBeatAlertRaised();
    @Getter(PROPERTY_IS_HEAT_ALERT_RAISED)
    public Boolean getIsHeatAlertRaised();
    /**
     * This general flag has its own property key. Nothing in this interface derives it from the
     * other alert flags, so each flag is read separately.
     */
    @Getter(PROPERTY_IS_ALERT_RAISED)
    public Boolean getIsAlertRaised();
    /**
     * Inhibition has a separate key from isAlertRaised. A caller that needs both must read both
     * getters.
     */
    @Getter(PROPERTY_IS_LOCAL_INHIBITION_ALERT_RAISED)
    public Boolean getIsLocalInhibitionAlertRaised();

}
