/*
 * Holds a thermostat's persisted configuration and keeps three derived, read-only values
 * consistent with it: whether a temperature setpoint can be set, and the setpoint's minimum and
 * maximum. Each public setter checks permission, stores the value and fires an update event. Most
 * setters then recompute the derived values through
 * recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration, and several also apply the
 * updated configuration. The thermostat type decides which operating mode formats, status types
 * and setpoint methods are accepted, so it must be set first. Changing it resets any value it no
 * longer accepts to that type's default. Legacy configuration keys are renamed during version
 * upgrades.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.enums.HeatingCoolingModeEnum;
import com.welvera.domovea.devices.enums.HowToSetTemperatureSetpointEnum;
import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.devices.enums.OperatingModeFormatEnum;
import com.welvera.domovea.devices.enums.OperatingModeStatusTypeEnum;
import com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum;
import com.welvera.domovea.devices.enums.ThermostatInstallationTypeEnum;
import com.welvera.domovea.devices.enums.ThermostatTypeEnum;
import com.welvera.domovea.devices.functional.Thermostat;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Subclasses implement recalcTemperatureSetpoint and getBaseTemperatureForCurrentMode. The current
 * operating mode, heating/cooling mode and default setpoint arrays are read through
 * getOperatingMode, getHeatingCoolingMode and the default setpoint getters.
 */
public abstract class AbstractThermostatConfigurable extends
		AbstractCommonDeviceFunctionalImpl implements Thermostat {

	/**
	 * Legacy key prefix, matched only in the version 1 upgrade, where it is replaced by the
	 * command or status prefix.
	 */
	private static final String PREFIX_OLD_HVAC_MODE = "hvacMode";

	/**
	 * Message prefix used when getOperatingModeIndex receives an operating mode it has no index
	 * for.
	 */
	protected static final String LOG_PREFIX_UNKNOWN_ENUM_VALUE = "Unknown enum value : ";
	/**
	 * Shared suffix for the IllegalStateException messages thrown when the current thermostat type
	 * rejects a value.
	 */
	private static final String LOG_WHEN_THERMOSTAT_TYPE_IS = " when thermostat type is : ";

	// Keys prefixes (Property names)

	protected static final String PREFIX_HVAC_MODE_COMMAND = "hvacModeCommand";
	/**
	 * Prefixes for the status and command key groups that the upgrade rewrites legacy keys into;
	 * the other prefixes below name further key groups.
	 */
	protected static final String PREFIX_HVAC_MODE_STATUS = "hvacModeStatus";

	/**
	 * One prefix per operating mode.
	 */
	protected static final String PREFIX_COMFORT_MODE = "hvacModeComfort";
	protected static final String PREFIX_STANDBY_MODE = "hvacModeStandby";
	protected static final String PREFIX_ECONOMY_MODE = "hvacModeEconomy";
	protected static final String PREFIX_PROTECTION_MODE = "hvacModeProtection";

	/**
	 * The version 2 upgrade renames the old heatingCooling keys into the command and status
	 * prefixes here.
	 */
	protected static final String PREFIX_HEATING_COOLING_COMMAND = "heatingCoolingCommand";
	protected static final String PREFIX_HEATING_COOLING_STATUS = "heatingCoolingStatus";
	protected static final String PREFIX_IS_HEATING = "isHeating";
	protected static final String PREFIX_IS_COOLING = "isCooling";

	protected static final String PREFIX_TEMPERATURE = "temperature";

	/**
	 * Float setpoint keys, with separate heating and cooling status variants for types that accept
	 * a double status datapoint.
	 */
	protected static final String PREFIX_TEMPERATURE_SETPOINT_FLOAT_COMMAND = "temperatureSetpointFloatCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_FLOAT_STATUS = "temperatureSetpointFloatStatus";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_FLOAT_HEATING_STATUS = "temperatureSetpointFloatHeatingStatus";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_FLOAT_COOLING_STATUS = "temperatureSetpointFloatCoolingStatus";

	/**
	 * Byte setpoint keys, matching the BY_05_DEGREES_STEPS way of setting the setpoint.
	 */
	protected static final String PREFIX_TEMPERATURE_SETPOINT_BYTE_COMMAND = "temperatureSetpointByteCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_BYTE_STATUS = "temperatureSetpointByteStatus";

	/**
	 * Per-mode setpoint keys for heating, one command and one status each.
	 */
	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_COMFORT_COMMAND = "temperatureSetpointHeatingComfortCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_COMFORT_STATUS = "temperatureSetpointHeatingComfortStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_STANDBY_COMMAND = "temperatureSetpointHeatingStandbyCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_STANDBY_STATUS = "temperatureSetpointHeatingStandbyStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_ECONOMY_COMMAND = "temperatureSetpointHeatingEconomyCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_ECONOMY_STATUS = "temperatureSetpointHeatingEconomyStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_PROTECTION_COMMAND = "temperatureSetpointHeatingProtectionCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_HEATING_PROTECTION_STATUS = "temperatureSetpointHeatingProtectionStatus";

	/**
	 * Per-mode setpoint keys for cooling, mirroring the heating ones above.
	 */
	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_COMFORT_COMMAND = "temperatureSetpointCoolingComfortCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_COMFORT_STATUS = "temperatureSetpointCoolingComfortStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_STANDBY_COMMAND = "temperatureSetpointCoolingStandbyCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_STANDBY_STATUS = "temperatureSetpointCoolingStandbyStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_ECONOMY_COMMAND = "temperatureSetpointCoolingEconomyCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_ECONOMY_STATUS = "temperatureSetpointCoolingEconomyStatus";

	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_PROTECTION_COMMAND = "temperatureSetpointCoolingProtectionCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_COOLING_PROTECTION_STATUS = "temperatureSetpointCoolingProtectionStatus";

	/**
	 * Heating and cooling setpoint keys for the ATC_8_BYTES way of setting the setpoint.
	 */
	protected static final String PREFIX_TEMPERATURE_SETPOINT_ATC_8_BYTES_HEATING_COMMAND = "temperatureSetpointHeatingAtc8bytesCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_ATC_8_BYTES_HEATING_STATUS = "temperatureSetpointHeatingAtc8bytesStatus";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_ATC_8_BYTES_COOLING_COMMAND = "temperatureSetpointCoolingAtc8bytesCommand";
	protected static final String PREFIX_TEMPERATURE_SETPOINT_ATC_8_BYTES_COOLING_STATUS = "temperatureSetpointCoolingAtc8bytesStatus";

	// Operating mode index

	private static final int COMFORT_INDEX = 0;
	/**
	 * These positions must match the order of the default setpoint arrays: getOperatingModeIndex
	 * maps COMFORT, STANDBY, ECONOMY and PROTECTION to 0 through 3.
	 */
	private static final int STANDBY_INDEX = 1;
	/**
	 * Any array read through getDefaultTemperatureSetpoint needs at least four elements, or the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static final int ECONOMY_INDEX = 2;
	/**
	 * PROTECTION is the last index, so a four-element array is enough.
	 */
	private static final int PROTECTION_INDEX = 3;

	// ####################
	// Device fields
	// ####################

	/**
	 * Defines thermostat type (Welvera or not) and other special characteristics. This property must be set first. The other are automatically set when updated to a valid value, but can be explicitly set after this one.
	 */
	@PropertyOption(name = "thermostatType", isPersistable = true)
	protected ThermostatTypeEnum thermostatType;

	/**
	 * Tells whether heating, cooling or both are available. Inference of the heating/cooling mode
	 * falls back on it when the current mode is null.
	 */
	@PropertyOption(name = "installationType", isPersistable = true)
	protected ThermostatInstallationTypeEnum installationType;

	/**
	 * Must be a format the thermostat type accepts; the setter rejects anything else.
	 */
	@PropertyOption(name = "operatingModeFormat", isPersistable = true)
	protected OperatingModeFormatEnum operatingModeFormat;

    /**
     * Must be accepted by the thermostat type. The ADVANCED value is what unlocks
     * setBaseTemperatureSetpoint.
     */
    @PropertyOption(name = "operatingModeStatusType", isPersistable = true)
	protected OperatingModeStatusTypeEnum operatingModeStatusType;

    /**
     * Chooses how min, max and setpoint support are computed: DIRECTLY, BY_05_DEGREES_STEPS,
     * ATC_2_BYTES or ATC_8_BYTES.
     */
    @PropertyOption(name = "howToSetTemperatureSetpoint", isPersistable = true)
	protected HowToSetTemperatureSetpointEnum howToSetTemperatureSetpoint;

    /**
     * Only combined with canHeat or canCool by the getHasOperatingLedAnd accessors.
     */
    @PropertyOption(name = "hasOperatingLed", isPersistable = true)
	protected boolean hasOperatingLed;

    /**
     * Kept within [7.0, 40.0]: the setter rejects values outside it, and
     * initBaseTemperatureSetpoint replaces them with 21.
     */
    @PropertyOption(name = "baseTemperatureSetpoint", isPersistable = true)
	protected float baseTemperatureSetpoint;

    /**
     * Its min() and max() are added to a base or default setpoint to bound the user's adjustment,
     * except in protection mode.
     */
    @PropertyOption(name="temperatureAdjustingDelta", isPersistable = true)
	protected TemperatureAdjustingDeltaEnum temperatureAdjustingDelta;

	// ####################
	// Unpersisted Device fields
	// ####################

	/** Is temperature setpoint supported, depending on others parameters */
	private boolean isTemperatureSetpointSupported;

	/** Minimum value for the temperature setpoint */
	private Float minTemperatureSetpoint;

	/** Maximum value for the temperature setpoint */
	private Float maxTemperatureSetpoint;

	// ####################
	// Constructor
	// ####################

	protected AbstractThermostatConfigurable(String uid,
			Map<String, ?> properties,
			ExtendedFunctionalItemFactory<?> ifactory) {
		// The device fields are initialized afterwards through initializeDeviceFields, not here.
		super(uid, properties, ifactory);
	}

	/**
	 * Fills each null field with a default, in dependency order. thermostatType comes first
	 * because the status type and setpoint method defaults are read from it, and the format,
	 * status type and setpoint method setters throw if thermostatType rejects the value. Each
	 * public setter called here also applies the configuration. Only then is the base setpoint
	 * brought into range and the derived values recomputed, so they see the complete
	 * configuration.
	 */
	@Override
	protected void initializeDeviceFields() {
		// Values of these property are needed when verifying value of praperties depending on them (when setting other properties values)
		// Automatic default values are set to theses properties
		if (thermostatType == null) {
			setThermostatType(ThermostatTypeEnum.WELVERA);
		}
		if (installationType == null) {
			setInstallationType(ThermostatInstallationTypeEnum.ONLY_HEATING);
		}
		if (operatingModeFormat == null) {
			setOperatingModeFormat(OperatingModeFormatEnum.ONE_BYTE);
		}
		if (operatingModeStatusType == null) {
			setOperatingModeStatusType(thermostatType.getDefaultOperatingModeStateType());
		}
		if (howToSetTemperatureSetpoint == null) {
			setHowToSetTemperatureSetpoint(thermostatType.getDefaultHowToSetTemperatureSetpoint());
		}
		if (temperatureAdjustingDelta == null) {
			setTemperatureAdjustingDelta(TemperatureAdjustingDeltaEnum.PLUS_MINUS_3);
		}

		initBaseTemperatureSetpoint();

		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}

	/**
	 * Lists thermostatType before installationType, in line with the rule that the thermostat type
	 * must be set before the properties whose validity depends on it.
	 */
	@Override
	protected List<String> getPropertiesPriority() {
		return Arrays.asList("thermostatType", "installationType");
	}

	// ####################
	// Accessors for DEVICE FIELDS
	// ####################

	/** {@inheritDoc} */
	public ThermostatTypeEnum getThermostatType() {
		logDebug("getThermostatType : {}", thermostatType);
		return thermostatType;
	}

	/** {@inheritDoc} */
	public void setThermostatType(ThermostatTypeEnum thermostatType) {
		// Order matters: the permission and writability checks run before anything changes, then
		// the store and event, then realignment of dependent fields, and only then the recompute
		// and a single apply.
		logInfo("setThermostatType({})", thermostatType);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		checkNotNull(thermostatType, "thermostatType");

		// The old value is captured before overwriting, so the event carries both values.
		ThermostatTypeEnum oldValue = this.thermostatType;
		this.thermostatType = thermostatType;
		fireUpdatedValue("thermostatType", this.thermostatType, oldValue);

		// Configuration modification
		initBaseTemperatureSetpoint();

		// The three checks call the private setters with false, so a reset field fires its own
		// event but the configuration is applied only once, at the end of this method.
		verifyHowToSetTemperatureSetpoint();
		verifyOperatingModeStatus();
		verifyOperatingModeFormat();

		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
		applyUpdatedConfiguration();
	}

	/** {@inheritDoc} */
	public ThermostatInstallationTypeEnum getInstallationType() {
		logDebug("getInstallationType : {}", installationType);
		return installationType;
	}

	/** {@inheritDoc} */
	public void setInstallationType(
			ThermostatInstallationTypeEnum installationType) {
		logInfo("setInstallationType({})", installationType);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		checkNotNull(installationType, "installationType");

		ThermostatInstallationTypeEnum oldValue = this.installationType;
		this.installationType = installationType;
		// No acceptance check here. Installation type only affects heating/cooling inference and
		// availability, which the recompute below picks up.
		fireUpdatedValue("installationType", this.installationType, oldValue);

		// Configuration modification
		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
		applyUpdatedConfiguration();
	}

    /** {@inheritDoc} */
    public OperatingModeFormatEnum getOperatingModeFormat() {
        logDebug("getOperatingModeFormat : {}", operatingModeFormat);
        return operatingModeFormat;
    }

	/** {@inheritDoc} */
	public void setOperatingModeFormat(
			OperatingModeFormatEnum operatingModeFormat) {
		// Public entry always applies the configuration; the private overload lets
		// setThermostatType defer that.
		setOperatingModeFormat(operatingModeFormat, true);
	}

	private void setOperatingModeFormat(
			OperatingModeFormatEnum operatingModeFormat,  boolean shouldApplyUpdatedConfiguration) {
		logInfo("setOperatingModeFormat({})", operatingModeFormat);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		checkNotNull(operatingModeFormat, "operatingModeFormat");

		// A null thermostat type counts as rejection, so this throws until setThermostatType has
		// run.
		if (thermostatType == null || !thermostatType.acceptsOperatingModeFormat(operatingModeFormat)) {
			throw new IllegalStateException(
					"Impossible to set operating mode format to ["
							+ operatingModeFormat + "]"
							+ LOG_WHEN_THERMOSTAT_TYPE_IS
							+ thermostatType);
		}

		OperatingModeFormatEnum oldValue = this.operatingModeFormat;
		this.operatingModeFormat = operatingModeFormat;
		fireUpdatedValue("operatingModeFormat", this.operatingModeFormat,
				oldValue);

		// Configuration modification
		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
		// False only when called from verifyOperatingModeFormat during setThermostatType, which
		// applies the configuration itself afterwards.
		if (shouldApplyUpdatedConfiguration) {
			applyUpdatedConfiguration();
		}
	}

	/** {@inheritDoc} */
	public OperatingModeStatusTypeEnum getOperatingModeStatusType() {
		logDebug("getOperatingModeStatusType : {}", operatingModeStatusType);
		return operatingModeStatusType;
	}

	/** {@inheritDoc} */
	public void setOperatingModeStatusType(
			OperatingModeStatusTypeEnum operatingModeStatusType) {
		setOperatingModeStatusType(operatingModeStatusType, true);
	}

	private void setOperatingModeStatusType(
			OperatingModeStatusTypeEnum operatingModeStatusType, boolean shouldApplyUpdatedConfiguration) {
		logInfo("setModeStatusType({})", operatingModeStatusType);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		checkNotNull(operatingModeStatusType, "operatingModeStatusType");

		// Same gate as for the format: a status type the current thermostat type does not accept
		// throws IllegalStateException, and the field is left unchanged.
		if (thermostatType == null || !thermostatType.acceptsOperatingModeStatusType(operatingModeStatusType)) {
			throw new IllegalStateException(
					"Impossible to set operating mode status to ["
							+ operatingModeStatusType + "]"
							+ LOG_WHEN_THERMOSTAT_TYPE_IS
							+ thermostatType);
		}

		OperatingModeStatusTypeEnum oldValue = this.operatingModeStatusType;
		// Switching away from ADVANCED does not reset baseTemperatureSetpoint; it only stops it
		// from being set.
		this.operatingModeStatusType = operatingModeStatusType;
		fireUpdatedValue("operatingModeStatusType",
				this.operatingModeStatusType, oldValue);

		// Configuration modification
		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
		if (shouldApplyUpdatedConfiguration) {
			applyUpdatedConfiguration();
		}
	}

	/** {@inheritDoc} */
	public HowToSetTemperatureSetpointEnum getHowToSetTemperatureSetpoint() {
		logDebug("getHowToSetTemperatureSetpoint : {}",
				howToSetTemperatureSetpoint);
		return howToSetTemperatureSetpoint;
	}

	/** {@inheritDoc} */
	public void setHowToSetTemperatureSetpoint(
			HowToSetTemperatureSetpointEnum howToSetTemperatureSetpoint) {
		setHowToSetTemperatureSetpoint(howToSetTemperatureSetpoint, true);
	}

	private void setHowToSetTemperatureSetpoint(
			HowToSetTemperatureSetpointEnum howToSetTemperatureSetpoint, boolean shouldApplyUpdatedConfiguration) {
		logInfo("setHowToSetTemperatureSetpoint({})",
				howToSetTemperatureSetpoint);

		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		checkNotNull(howToSetTemperatureSetpoint,
				"howToSetTemperatureSetpoint");

		// The setpoint method drives all three derived values, so an accepted change always
		// triggers the recompute below.
		if (thermostatType == null || !thermostatType.acceptsHowToSetTemperatureSetpoint(howToSetTemperatureSetpoint)) {
			throw new IllegalStateException(
					"Impossible to set how to set temperature setpoint to ["
							+ howToSetTemperatureSetpoint + "]"
							+ LOG_WHEN_THERMOSTAT_TYPE_IS
							+ thermostatType);
		}

		HowToSetTemperatureSetpointEnum oldValue = this.howToSetTemperatureSetpoint;
		this.howToSetTemperatureSetpoint = howToSetTemperatureSetpoint;
		fireUpdatedValue("howToSetTemperatureSetpoint",
				this.howToSetTemperatureSetpoint, oldValue);

		// Configuration modification
		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
		// Skipped when verifyHowToSetTemperatureSetpoint resets this field during
		// setThermostatType.
		if (shouldApplyUpdatedConfiguration) {
			applyUpdatedConfiguration();
		}
	}

	/** {@inheritDoc} */
	public boolean getHasOperatingLed() {
		logDebug("getHasOperatingLed : {}", hasOperatingLed);
		return hasOperatingLed;
	}

	/** {@inheritDoc} */
	public void setHasOperatingLed(boolean hasOperatingLed) {
		// Neither the acceptance check nor the recompute applies here: the LED flag affects none
		// of the derived setpoint values.
		logInfo("setHasOperatingLed({})", hasOperatingLed);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		checkDeviceIsWritable();

		boolean oldValue = this.hasOperatingLed;
		this.hasOperatingLed = hasOperatingLed;
		fireUpdatedValue("hasOperatingLed", this.hasOperatingLed, oldValue);

		applyUpdatedConfiguration();
	}

	/** {@inheritDoc} */
	public float getBaseTemperatureSetpoint() {
		logDebug("getBaseTemperatureSetpoint : {}", baseTemperatureSetpoint);
		return baseTemperatureSetpoint;
	}

	/** {@inheritDoc} */
	public void setBaseTemperatureSetpoint(float baseTemperatureSetpoint) {
		// Three checks run in order: the inherited range check, then the ADVANCED status type
		// requirement, then the explicit [7.0, 40.0] bound. For example, 6.5 with an ADVANCED
		// status type passes the first two and fails the last with IllegalArgumentException.
		logInfo("setBaseTemperatureSetpoint({})", baseTemperatureSetpoint);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

		checkInRange(baseTemperatureSetpoint,
				"baseTemperatureSetpoint");

		// baseTemperatureSetpoint is writable only when OperatingModeStatusType is ADVANCED
		if (!isBaseTemperatureSettable()) {
			throw new IllegalStateException(
					"Impossible to set base temperature setpoint when operating mode status type is : "
							+ operatingModeStatusType
							+ ". Operating mode status type must be : "
							+ OperatingModeStatusTypeEnum.ADVANCED
							+ ".");
		}

		// Save old value
		Float oldValue = this.baseTemperatureSetpoint;

		if (baseTemperatureSetpoint < 7f || baseTemperatureSetpoint > 40f){
			throw new IllegalArgumentException("baseTemperatureSetpoint must be in range [7.0-40.0]. Value submitted = " + baseTemperatureSetpoint);
		}

		// Only the derived values are recomputed afterwards; this setter makes no
		// applyUpdatedConfiguration call.
		this.baseTemperatureSetpoint = baseTemperatureSetpoint;
		fireUpdatedValue("baseTemperatureSetpoint",
				this.baseTemperatureSetpoint, oldValue);

		// Configuration modification
		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}



	/** {@inheritDoc} */
	public TemperatureAdjustingDeltaEnum getTemperatureAdjustingDelta() {
		logDebug("getTemperatureAdjustingDelta : {}", temperatureAdjustingDelta);
		return temperatureAdjustingDelta;
	}

	/** {@inheritDoc} */
	public void setTemperatureAdjustingDelta(
			TemperatureAdjustingDeltaEnum temperatureAdjustingDelta) {
		// No thermostat type check: every delta is accepted, and it only shifts the computed min
		// and max.
		logInfo("setTemperatureAdjustingDelta({})", temperatureAdjustingDelta);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

		checkNotNull(temperatureAdjustingDelta, "temperatureAdjustingDelta");

		// The next recompute uses the new delta's min() and max() in both the ATC and the
		// 0.5-degree bounds.
		TemperatureAdjustingDeltaEnum oldValue = this.temperatureAdjustingDelta;
		this.temperatureAdjustingDelta = temperatureAdjustingDelta;
		fireUpdatedValue("temperatureAdjustingDelta", this.temperatureAdjustingDelta, oldValue);

		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}

	// ####################
	// Accessors for UNPERSISTED DEVICE FIELD (referencing FIELDS)
	// ####################

	public boolean getIsTemperatureSetpointSupported() {
		// Recomputed, never persisted: false in protection mode, when the setpoint method is null,
		// or when an ATC default setpoint cannot be found.
		logDebug("getIsTemperatureSetpointSupported : {}",
				isTemperatureSetpointSupported);
		return isTemperatureSetpointSupported;
	}

	/**
	 * Null when the setpoint method is null, or for ATC when no default setpoint exists for the
	 * current modes; otherwise clamped to [7.0, 40.0].
	 */
	public Float getMinTemperatureSetpoint() {
		logDebug("getMinTemperatureSetpoint : {}", minTemperatureSetpoint);
		return minTemperatureSetpoint;
	}

	/**
	 * Same null and clamping rules as the minimum.
	 */
	public Float getMaxTemperatureSetpoint() {
		logDebug("getMaxTemperatureSetpoint : {}", maxTemperatureSetpoint);
		return maxTemperatureSetpoint;
	}

	// ####################
	// Methods
	// ####################

	// Configuration reference methods

	/**
	 * Indicates if {@link #baseTemperatureSetpoint} can be set by user
	 * {@link #baseTemperatureSetpoint} is settable only if {@link #operatingModeStatusType} is ADVANCED
	 *
	 * @return
	 */
	private boolean isBaseTemperatureSettable() {
		// Reference comparison works here because enum constants are singletons; a null status
		// type yields false.
		return this.operatingModeStatusType == OperatingModeStatusTypeEnum.ADVANCED;
	}

	/**
	 * Set the base temperature setpoint default value (first time used)
	 * If the base temperature setpoint is not in range, it will be initialized to 21°C
	 *
	 */
	protected void initBaseTemperatureSetpoint() {
		// Runs at initialization and on each thermostat type change. For example, an unset float
		// field of 0 is replaced by 21, while 19.5 is kept.
		if (baseTemperatureSetpoint < 7f || baseTemperatureSetpoint > 40f){
			baseTemperatureSetpoint = 21f;
		}
	}

	/**
	 * Get the index of {@code operatingMode} in default temperature setpoint arrays.
	 *
	 * @param operatingMode
	 * @return
	 */
	protected int getOperatingModeIndex(OperatingModeEnum operatingMode) {
		// A null operatingMode throws NullPointerException at the switch, so callers such as
		// getDefaultTemperatureSetpoint check for null first.
		switch (operatingMode) {
		case COMFORT:
			return COMFORT_INDEX;
		case STANDBY:
			return STANDBY_INDEX;
		case ECONOMY:
			return ECONOMY_INDEX;
		case PROTECTION:
			return PROTECTION_INDEX;
		default:
			throw new IllegalArgumentException(LOG_PREFIX_UNKNOWN_ENUM_VALUE
					+ operatingMode);
		}
	}

	/**
	 * Get KNX operating mode value represented by {@code operatingMode}
	 *
	 * @param operatingMode
	 * @return
	 */
	protected byte getOperatingModeAsKnxValue(OperatingModeEnum operatingMode) {
		// Maps COMFORT through PROTECTION to the bytes 1 through 4; a null mode throws
		// NullPointerException at the switch.
		switch (operatingMode) {
		case COMFORT:
			return 0x01;
		case STANDBY:
			return 0x02;
		case ECONOMY:
			return 0x03;
		case PROTECTION:
			return 0x04;
		default:
			throw new IllegalArgumentException("Unknown operating mode : "
					+ operatingMode);
		}
	}

	/**
	 * Resets the setpoint method to the thermostat type's default when the type no longer accepts
	 * the current one.
	 */
	private void verifyHowToSetTemperatureSetpoint() {
		// The null guard mirrors the setters, which would throw on a null thermostat type.
		if (thermostatType != null && !thermostatType.acceptsHowToSetTemperatureSetpoint(howToSetTemperatureSetpoint)) {
			setHowToSetTemperatureSetpoint(thermostatType.getDefaultHowToSetTemperatureSetpoint(), false);
		}
	}

	/**
	 * Same realignment for the operating mode status type.
	 */
	private void verifyOperatingModeStatus() {
		if (thermostatType != null && !thermostatType.acceptsOperatingModeStatusType(operatingModeStatusType)) {
			setOperatingModeStatusType(thermostatType.getDefaultOperatingModeStateType(), false);
		}
	}

	/**
	 * Same realignment for the operating mode format.
	 */
	private void verifyOperatingModeFormat() {
		if (thermostatType != null && !thermostatType.acceptsOperatingModeFormat(operatingModeFormat)) {
			setOperatingModeFormat(thermostatType.getDefaultOperatingModeFormat(), false);
		}
	}

	// Methods to calc unpersisted configuration fields

	/**
	 * Recalculates and fire updated events for read only configuration
	 * properties : {@link #isTemperatureSetpointSupported},
	 * {@link #minTemperatureSetpoint}, {@link #maxTemperatureSetpoint}.
	 */
	protected void recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration() {
		// The setpoint is recomputed first, then whether it is supported, then the minimum and
		// maximum. The last three each fire their own update event.
		recalcTemperatureSetpoint();
		recalcIsTemperatureSetpointSupported();
		recalcMinTemperatureSetpoint();
		recalcMaxTemperatureSetpoint();
	}

	/**
	 * Implemented by subclasses; called before the other derived values on every recompute.
	 */
	protected abstract void recalcTemperatureSetpoint();

	/**
	 * Used as the starting point for the bounds in the BY_05_DEGREES_STEPS method.
	 */
	protected abstract float getBaseTemperatureForCurrentMode();

	protected void recalcIsTemperatureSetpointSupported() {
		boolean newValue;

		// Protection mode disables setting the setpoint whatever the method.
		if (isInProtectionMode() || this.howToSetTemperatureSetpoint == null) {
			newValue = false;

		} else {

			// The direct and 0.5-degree methods are always supported outside protection mode. The
			// ATC methods also need a known operating mode, a heating/cooling mode and a non-null
			// default setpoint for them.
			switch (this.howToSetTemperatureSetpoint) {
			case DIRECTLY:
			case BY_05_DEGREES_STEPS:
				newValue = true;
				break;

			case ATC_2_BYTES:
			case ATC_8_BYTES:

				// Falls back to the installation type, so a heating-only installation with no
				// reported mode still resolves to HEATING.
				HeatingCoolingModeEnum hcMode = inferHeatingCoolingModeNoException();

				OperatingModeEnum operatingMode = getOperatingMode();

				// Verification if a value can be found.
				newValue = operatingMode != null
						&& hcMode != null
						&& getDefaultTemperatureSetpoint(operatingMode, hcMode) != null;

				break;
			default:
				newValue = false;
			}

		}

		// The event is fired even when the value is unchanged; whether unchanged values are
		// dropped is up to fireUpdatedValue.
		boolean oldValue = isTemperatureSetpointSupported;
		this.isTemperatureSetpointSupported = newValue;

		// Fire event
		fireUpdatedValue("isTemperatureSetpointSupported",
				this.isTemperatureSetpointSupported, oldValue);
	}

	protected void recalcMinTemperatureSetpoint() {
		Float newValue = null;

		if (this.howToSetTemperatureSetpoint != null) {

			// DIRECTLY uses the fixed lower limit 7.0; the other methods derive the minimum from a
			// base or default setpoint plus the delta's min().
			switch (this.howToSetTemperatureSetpoint) {
			case DIRECTLY:
				newValue = 7.0F;
				break;
			case BY_05_DEGREES_STEPS:
				newValue = recalcMinTemperatureSetpoint05Degrees();
				break;
			case ATC_2_BYTES:
			case ATC_8_BYTES:
				newValue = recalcMinTemperatureSetpointATC();
				break;
			default:
				break;
			}

		}

		Float oldValue = this.minTemperatureSetpoint;
		// Clamping keeps the bound within [7.0, 40.0], and null stays null, so an unsupported
		// configuration reports no minimum.
		this.minTemperatureSetpoint = putTemperatureInRange(newValue);

		// Fire event
		fireUpdatedValue("minTemperatureSetpoint",
				this.minTemperatureSetpoint, oldValue);
	}

	protected void recalcMaxTemperatureSetpoint() {
		Float newValue = null;

		if (this.howToSetTemperatureSetpoint != null) {

			// DIRECTLY uses the fixed upper limit 40.0; the other methods add the delta's max()
			// instead.
			switch (this.howToSetTemperatureSetpoint) {
			case DIRECTLY:
				newValue = 40.0F;
				break;
			case BY_05_DEGREES_STEPS:
				newValue = recalcMaxTemperatureSetpoint05Degrees();
				break;
			case ATC_2_BYTES:
			case ATC_8_BYTES:
				newValue = recalcMaxTemperatureSetpointATC();
				break;
			default:
				break;
			}

		}

		Float oldValue = this.maxTemperatureSetpoint;
		// For example, a default of 38 plus a delta max() of 3 gives 41, which is stored as 40.
		this.maxTemperatureSetpoint = putTemperatureInRange(newValue);

		// Fire event
		fireUpdatedValue("maxTemperatureSetpoint",
				this.maxTemperatureSetpoint, oldValue);
	}

	// Clamps the value to [7.0-40.0], keeping null as is
	private Float putTemperatureInRange(Float newValue) {
		// Worked values: 45 becomes 40, 5 becomes 7, 21.5 is unchanged, and null returns null.
		return newValue == null ? null : Math.min(40.0F, Math.max(7.0F, newValue));
	}

	/**
	 * Default setpoint for the current operating and inferred heating/cooling modes, plus the
	 * delta's max(). In protection mode 0 is added, so the maximum equals the default.
	 */
	private Float recalcMaxTemperatureSetpointATC() {
		Float newValue = null;
		HeatingCoolingModeEnum hcMode = inferHeatingCoolingModeNoException();
		// A null operating mode or heating/cooling mode yields a null default and hence a null
		// maximum, since getDefaultTemperatureSetpoint returns null for a null array or mode. A
		// mode other than HEATING or COOLING makes getDefaultTemperatureSetpointArray throw
		// instead.
		Float defaultTemperatureSetpoint = getDefaultTemperatureSetpoint(getOperatingMode(), hcMode);

		if (defaultTemperatureSetpoint != null && this.temperatureAdjustingDelta != null) {
			// For example, a comfort default of 21 with a delta whose max() is 3 gives 24 before
			// clamping.
			newValue = defaultTemperatureSetpoint
					+ (isInProtectionMode() ?
							0
							: this.temperatureAdjustingDelta.max());
		}

		return newValue;
	}

	/**
	 * Mirror of the ATC maximum using min(). For example, a default of 21 with a min() of -3 gives
	 * 18, and in protection mode the minimum equals the default.
	 */
	private Float recalcMinTemperatureSetpointATC() {
		Float newValue = null;
		HeatingCoolingModeEnum hcMode = inferHeatingCoolingModeNoException();
		Float defaultTemperatureSetpoint = getDefaultTemperatureSetpoint(getOperatingMode(), hcMode);
		if (defaultTemperatureSetpoint != null && this.temperatureAdjustingDelta != null) {
			newValue = defaultTemperatureSetpoint
					+ (isInProtectionMode() ?
							0
							: this.temperatureAdjustingDelta.min());
		}

		return newValue;
	}

	/**
	 * Starts from the subclass's base temperature for the current mode. The delta is skipped in
	 * protection mode or when it is null, so min and max both equal the base there.
	 */
	private Float recalcMinTemperatureSetpoint05Degrees() {
		Float newValue = getBaseTemperatureForCurrentMode();
		if (!isInProtectionMode() && this.temperatureAdjustingDelta != null) {
			// Unboxes, adds and reboxes. For example, a base of 21 with a min() of -3 gives 18.
			newValue += this.temperatureAdjustingDelta.min();
		}

		return newValue;
	}

	/**
	 * Same as the minimum but with max(). For example, a base of 21 with a max() of 3 gives 24, so
	 * the user may adjust within [18, 24].
	 */
	private Float recalcMaxTemperatureSetpoint05Degrees() {
		Float newValue = getBaseTemperatureForCurrentMode();
		if (!isInProtectionMode() && this.temperatureAdjustingDelta != null) {
			newValue += this.temperatureAdjustingDelta.max();
		}

		return newValue;
	}

	// Heating / cooling

	protected boolean isCoolingAvailable() {
		// A null installation type counts as neither heating nor cooling.
		return this.installationType != null && this.installationType.isCoolingAvailable();
	}

	protected boolean isHeatingAvailable() {
		return this.installationType != null && this.installationType.isHeatingAvailable();
	}

	/**
	 * Infer the current heating cooling mode, falling back on the installation type. Does not throw any exception when mode can't be inferred
	 *
	 * @return Inferred heating cooling mode, or null if it can not be inferred
	 */
	protected HeatingCoolingModeEnum inferHeatingCoolingModeNoException() {
		// The current mode takes precedence. Only ONLY_COOLING and ONLY_HEATING resolve a null
		// mode; any other installation type leaves it null.
		HeatingCoolingModeEnum mode = getHeatingCoolingMode();
		if (mode == null && this.installationType != null) {
			switch (this.installationType) {
			case ONLY_COOLING:
				mode = HeatingCoolingModeEnum.COOLING;
				break;
			case ONLY_HEATING:
				mode = HeatingCoolingModeEnum.HEATING;
				break;

			default:
				break;
			}
		}
		return mode;
	}

	// Temperature setpoint

	/**
	 * Get the default temperature setpoint corresponding to the {@code operatingMode} and to {@code heatingCoolingMode}
	 *
	 * @param operatingMode
	 *            The operating mode to get default temperature setpoint from
	 * @param heatingCoolingMode
	 *            Heating / cooling mode
	 * @return The default temperature setpoint, or null if it can not be retrieved from configuration
	 */
	protected Float getDefaultTemperatureSetpoint(
			OperatingModeEnum operatingMode,
			HeatingCoolingModeEnum heatingCoolingMode) {
		// The array is a copy, or four nulls when no heating/cooling mode or no defaults are
		// available, so the lookup then yields null rather than throwing.
		Float[] defaultTemperatureSetpointsForMode = getDefaultTemperatureSetpointArray(heatingCoolingMode);
		return getDefaultTemperatureSetpoint(defaultTemperatureSetpointsForMode, operatingMode);
	}

	/**
	 * Get the default temperature setpoint corresponding to {@code operatingMode} from {@code defaultTemperatureSetpointArray}
	 *
	 * @param defaultTemperatureSetpointArray
	 *            Default temperature setpoint array
	 * @param operatingMode
	 *            The operating mode to get default temperature setpoint from
	 * @return The default temperature setpoint, or null if params are not valid
	 */
	protected Float getDefaultTemperatureSetpoint(
			Float[] defaultTemperatureSetpointArray,
			OperatingModeEnum operatingMode) {
		// Both nulls return null, which the callers treat as "no default available".
		if (defaultTemperatureSetpointArray == null || operatingMode == null) {
			return null;
		}
		// The array must hold at least four entries; a null entry here also means no default for
		// that mode.
		return defaultTemperatureSetpointArray[getOperatingModeIndex(operatingMode)];
	}

	protected Float[] getDefaultTemperatureSetpointArray(
			HeatingCoolingModeEnum heatingCoolingMode) {

		// A fresh all-null array lets callers proceed and simply find no default.
		if (heatingCoolingMode == null) {
			return new Float[4];
		}

		switch (heatingCoolingMode) {
		case HEATING:
			// The defaults are copied, so writes to the returned array do not reach the source
			// array.
			return clone(getDefaultTemperatureSetpointsHeating());
		case COOLING:
			return clone(getDefaultTemperatureSetpointsCooling());
		default:
			// Thrown for any heating/cooling mode other than HEATING or COOLING.
			throw new IllegalStateException("Unknown heating/cooling mode");
		}
	}

	/**
	 * Clones an array
	 *
	 * @param original array
	 * @return the cloned array or a new array if original is null
	 */
	protected Float[] clone(Float[] original) {
		// A null original becomes four null entries, matching the operating mode indexes.
		if (original == null) {
			return new Float[4];
		} else {
			// Array clone is shallow, but Float is immutable, so the copy cannot be used to change
			// the originals.
			return original.clone();
		}
	}

	protected boolean isInProtectionMode() {
		// False when the operating mode is null.
		OperatingModeEnum operatingMode = getOperatingMode();
		return operatingMode == OperatingModeEnum.PROTECTION;
	}

	// Booleans

	/**
	 * Test if this thermostat is configured as being able to heat and cool (both).
	 *
	 * @return true if this thermostat is configured as being able to heat and cool
	 * @see #canHeat()
	 * @see #canCool()
	 */
	public boolean canHeatAndCool() {
		// Both depend only on the installation type; a null installation type gives false.
		return canHeat() && canCool();
	}

	private boolean canHeat() {
		return this.installationType != null && this.installationType.isHeatingAvailable();
	}

	private boolean canCool() {
		return this.installationType != null && this.installationType.isCoolingAvailable();
	}

	public boolean canHeatAndCoolAndOperatingModeStatusIsNormal() {
		// True only with both heating and cooling available and the NORMAL status type.
		return canHeatAndCool() && isOperatingModeStatusNormal();
	}

	private boolean isOperatingModeStatusNormal() {
		return this.operatingModeStatusType == OperatingModeStatusTypeEnum.NORMAL;
	}

	public boolean isOperatingModeCommand1Byte() {
		// The two format checks are exclusive; both are false when the format is null.
		return this.operatingModeFormat == OperatingModeFormatEnum.ONE_BYTE;
	}

	public boolean isOperatingModeCommand4Bits() {
		return this.operatingModeFormat == OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT;
	}

	public boolean hasTemperatureSetpointFloatCommand() {
		// True for the direct and both ATC methods; false for BY_05_DEGREES_STEPS and null, which
		// use the byte setpoint keys instead.
		return this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.DIRECTLY
				|| this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.ATC_2_BYTES
				|| this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.ATC_8_BYTES;
	}

	public boolean hasTemperatureSetpointFloatSingleStatusDatapoint() {
		// Decided by the thermostat type alone; false when no type is set.
		return this.thermostatType != null && this.thermostatType.acceptsTemperatureSetpointFloatSingleStatusDatapoint();
	}

	/**
	 * Tests if current temperature setpoint float parameter for current thermostat type has two status datapoint (Heating and Cooling)
	 *
	 * @return true if it has two status datapoint, false otherwise
	 */
	protected boolean hasTemperatureSetpointFloatDoubleStatusDatapoint() {
		return this.thermostatType != null && this.thermostatType.acceptsTemperatureSetpointFloatDoubleStatusDatapoint();
	}

	public boolean hasTemperatureSetpointFloatDoubleStatusDatapointCooling() {
		// The cooling and heating variants also require the matching availability, so a
		// heating-only installation gets no cooling status datapoint.
		return hasTemperatureSetpointFloatDoubleStatusDatapoint() && isCoolingAvailable();
	}

	public boolean hasTemperatureSetpointFloatDoubleStatusDatapointHeating() {
		return hasTemperatureSetpointFloatDoubleStatusDatapoint() && isHeatingAvailable();
	}

	public boolean hasTemperatureSetpointByte() {
		// The only method served by the byte setpoint keys.
		return this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS;
	}

	public boolean isATC2Bytes() {
		return this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.ATC_2_BYTES;
	}

	public boolean isATC2BytesAndCanHeat() {
		// The ATC and availability combinations below each require the exact method and the
		// matching capability.
		return isATC2Bytes() && canHeat();
	}

	public boolean isATC2BytesAndCanCool() {
		return isATC2Bytes() && canCool();
	}

	public boolean isATC8Bytes() {
		return this.howToSetTemperatureSetpoint == HowToSetTemperatureSetpointEnum.ATC_8_BYTES;
	}

	public boolean isATC8BytesAndCanHeat() {
		return isATC8Bytes() && canHeat();
	}

	public boolean isATC8BytesAndCanCool() {
		return isATC8Bytes() && canCool();
	}

	public boolean getHasOperatingLedAndCanHeat() {
		// Combines the LED flag with heating or cooling availability; getHasOperatingLed also
		// writes a debug log on each call.
		return getHasOperatingLed() && canHeat();
	}

	public boolean getHasOperatingLedAndCanCool() {
		return getHasOperatingLed() && canCool();
	}

	// Upgrade

	@Override
	public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
		// Versions 1 and 2 are handled here; any other version goes to the superclass.
		switch (toVersion) {
		case 1:
			// Example: hvacMode.dp_hvac_mode_status.x becomes hvacModeStatus.dp_hvac_mode_status.x
			// after the first replace, then hvacModeStatus.dp_status.x. The lowercase
			// dp_hvac_mode_status is not touched by the first replace.
			upgradeConfigurationKeyName(PREFIX_OLD_HVAC_MODE + "\\.dp_hvac_mode_status\\..+",
					(matcher, key) -> key.replace(PREFIX_OLD_HVAC_MODE, PREFIX_HVAC_MODE_STATUS).replace("dp_hvac_mode_status", "dp_status"));
			// Same two-step rename for commands: hvacMode.dp_hvac_mode_command.x ends as
			// hvacModeCommand.dp_command.x.
			upgradeConfigurationKeyName(PREFIX_OLD_HVAC_MODE + "\\.dp_hvac_mode_command\\..+",
					(matcher, key) -> key.replace(PREFIX_OLD_HVAC_MODE, PREFIX_HVAC_MODE_COMMAND).replace("dp_hvac_mode_command", "dp_command"));
			break;
		case 2:
			// Renames both the group and the datapoint in one replace:
			// heatingCooling.dp_activate.x becomes heatingCoolingCommand.dp_command.x.
			upgradeConfigurationKeyName("heatingCooling\\.dp_activate\\..+",
					(matcher, key) -> key.replace("heatingCooling.dp_activate", PREFIX_HEATING_COOLING_COMMAND + ".dp_command"));
			// Only the group changes here: heatingCooling.dp_status.x becomes
			// heatingCoolingStatus.dp_status.x.
			upgradeConfigurationKeyName("heatingCooling\\.dp_status\\..+",
					(matcher, key) -> key.replace("heatingCooling.dp_status", PREFIX_HEATING_COOLING_STATUS + ".dp_status"));
			break;
		default:
			// Versions 1 and 2 return without calling the superclass.
			super.upgradeVersion(toVersion);
			break;
		}
	}
}
