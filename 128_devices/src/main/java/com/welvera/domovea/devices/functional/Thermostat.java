/*
 * Declares the thermostat contract as an annotated interface: each property is a String name
 * constant that carries its metadata, and accessors are bound to those names by @Getter or @Setter
 * using the same constant. Configuration properties are marked device-config with access "RWE" and
 * have a getter and setter pair. Domain properties are marked device-domain, have no @Setter, and
 * change through the @Operation methods such as switchToOperatingMode or setTemperatureSetpoint.
 * Setpoint bounds come from paired float and String constants at the end, and the String forms
 * feed every setpoint @Numeric range. The boolean helpers near the bottom carry no framework
 * annotation.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.HeatingCoolingModeEnum;
import com.welvera.domovea.devices.enums.HowToSetTemperatureSetpointEnum;
import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.devices.enums.OperatingModeFormatEnum;
import com.welvera.domovea.devices.enums.OperatingModeStatusTypeEnum;
import com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum;
import com.welvera.domovea.devices.enums.ThermostatInstallationTypeEnum;
import com.welvera.domovea.devices.enums.ThermostatTypeEnum;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Thermostat interface
 */
@Item
@Name("Thermostat")
@Description("Thermostat interface")
@Version("1.2.0")
public interface Thermostat extends CommonDeviceFunctional {
    
    /**
     * Constants 
     */
    
    /**
     * The thermostat type.
     */
    @Property(access = "RWE")
    @Attributes({
            // These three attributes recur on each of the six type and format properties that
            // follow, while the base setpoint and the adjusting delta carry device-config alone.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat type.")
    public static final String PROPERTY_THERMOSTAT_TYPE = "thermostatType";
    
    /**
     * The thermostat installation type (heating, cooling, heat'n cool.
     */
    @Property(access = "RWE")
    @Attributes({
            // The canHeatAndCool helper and its CanHeat and CanCool variants below are named after
            // the options listed here.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat installation type (heating, cooling, heat'n cool.")
    public static final String PROPERTY_INSTALLATION_TYPE = "installationType";
    
    /**
     * The thermostat operating mode format (don't use, 4 x 1 bit, 1 byte).
     */
    @Property(access = "RWE")
    @Attributes({
            // The "4 x 1 bit" and "1 byte" options match the names of the
            // isOperatingModeCommand4Bits and isOperatingModeCommand1Byte helpers.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat operating mode format (don't use, 4 x 1 bit, 1 byte).")
    public static final String PROPERTY_OPERATING_MODE_FORMAT = "operatingModeFormat";
    
    /**
     * The thermostat operating mode status type (don't use, normal, advanced)
     */
    @Property(access = "RWE")
    @Attributes({
            // The "normal" option here is the one named in
            // canHeatAndCoolAndOperatingModeStatusIsNormal.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat operating mode status type (don't use, normal, advanced)")
    public static final String PROPERTY_OPERATING_MODE_STATUS_TYPE = "operatingModeStatusType";
    
    /**
     * The thermostat way to set the temperature setpoint (don't use, directly, by 0.5 steps, ATC 2 bytes, ATC 8 bytes)
     */
    @Property(access = "RWE")
    @Attributes({
            // These options select which precondition in setTemperatureSetpoint's description
            // applies, and the hasTemperatureSetpoint and isATC helpers are named after them.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat way to set the temperature setpoint (don't use, directly, by 0.5 steps, ATC 2 bytes, ATC 8 bytes)")
    public static final String PROPERTY_HOW_TO_SET_TEMPERATURE_SETPOINT = "howToSetTemperatureSetpoint";
    
    /**
     * The thermostat has operating led indicator.
     */
    @Property(access = "RWE")
    @Attributes({
            // This is a boolean, while the five device-config properties before it are enums.
            @Attribute(name = "device-config", value = "true"),
            @Attribute(name = "device-impact-configuration", value = "true"),
            @Attribute(name = "device-check-read-only", value = "true")
    })
    @Description("The thermostat has operating led indicator.")
    public static final String PROPERTY_HAS_OPERATING_LED = "hasOperatingLed";
    
    /**
     * The thermostat base temperature setpoint, useful in BERKER thermostat mode.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Numeric(min = Thermostat.TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION, max = Thermostat.TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION, step = "0.5")
    @Description("The thermostat base temperature setpoint, useful in BERKER thermostat mode.")
    public static final String PROPERTY_BASE_TEMPERATURE_SETPOINT = "baseTemperatureSetpoint";
    
    /**
     * The thermostat temperature adjusting delta value, useful when in BERKER or ATC thermostat mode.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The thermostat temperature adjusting delta value, useful when in BERKER or ATC thermostat mode.")
    public static final String PROPERTY_TEMPERATURE_ADJUSTING_DELTA = "temperatureAdjustingDelta";

    /**
     * The thermostat temperature setpoint.
     */
    @Property
    @Attributes({
            // The range comes from the shared 7.00 to 40.00 constants, with a finer 0.01 step than
            // the base setpoint's 0.5. There is no @Setter, so writes go through the
            // setTemperatureSetpoint operation.
            @Attribute(name = "device-domain", value = "true"),
            @Attribute(name = "property-unit", value = "CELSIUS")
    })
    @Numeric(min = Thermostat.TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION, max = Thermostat.TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION, step = "0.01")
    @Description("The thermostat temperature setpoint.")
    public static final String PROPERTY_TEMPERATURE_SETPOINT = "temperatureSetpoint";
    
    /**
     * The thermostat default temperature setpoints array (heating).
     * The array contains default temperature setpoints for Comfort, Standby, Economy and Protection modes in heating mode.
     */
    @Property
    @Description("The thermostat default temperature setpoints array (heating)."
            + "The array contains default temperature setpoints for Comfort, Standby, Economy and Protection modes in heating mode.")
    public static final String PROPERTY_DEFAULT_TEMPERATURE_SETPOINTS_HEATING = "defaultTemperatureSetpointsHeating";
    
    /**
     * The thermostat default temperature setpoints array (cooling).
     * The array contains default temperature setpoints for Comfort, Standby, Economy and Protection modes in cooling mode.
     */
    @Property
    @Description("The thermostat default temperature setpoints array (cooling)."
            + "The array contains default temperature setpoints for Comfort, Standby, Economy and Protection modes in cooling mode.")
    public static final String PROPERTY_DEFAULT_TEMPERATURE_SETPOINTS_COOLING = "defaultTemperatureSetpointsCooling";

    /**
     * The thermostat temperature.
     */
    @Property
    @Attributes({
            // The measured temperature is bounded by literals, -273.15 to 100000.00, rather than
            // by the setpoint constants, so a reading of 45 stays inside its range.
            @Attribute(name = "device-domain", value = "true"),
            @Attribute(name = "property-unit", value = "CELSIUS")
    })
    @Numeric(min = "-273.15", max = "100000.00", step = "0.01")
    @Description("The thermostat temperature.")
    public static final String PROPERTY_TEMPERATURE = "temperature";
    
    /**
     * The thermostat heating/cooling mode.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The thermostat heating/cooling mode.")
    public static final String PROPERTY_HEATING_COOLING_MODE = "heatingCoolingMode";
    
    /**
     * The thermostat operating mode : Comfort, Standby, Eco, Protection.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("The thermostat operating mode : Comfort, Standby, Eco, Protection.")
    public static final String PROPERTY_OPERATING_MODE = "operatingMode";
    
    /**
     * True if the thermostat is currently heating, false otherwise.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True if the thermostat is currently heating, false otherwise.")
    public static final String PROPERTY_IS_HEATING_IN_PROGRESS = "isHeatingInProgress";
    
    /**
     * True if the thermostat is currently cooling, false otherwise.
     */
    @Property
    @Attribute(name = "device-domain", value = "true")
    @Description("True if the thermostat is currently cooling, false otherwise.")
    public static final String PROPERTY_IS_COOLING_IN_PROGRESS = "isCoolingInProgress";
    
    /**
     * The thermostat supports the setTemperatureSetpoint operation.
     */
    @Property
    @Description("The thermostat supports the setTemperatureSetpoint operation.")
    public static final String PROPERTY_IS_TEMPERATURE_SETPOINT_SUPPORTED = "isTemperatureSetpointSupported";

    /**
     * The thermostat min temperature setpoint acceptable value.
     */
    @Property
    @Attributes({
            // No @Numeric is declared for this bound or the max one; only the Celsius unit is
            // attached.
            @Attribute(name = "device-domain", value = "true"),
            @Attribute(name = "property-unit", value = "CELSIUS")
    })
    @Description("The thermostat min temperature setpoint acceptable value.")
    public static final String PROPERTY_MIN_TEMPERATURE_SETPOINT = "minTemperatureSetpoint";
    
    /**
     * The thermostat max temperature setpoint acceptable value.
     */
    @Property
    @Attributes({
            // Together with the min property, this gives a per-device range, separate from the
            // fixed 7 to 40 bounds of the TEMPERATURE_SETPOINT constants.
            @Attribute(name = "device-domain", value = "true"),
            @Attribute(name = "property-unit", value = "CELSIUS")
    })
    @Description("The thermostat max temperature setpoint acceptable value.")
    public static final String PROPERTY_MAX_TEMPERATURE_SETPOINT = "maxTemperatureSetpoint";
    
    /**
     * Property accessors
     */
    
    @Getter(PROPERTY_THERMOSTAT_TYPE)
    public ThermostatTypeEnum getThermostatType();
    
    /**
     * Setters are declared only for the eight "RWE" configuration properties; each domain property
     * has a getter alone.
     */
    @Setter(PROPERTY_THERMOSTAT_TYPE)
    public void setThermostatType(ThermostatTypeEnum thermostatType);
    
    /**
     * Returns the same enum type that setInstallationType takes, so a value read here can be
     * written back unchanged.
     */
    @Getter(PROPERTY_INSTALLATION_TYPE)
    public ThermostatInstallationTypeEnum getInstallationType();
    
    @Setter(PROPERTY_INSTALLATION_TYPE)
    public void setInstallationType(ThermostatInstallationTypeEnum installationType);
    
    @Getter(PROPERTY_OPERATING_MODE_FORMAT)
    public OperatingModeFormatEnum getOperatingModeFormat();
    
    /**
     * The parameter is an object type, so the signature admits null as well as each
     * OperatingModeFormatEnum constant.
     */
    @Setter(PROPERTY_OPERATING_MODE_FORMAT)
    public void setOperatingModeFormat(OperatingModeFormatEnum operatingModeFormat);
    
    @Getter(PROPERTY_OPERATING_MODE_STATUS_TYPE)
    public OperatingModeStatusTypeEnum getOperatingModeStatusType();
    
    @Setter(PROPERTY_OPERATING_MODE_STATUS_TYPE)
    public void setOperatingModeStatusType(OperatingModeStatusTypeEnum operatingModeStatusType);
    
    @Getter(PROPERTY_HOW_TO_SET_TEMPERATURE_SETPOINT)
    public HowToSetTemperatureSetpointEnum getHowToSetTemperatureSetpoint();
    
    /**
     * Chooses which setpoint path applies; as with the other enum setters, null fits the
     * signature.
     */
    @Setter(PROPERTY_HOW_TO_SET_TEMPERATURE_SETPOINT)
    public void setHowToSetTemperatureSetpoint(HowToSetTemperatureSetpointEnum howToSetTemperatureSetpoint);
    
    /**
     * Returns a primitive, unlike the Boolean domain getters, so this flag has no null state.
     */
    @Getter(PROPERTY_HAS_OPERATING_LED)
    public boolean getHasOperatingLed();
    
    @Setter(PROPERTY_HAS_OPERATING_LED)
    public void setHasOperatingLed(boolean hasOperatingLed);
    
    /**
     * Returns a primitive float, so the value is never null; DEFAULT_BASE_TEMPERATURE_SET_POINT
     * gives 21 as a value within 7 to 40.
     */
    @Getter(PROPERTY_BASE_TEMPERATURE_SETPOINT)
    public float getBaseTemperatureSetpoint();
    
    @Setter(PROPERTY_BASE_TEMPERATURE_SETPOINT)
    public void setBaseTemperatureSetpoint(@Numeric(min = TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION, max = TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION, step = "0.01") float baseTemperatureSetpoint);
    
    @Getter(PROPERTY_TEMPERATURE_ADJUSTING_DELTA)
    public TemperatureAdjustingDeltaEnum getTemperatureAdjustingDelta();
    
    /**
     * Only the deltas declared in TemperatureAdjustingDeltaEnum, or null, fit this signature.
     */
    @Setter(PROPERTY_TEMPERATURE_ADJUSTING_DELTA)
    public void setTemperatureAdjustingDelta(TemperatureAdjustingDeltaEnum temperatureAdjustingDelta);
    
    @Getter(PROPERTY_TEMPERATURE_SETPOINT)
    public Float getTemperatureSetpoint();
    
    @Getter(PROPERTY_DEFAULT_TEMPERATURE_SETPOINTS_HEATING)
    public Float[] getDefaultTemperatureSetpointsHeating();
    
    @Getter(PROPERTY_DEFAULT_TEMPERATURE_SETPOINTS_COOLING)
    public Float[] getDefaultTemperatureSetpointsCooling();

    @Getter(PROPERTY_TEMPERATURE)
    public Float getTemperature();
    
    @Getter(PROPERTY_HEATING_COOLING_MODE)
    public HeatingCoolingModeEnum getHeatingCoolingMode();
    
    /**
     * Pairs with switchToOperatingMode, which takes the same OperatingModeEnum type that this
     * getter returns.
     */
    @Getter(PROPERTY_OPERATING_MODE)
    public OperatingModeEnum getOperatingMode();
    
    /**
     * Returns a Boolean wrapper, as the cooling flag below does, so either flag can be null
     * independently of the other.
     */
    @Getter(PROPERTY_IS_HEATING_IN_PROGRESS)
    public Boolean getIsHeatingInProgress();
    
    @Getter(PROPERTY_IS_COOLING_IN_PROGRESS)
    public Boolean getIsCoolingInProgress();
    
    /**
     * Returns a primitive with no device-domain attribute, so callers get true or false without a
     * null check before invoking setTemperatureSetpoint.
     */
    @Getter(PROPERTY_IS_TEMPERATURE_SETPOINT_SUPPORTED)
    public boolean getIsTemperatureSetpointSupported();
    
    /**
     * Per-device lower bound as a Float; compare it with TEMPERATURE_SETPOINT_MIN, which is 7, the
     * fixed bound for the whole interface.
     */
    @Getter(PROPERTY_MIN_TEMPERATURE_SETPOINT)
    public Float getMinTemperatureSetpoint();
    
    /**
     * Per-device upper bound; the fixed bound for the whole interface is TEMPERATURE_SETPOINT_MAX,
     * which is 40.
     */
    @Getter(PROPERTY_MAX_TEMPERATURE_SETPOINT)
    public Float getMaxTemperatureSetpoint();
    
    /**
     * Operations declarations
     */
    
    /**
     * Switches to "heating" mode
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Switches to \"heating\" mode")
    public void switchToHeatingMode();
    
    /**
     * Switches to "cooling" mode
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Switches to \"cooling\" mode")
    public void switchToCoolingMode();
    
    /**
     * Sets the thermostat operating mode
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets the thermostat operating mode")
    public void switchToOperatingMode(@Description("The operating mode to switch to.") OperatingModeEnum operatingMode);
    
    /**
     * Sets the temperature setpoint.
     * Only available when device is either in direct mode, or in 0.5 steps mode and base temperature is set, 
     * or in ATC (2 or 8 bytes) mode and both operating mode, heating/cooling mode and temperature setpoints are all known.
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets the temperature setpoint."
            + " Only available when device is either in direct mode, or in 0.5 steps mode and base temperature is set,"
            + " or in ATC (2 or 8 bytes) mode and both operating mode, heating/cooling mode and temperature setpoints are all known.")
    public void setTemperatureSetpoint(@Numeric(min = TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION, max = TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION, step = "0.01") @Description("The temperature setpoint to set.") float temperatureSetpoint);
    
    /**
     * Sets the temperature setpoint for a given operating mode.
     * Only available when device temperature setpoints are known and .
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description("Sets the temperature setpoint for a given operating mode."
            + " Only available when device temperature setpoints are known and .")
    public void setDefaultTemperatureSetpoint(@Description("The operating mode whose default temperature setpoint is to change.") OperatingModeEnum operatingMode, @Numeric(min = TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION, max = TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION, step = "0.01") @Description("The temperature setpoint to set.") float temperatureSetpoint);
    
    /**
     * Convenient methods.
     */
    
    public boolean isOperatingModeCommand1Byte();
    
    public boolean isOperatingModeCommand4Bits();
    
    /**
     * Named after the heat'n cool installation type; the CanHeat and CanCool variants below are
     * each named after one side.
     */
    public boolean canHeatAndCool();
    
    /**
     * Combines the heat-and-cool name with the "normal" option of
     * PROPERTY_OPERATING_MODE_STATUS_TYPE.
     */
    public boolean canHeatAndCoolAndOperatingModeStatusIsNormal();
    
    /**
     * This helper and the next four carry setpoint-command names alongside the options of
     * PROPERTY_HOW_TO_SET_TEMPERATURE_SETPOINT.
     */
    public boolean hasTemperatureSetpointFloatCommand();
    
    /**
     * Single status datapoint variant, set against the double heating and cooling variants that
     * follow.
     */
    public boolean hasTemperatureSetpointFloatSingleStatusDatapoint();
    
    /**
     * Heating half of the double status datapoint pair.
     */
    public boolean hasTemperatureSetpointFloatDoubleStatusDatapointHeating();
    
    /**
     * Cooling half of the double status datapoint pair.
     */
    public boolean hasTemperatureSetpointFloatDoubleStatusDatapointCooling();
    
    /**
     * Byte-sized setpoint variant, distinct from the float ones above.
     */
    public boolean hasTemperatureSetpointByte();
    
    /**
     * Named after the ATC 2 bytes option; the two helpers that follow join it with the heat side
     * or the cool side.
     */
    public boolean isATC2Bytes();
    
    public boolean isATC2BytesAndCanHeat();
    
    public boolean isATC2BytesAndCanCool();
    
    /**
     * The same pattern as above, for the ATC 8 bytes option.
     */
    public boolean isATC8Bytes();
    
    public boolean isATC8BytesAndCanHeat();
    
    public boolean isATC8BytesAndCanCool();
    
    public boolean getHasOperatingLedAndCanHeat();
    
    public boolean getHasOperatingLedAndCanCool();
    
    /**
     * Attributes declaration.
     */
    public static final float TEMPERATURE_SETPOINT_MIN = 7f;
    public static final String TEMPERATURE_SETPOINT_MIN_FOR_ANNOTATION = "7.00";
    /**
     * Upper float bound: setpoints run from 7 to 40, which at step 0.5 gives (40 - 7) / 0.5 + 1 =
     * 67 base setpoint values.
     */
    public static final float TEMPERATURE_SETPOINT_MAX = 40f;
    /**
     * Declared after the annotations that use it, which Java allows because forward-reference
     * limits apply to field initializers and not to annotation values.
     */
    public static final String TEMPERATURE_SETPOINT_MAX_FOR_ANNOTATION = "40.00"; 
    
    /**
     * Default base setpoint of 21, which lies inside 7 to 40 and on the 0.5 grid, since 21 = 7 +
     * 28 × 0.5.
     */
    public static final float DEFAULT_BASE_TEMPERATURE_SET_POINT = 21f;
    
}
