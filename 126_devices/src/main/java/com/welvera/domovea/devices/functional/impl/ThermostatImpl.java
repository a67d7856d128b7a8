/*
 * Maps a thermostat functional item onto device datapoints in both directions. Public setters
 * check configuration and current state, then turn a requested operating mode, heating/cooling
 * mode or temperature into a command sent through withDeviceClassObject under a fixed prefix.
 * handleDeviceEvent routes incoming device values by property name and then by prefix into the
 * fields below. How a setpoint is written and read depends on howToSetTemperatureSetpoint: an
 * absolute float, a shift in half-degree steps, or an ATC shift relative to per-mode default
 * setpoints kept in one heating array and one cooling array. Raw setpoint statuses are only
 * buffered until recalcTemperatureSetpoint turns whichever is available into temperatureSetpoint,
 * and each published change goes through fireUpdatedValue with its old value.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.BooleanCommand;
import com.welvera.domovea.devices.dco.ByteCommand;
import com.welvera.domovea.devices.dco.FloatCommand;
import com.welvera.domovea.devices.dco.HvacModeCommand;
import com.welvera.domovea.devices.dco.RoomTemperatureSetpointCommand;
import com.welvera.domovea.devices.enums.HeatingCoolingModeEnum;
import com.welvera.domovea.devices.enums.HowToSetTemperatureSetpointEnum;
import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.devices.enums.OperatingModeFormatEnum;
import com.welvera.domovea.devices.enums.OperatingModeStatusTypeEnum;
import com.welvera.domovea.devices.enums.ThermostatInstallationTypeEnum;
import com.welvera.domovea.utils.ByteUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * Implementation for functional item "Thermostat".
 * 
 */
@SuppressWarnings("restriction")
public class ThermostatImpl extends AbstractThermostatConfigurable {

	/**
	 * Shared fragment that closes the DONT_USE message in setTemperatureSetpoint.
	 */
	private static final String EXCEPTION_LOG_MODE = " mode. ";

	/**
	 * Set by updateHeatingCoolingMode, either from the heatingCoolingStatus boolean (true is
	 * HEATING) or from bit 5 of an advanced operating mode byte. While it is null,
	 * inferHeatingCoolingMode falls back on installationType.
	 */
	@PropertyReset("heatingCoolingMode")
	private HeatingCoolingModeEnum heatingCoolingMode;

	/**
	 * Last operating mode reported by the device. It stays null until a status arrives, and an
	 * advanced mode byte with none of bits 0 to 3 raised sets it back to null. ATC writes refuse
	 * to run while it is null.
	 */
	@PropertyReset("operatingMode")
	private OperatingModeEnum operatingMode;

	/** temperature measured by thermostat probe. */
	@PropertyReset("temperature")
	private Float temperature;

	/**
	 * current temperature setpoint, recalculated from the temperature setpoint
	 * statuses sent by the device.
	 */
	@PropertyReset("temperatureSetpoint")
	private Float temperatureSetpoint;

	/** not a function property. only used as a buffer to accept several events. */
	@PropertyReset("#PropertyReset.NONE#")
	private Float temperatureSetpointStatus;
	/**
	 * Heating-only setpoint status. recalcTemperatureSetpoint reads it when the device has the
	 * double status datapoint and the heating/cooling mode is HEATING.
	 */
	@PropertyReset("#PropertyReset.NONE#")
	private Float temperatureSetpointHeatingStatus;
	/**
	 * Cooling counterpart of the heating status above, read when the mode is COOLING and cooling
	 * is available.
	 */
	@PropertyReset("#PropertyReset.NONE#")
	private Float temperatureSetpointCoolingStatus;

	/**
	 * Setpoint shift counted in half-degree steps from the temperatureSetpointByteStatus prefix,
	 * so 3 means 1.5 degrees above the base.
	 */
	@PropertyReset("#PropertyReset.NONE#")
	private Byte temperatureSetpointByteStatus;

	/**
	 * Last value seen on the temperatureSetpointFloatCommand prefix through a lastCommand event.
	 * setTemperatureSetpointDirectly compares it with temperatureSetpoint.
	 */
	@PropertyReset("#PropertyReset.NONE#")
	private Float temperatureSetpointCommand;

	/**
	 * Four slots, one per operating mode, filled one at a time by status events.
	 * initTemperatureSetpointsIfNull creates it lazily, so it stays null until the first per-mode
	 * value arrives.
	 */
	@PropertyReset("defaultTemperatureSetpointsHeating")
	private Float[] defaultTemperatureSetpointsHeating;

	/**
	 * Cooling counterpart of the heating defaults, created and filled the same way.
	 */
	@PropertyReset("defaultTemperatureSetpointsCooling")
	private Float[] defaultTemperatureSetpointsCooling;

	/**
	 * Mirrors the isHeating boolean status exactly as received and is null before the first event;
	 * isCoolingInProgress works the same way for isCooling.
	 */
	@PropertyReset("isHeatingInProgress")
	private Boolean isHeatingInProgress;

	@PropertyReset("isCoolingInProgress")
	private Boolean isCoolingInProgress;

	/**
	 * Only passes its arguments to the parent. Every field of this class starts null and is filled
	 * by device events.
	 */
	protected ThermostatImpl(final String uid, final Map<String, ?> properties,
			final ExtendedFunctionalItemFactory<?> factory) {
		super(uid, properties, factory);
	}

	/**
	 * Returns the value derived by recalcTemperatureSetpoint from device statuses, not the last
	 * value requested through setTemperatureSetpoint.
	 */
	public Float getTemperatureSetpoint() {
		logDebug("getTemperatureSetpoint : {}", temperatureSetpoint);
		return temperatureSetpoint;
	}

	@Override
	public Float[] getDefaultTemperatureSetpointsHeating() {
		logDebug("getDefaultTemperatureSetpointsHeating : {}",
				(Object[]) defaultTemperatureSetpointsHeating);

		return clone(defaultTemperatureSetpointsHeating);
	}

	@Override
	public Float[] getDefaultTemperatureSetpointsCooling() {
		logDebug("getDefaultTemperatureSetpointsCooling : {}",
				(Object[]) defaultTemperatureSetpointsCooling);

		return clone(defaultTemperatureSetpointsCooling);
	}

	@Override
	public HeatingCoolingModeEnum getHeatingCoolingMode() {
		logDebug("getHeatingCoolingStatus : {}", heatingCoolingMode);
		return heatingCoolingMode;
	}

	@Override
	public OperatingModeEnum getOperatingMode() {
		logDebug("getOperatingMode : {}", operatingMode);
		return operatingMode;
	}

	public Float getTemperature() {
		logDebug("getTemperature : {}", temperature);
		return temperature;
	}

	public Boolean getIsHeatingInProgress() {
		logDebug("getIsHeatingInProgress : {}", isHeatingInProgress);
		return isHeatingInProgress;
	}

	public Boolean getIsCoolingInProgress() {
		logDebug("getIsCoolingInProgress : {}", isCoolingInProgress);
		return isCoolingInProgress;
	}

	/**
	 * Requires operatingModeFormat to be set, and a null or DONT_USE format throws
	 * IllegalStateException. ONE_BYTE sends the byte from getOperatingModeAsKnxValue on the
	 * hvacModeCommand prefix, while FOUR_TIMES_ONE_BIT writes true on the boolean prefix of the
	 * chosen mode. The operatingMode field is not assigned here; it changes only when the device
	 * reports back.
	 */
	public void switchToOperatingMode(final OperatingModeEnum operatingMode) {
		logDebug("switchToOperatingMode({})", operatingMode);
		checkNotNull(operatingMode, "operatingMode");

		if (operatingModeFormat == null) {
			throw new IllegalStateException("You must specify an operating " +
					"mode format before calling switchToOperatingMode(). " +
					"Please set operatingModeFormat property, and try again.");
		}

		switch (operatingModeFormat) {
		case ONE_BYTE:
			final byte operatingModeKnxValue = getOperatingModeAsKnxValue(
					operatingMode);

			withDeviceClassObject(HvacModeCommand.class, "hvacModeCommand",
					dco -> dco.setOperatingMode(operatingModeKnxValue));
			break;
		case FOUR_TIMES_ONE_BIT:
			send4BitsOperationModeCommand(operatingMode);
			break;
		case DONT_USE:
			throw new IllegalStateException("Impossible to set operating " +
					"mode in " + operatingModeFormat + " operating mode " +
					"format. Please switch to either " +
					OperatingModeFormatEnum.ONE_BYTE + " or " +
					OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT + " mode format.");
		default:
			throw new IllegalStateException("Unknown enum value : " +
					operatingModeFormat);
		}
	}

	/**
	 * Checks run in this order: the value is within the configured range, the setpoint is
	 * currently supported, and the write mode is known. Only then is the write mode dispatched.
	 * Like the other setters it only sends a command, and temperatureSetpoint changes later, when
	 * the device status comes back.
	 */
	public void setTemperatureSetpoint(final float temperature) {
		logInfo("setTemperatureSetpoint({})", temperature);
		checkInRange(temperature, "temperatureSetpoint");
		checkTemperatureSetpointIsSupported();
		checkHowToSetTemperatureSetpointIsKnown();

		switch (howToSetTemperatureSetpoint) {
		case DIRECTLY:
			setTemperatureSetpointDirectly(temperature);
			break;
		case BY_05_DEGREES_STEPS:
			setTemperatureSetpointBy05DegreesStep(temperature);
			break;
		// Both ATC variants send a float shift relative to the current mode's default setpoint.
		// They differ only when the defaults themselves are written.
		case ATC_2_BYTES:
			// no break
		case ATC_8_BYTES:
			setTemperatureSetpointATC(temperature);
			break;
		case DONT_USE:
			throw new IllegalStateException("Impossible to set " +
					"temperature setpoint when in " +
					HowToSetTemperatureSetpointEnum.DONT_USE +
					EXCEPTION_LOG_MODE +
					"Please switch to either " +
					HowToSetTemperatureSetpointEnum.DIRECTLY +
					", " + HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS +
					", " + HowToSetTemperatureSetpointEnum.ATC_2_BYTES +
					" or " + HowToSetTemperatureSetpointEnum.ATC_8_BYTES + " mode.");
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					howToSetTemperatureSetpoint);
		}
	}

	/**
	 * Sends an absolute float. If the device's last float command and its reported setpoint
	 * differ, that gap is added so the reported value lands on the target: command 21.0, setpoint
	 * 20.5 and request 22.0 give a delta of 0.5 and send 22.5. If either value is unknown, the
	 * request is sent unchanged.
	 */
	private void setTemperatureSetpointDirectly(final float temperature) {
		Float delta = 0F;

		// if temperature actual and temperature command differ, we have to
		// compensate that difference
		if (temperatureSetpointCommand != null &&
				temperatureSetpoint != null) {
			delta = temperatureSetpointCommand - temperatureSetpoint;
		}

		final Float valueToSend = temperature + delta;
		this.sendDirectly(valueToSend.floatValue());
	}

	/**
	 * Sends the shift from the base temperature as a count of half degrees on the byte prefix. The
	 * range check applies to the shift in degrees, before the conversion. Example: setpoint 21.5
	 * with byte status 3 gives a base of 20.0, so a request of 22.0 is a 2.0 shift and sends 4.
	 */
	private void setTemperatureSetpointBy05DegreesStep(final float temperature) {
		final float baseTemperatureForCurrentMode = getBaseTemperatureForCurrentMode();
		final float deltaTemperatureToSend = temperature - baseTemperatureForCurrentMode;

		checkInRangeOrThrowException(deltaTemperatureToSend);

		// the shift is sent as a number of 0.5 degree steps
		final byte value = (byte) (deltaTemperatureToSend * 2);

		sendDirectly(value);
	}

	@Override
	protected float getBaseTemperatureForCurrentMode() {
		float baseTemperatureForCurrentMode;

		if (temperatureSetpoint != null) {
			baseTemperatureForCurrentMode = temperatureSetpoint;

			// temperatureSetpointByteStatus may be null, so this is not
			// temperatureSetpoint's responsibility to take that into
			// account - temperatureSetpoint remains the most up-to-date source.
			// Taking temperatureSetpointByteStatus into account is only done
			// as much as possible. If it's not possible, that's because
			// temperatureSetpoint or temperatureSetpointByteStatus are
			// not yet known. Eventually, as device statuses are read and
			// updated, one of both (or both) will get a value.
			// So, this method takes into account what it knows and what it
			// can, no more (no less).
			if (temperatureSetpointByteStatus != null) {
				baseTemperatureForCurrentMode -=
						(float) temperatureSetpointByteStatus / 2;
			}
		} else {
			baseTemperatureForCurrentMode =
					baseTemperatureSetpoint;
		}

		return baseTemperatureForCurrentMode;
	}

	/**
	 * Needs operatingMode, a heating/cooling mode (inferred, which can throw) and a known default
	 * for that pair. The value sent is the request minus that default: default 21.0 and request
	 * 22.5 send 1.5, which must pass the adjusting-delta range check.
	 */
	private void setTemperatureSetpointATC(final float temperature) {
		checkOperatingModeIsKnown();
		final HeatingCoolingModeEnum hcMode = inferHeatingCoolingMode();
		final Float defaultTemperatureSetpointForCurrentState =
				getDefaultTemperatureSetpoint(
						operatingMode,
						hcMode);

		// A null default means the status for this mode pair has not been received, so there is
		// nothing to shift from.
		if (defaultTemperatureSetpointForCurrentState == null) {
			throw new IllegalStateException("Impossible to set " +
					"temperature setpoint because temperature setpoint " +
					"is unknown for [" + operatingMode + "] mode and [" +
					hcMode + "] mode. Please check that all ATC addresses " +
					"are correctly configured.");
		}

		// Inverse of getAbsoluteTemperatureSetpointInATCMode, which adds the reported shift back
		// onto the same default.
		final Float value = temperature - defaultTemperatureSetpointForCurrentState;
		checkInRangeOrThrowException(value);

		sendDirectly(value.floatValue());
	}

	/**
	 * @see #setTemperatureSetpoint(float)
	 *
	 * @param value value sent on the temperature setpoint float command.
	 */
	private void sendDirectly(final float value) {
		// The float overload serves DIRECTLY and both ATC modes, and the byte overload below
		// serves half-degree steps. Java picks the overload from the argument's static type, so
		// the byte cast at the call site decides which prefix is written.
		this.withDeviceClassObject(FloatCommand.class,
				"temperatureSetpointFloatCommand", dco -> dco.setValue(value));
	}

	private void sendDirectly(final byte value) {
		this.withDeviceClassObject(ByteCommand.class,
				"temperatureSetpointByteCommand", dco -> dco.setValue(value));
	}

	/**
	 * Writes the default setpoint for one operating mode under the current heating/cooling mode,
	 * which is inferred rather than passed in. ATC_2_BYTES sends one float to that mode's own
	 * command prefix. ATC_8_BYTES must resend all four defaults of the heating or cooling set at
	 * once. The local default arrays are not changed here; they change when the device reports its
	 * statuses.
	 */
	public void setDefaultTemperatureSetpoint(final OperatingModeEnum operatingMode,
			final float defaultTemperatureSetpoint) {
		logInfo("setDefaultTemperatureSetpoint({},{})", operatingMode,
				defaultTemperatureSetpoint);
		checkNotNull(operatingMode, "operatingMode");
		checkInRange(defaultTemperatureSetpoint, "temperatureSetpoint");
		// Rejects null and every non-ATC write mode before the heating/cooling mode is inferred. A
		// misconfigured write mode is therefore reported ahead of an unknown heating/cooling mode.
		checkHowToSetTemperatureSetpointIsInATCMode();

		final HeatingCoolingModeEnum heatingOrCooling = this.inferHeatingCoolingMode();

		switch (howToSetTemperatureSetpoint) {
		case DIRECTLY:
			// no break
		case BY_05_DEGREES_STEPS:
			// no break
		case DONT_USE:
			throw new IllegalStateException("Thermostat cannot set default " +
					"temperature setpoint in " +
					HowToSetTemperatureSetpointEnum.DONT_USE + ", " +
					HowToSetTemperatureSetpointEnum.DIRECTLY + " or " +
					HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS + " mode. " +
					"Please check device configuration and set to " +
					"either " + HowToSetTemperatureSetpointEnum.ATC_2_BYTES +
					" or " + HowToSetTemperatureSetpointEnum.ATC_8_BYTES +
					" if this thermostat has this capability.");
		case ATC_2_BYTES:
			sendFloatCommand(operatingMode, heatingOrCooling,
					defaultTemperatureSetpoint);
			break;
		case ATC_8_BYTES:
			// ATC 8 bytes
			send8BytesTemperatureSetpointUpdate(operatingMode, heatingOrCooling,
					defaultTemperatureSetpoint);
			break;
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					howToSetTemperatureSetpoint);
		}

	}

	/**
	 * Writing true on heatingCoolingCommand selects heating, matching the heatingCoolingStatus
	 * event where true maps to HEATING. This is allowed only when canHeatAndCool holds; otherwise
	 * it throws, naming the installation type.
	 */
	public void switchToHeatingMode() {
		logDebug("switchToHeatingMode()");

		if (canHeatAndCool()) {
			withDeviceClassObject(BooleanCommand.class,
					"heatingCoolingCommand", dco -> dco.setValue(true));

			return;
		}

		throw new IllegalStateException("Impossible to " +
				"switch to heating mode when thermostat is " +
				installationType + ". " +
				"Please check device configuration and switch to " +
				ThermostatInstallationTypeEnum.HEATING_AND_COOLING +
				" if this thermostat is capable of both heating and cooling.");
	}

	/**
	 * Uses the same command with false. heatingCoolingMode itself changes only when the device
	 * reports the new status.
	 */
	public void switchToCoolingMode() {
		logDebug("switchToCoolingMode()");

		if (canHeatAndCool()) {
			withDeviceClassObject(BooleanCommand.class,
					"heatingCoolingCommand", dco -> dco.setValue(false));

			return;
		}

		throw new IllegalStateException("Impossible to " +
				"switch to cooling mode when thermostat is " +
				installationType + ". " +
				"Please check device configuration and switch to " +
				ThermostatInstallationTypeEnum.HEATING_AND_COOLING +
				" if this thermostat is capable of both heating and cooling.");
	}

	/**
	 * Routes an event first by property name and then, for most properties, by prefix; unknown
	 * combinations are only logged. The recalculation at the end runs after every event, handled
	 * or not, so buffered setpoint statuses and mode changes are folded into temperatureSetpoint
	 * together.
	 */
	@Override
	public void handleDeviceEvent(final String property, final String itemUid,
			final String deviceUid, final String prefix, final Object newValue,
			final Object oldValue) {
		switch (property) {
		case "on":
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
			break;
		case "operatingMode":
			// A raw mode byte whose meaning depends on operatingModeStatusType.
			this.updateModeFromByte((Byte) newValue);
			break;
		case "roomTemperatureSetpointValues":
			// The ATC 8-byte status carries four setpoints at once as a float array.
			this.updateTemperatureSetpoint(property, itemUid, deviceUid, prefix,
					(float[]) newValue, (float[]) oldValue);
			break;
		case "sensorFloatValue":
			this.handleFloatSensorValueUpdated(property, itemUid, deviceUid, prefix,
					newValue, oldValue);
			break;
		case "lastCommand":
			this.handleFloatCommandValueUpdated(property, itemUid, deviceUid,
					prefix, newValue, oldValue);
			break;
		case "sensorByteValue":
			this.handleByteSensorValueUpdated(property, itemUid, deviceUid,
					prefix, newValue, oldValue);
			break;
		case "state":
			this.handleBooleanStateValueUpdated(property, itemUid, deviceUid, prefix,
					newValue, oldValue);
			break;
		default:
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}

		this.recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}

	/**
	 * Only the two ATC 8-byte status prefixes are understood. Each one maps the whole array onto
	 * the heating defaults or the cooling defaults.
	 */
	private void updateTemperatureSetpoint(final String property,
			final String itemUid, final String deviceUid, final String prefix,
			final float[] newValue, final float[] oldValue) {
		switch (prefix) {
		case "temperatureSetpointHeatingAtc8bytesStatus":
			this.updateTemperatureSetpoint(
					HeatingCoolingModeEnum.HEATING,
					newValue);
			break;
		case "temperatureSetpointCoolingAtc8bytesStatus":
			this.updateTemperatureSetpoint(
					HeatingCoolingModeEnum.COOLING,
					newValue);
			break;
		default:
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}
	}

	/**
	 * Array order is COMFORT, STANDBY, ECONOMY, PROTECTION, and the array needs at least four
	 * entries or indexing throws. Each slot update fires its own change event and recalculation,
	 * so one frame produces four of each.
	 */
	private void updateTemperatureSetpoint(
			final HeatingCoolingModeEnum heatingOrCooling, final float[] values) {
		this.updateTemperatureSetpoint(
				OperatingModeEnum.COMFORT,
				heatingOrCooling,
				values[0]);
		this.updateTemperatureSetpoint(
				OperatingModeEnum.STANDBY,
				heatingOrCooling,
				values[1]);
		this.updateTemperatureSetpoint(
				OperatingModeEnum.ECONOMY,
				heatingOrCooling,
				values[2]);
		this.updateTemperatureSetpoint(
				OperatingModeEnum.PROTECTION,
				heatingOrCooling,
				values[3]);
	}

	/**
	 * The four hvacMode prefixes are one-bit flags. A true value selects that mode and a false
	 * value is ignored, so the mode follows whichever flag was raised last.
	 */
	private void handleBooleanStateValueUpdated(final String property,
			final String itemUid, final String deviceUid, final String prefix,
			final Object newValue, final Object oldValue) {
		switch (prefix) {
		case "hvacModeComfort":
			this.updateMode(OperatingModeEnum.COMFORT, (Boolean) newValue);
			break;
		case "hvacModeStandby":
			this.updateMode(OperatingModeEnum.STANDBY, (Boolean) newValue);
			break;
		case "hvacModeEconomy":
			this.updateMode(OperatingModeEnum.ECONOMY, (Boolean) newValue);
			break;
		case "hvacModeProtection":
			this.updateMode(OperatingModeEnum.PROTECTION, (Boolean) newValue);
			break;
		case "isHeating":
			this.updateIsHeating((Boolean) newValue);
			break;
		case "isCooling":
			this.updateIsCooling((Boolean) newValue);
			break;
		// true maps to HEATING and false to COOLING, the same polarity that switchToHeatingMode
		// and switchToCoolingMode send.
		case "heatingCoolingStatus":
			this.updateHeatingCoolingMode(
					((Boolean) newValue).booleanValue()	? HeatingCoolingModeEnum.HEATING :
														  HeatingCoolingModeEnum.COOLING);
			break;
		default:
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}
	}

	/**
	 * Keeps the previous value so listeners receive both the new and the old state. No
	 * recalculation runs here beyond the one at the end of handleDeviceEvent.
	 */
	private void updateIsHeating(final Boolean newValue) {
		final Boolean isHeating = isHeatingInProgress;
		isHeatingInProgress = newValue;
		this.fireUpdatedValue("isHeatingInProgress", isHeatingInProgress,
				isHeating);
	}

	private void updateIsCooling(final Boolean newValue) {
		final Boolean isCooling = isCoolingInProgress;
		isCoolingInProgress = newValue;
		this.fireUpdatedValue("isCoolingInProgress", isCoolingInProgress,
				isCooling);
	}

	/**
	 * Update thermostat operating mode from byte value sent by hvac KNX device.
	 * 
	 * @param operatingModeAsByte the operating mode as notified by
	 *        <code>hvac</code> KNX device.
	 */
	private void updateModeFromByte(final byte operatingModeAsByte) {
		OperatingModeEnum mode = null;

		// When several of bits 0 to 3 are set, the lowest one wins: 0x21 gives COMFORT and
		// HEATING, 0x07 gives COMFORT and COOLING, and 0x04 gives ECONOMY and COOLING. With none
		// of bits 0 to 3 raised, mode stays null and updateMode still stores that null.
		if (operatingModeStatusType == OperatingModeStatusTypeEnum.ADVANCED) {
			// we know the operating mode and the heating cooling mode
			// thanks to the fields position in the operating mode flag field.
			// Bits from right to left :
			// Bit0 : comfort mode
			// Bit1 : standby mode
			// Bit2 : economy mode
			// Bit3 : protection mode
			// Bit5 : heating/cooling : 1 is heating
			if (ByteUtils.isBitRaised(operatingModeAsByte, 0)) {
				mode = OperatingModeEnum.COMFORT;
			} else if (ByteUtils.isBitRaised(operatingModeAsByte, 1)) {
				mode = OperatingModeEnum.STANDBY;
			} else if (ByteUtils.isBitRaised(operatingModeAsByte, 2)) {
				mode = OperatingModeEnum.ECONOMY;
			} else if (ByteUtils.isBitRaised(operatingModeAsByte, 3)) {
				mode = OperatingModeEnum.PROTECTION;
			}

			// The heating/cooling mode is applied before the operating mode, and
			// updateHeatingCoolingMode triggers a recalculation of its own.
			this.updateHeatingCoolingMode(
					ByteUtils.isBitRaised(operatingModeAsByte, 5) ?
							HeatingCoolingModeEnum.HEATING :
							HeatingCoolingModeEnum.COOLING);

		} else {
			// operating mode byte status is actually a single-byte
			// operating mode value, not an operating mode flag field
			mode = OperatingModeEnum.getById(operatingModeAsByte);
		}

		this.updateMode(mode);
	}

	private void updateMode(final OperatingModeEnum operatingMode,
			final Boolean newValue) {
		if (newValue.booleanValue()) {
			this.updateMode(operatingMode);
		}
	}

	/**
	 * Stores the mode and fires without comparing it with the old value. The recalculation comes
	 * afterwards, from handleDeviceEvent.
	 */
	private void updateMode(final OperatingModeEnum operatingMode) {
		final OperatingModeEnum old = this.operatingMode;
		this.operatingMode = operatingMode;

		this.fireUpdatedValue("operatingMode", this.operatingMode,
				old);
	}

	private void handleByteSensorValueUpdated(final String property,
			final String itemUid, final String deviceUid, final String prefix,
			final Object newValue, final Object oldValue) {
		// Only the byte setpoint status is handled, and it is buffered without firing any event.
		if ("temperatureSetpointByteStatus".equals(prefix)) {
			this.updateTemperatureSetpointFromByteEvent((Byte) newValue);
		} else {
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}
	}

	private void updateTemperatureSetpointFromByteEvent(final Byte value) {
		// temperatureSetpoint will be computed elsewhere (recalcTemperatureSetpoint
		// method)
		temperatureSetpointByteStatus = value;
	}

	private void handleFloatCommandValueUpdated(final String property,
			final String itemUid, final String deviceUid, final String prefix,
			final Object newValue, final Object oldValue) {
		// Only the echo of the float setpoint command is recorded; other command prefixes are just
		// logged.
		switch (prefix) {
		case "temperatureSetpointFloatCommand":
			temperatureSetpointCommand = (Float) newValue;
			break;
		default:
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}
	}

	private void handleFloatSensorValueUpdated(final String property,
			final String itemUid, final String deviceUid, final String prefix,
			final Object newValue, final Object oldValue) {
		// Three kinds of prefix arrive here. The measured temperature fires at once. The three raw
		// setpoint statuses are only buffered for recalcTemperatureSetpoint. The eight per-mode
		// ATC 2-byte statuses each update one slot of the heating or cooling defaults.
		switch (prefix) {
		case "temperature":
			this.updateTemperature((Float) newValue);
			break;
		case "temperatureSetpointFloatStatus":
			temperatureSetpointStatus = (Float) newValue;
			break;
		case "temperatureSetpointFloatHeatingStatus":
			temperatureSetpointHeatingStatus = (Float) newValue;
			break;
		case "temperatureSetpointFloatCoolingStatus":
			temperatureSetpointCoolingStatus = (Float) newValue;
			break;
		case "temperatureSetpointCoolingComfortStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.COMFORT,
					HeatingCoolingModeEnum.COOLING, (Float) newValue);
			break;
		case "temperatureSetpointCoolingStandbyStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.STANDBY,
					HeatingCoolingModeEnum.COOLING, (Float) newValue);
			break;
		case "temperatureSetpointCoolingEconomyStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.ECONOMY,
					HeatingCoolingModeEnum.COOLING, (Float) newValue);
			break;
		case "temperatureSetpointCoolingProtectionStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.PROTECTION,
					HeatingCoolingModeEnum.COOLING, (Float) newValue);
			break;
		case "temperatureSetpointHeatingComfortStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.COMFORT,
					HeatingCoolingModeEnum.HEATING, (Float) newValue);
			break;
		case "temperatureSetpointHeatingStandbyStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.STANDBY,
					HeatingCoolingModeEnum.HEATING, (Float) newValue);
			break;
		case "temperatureSetpointHeatingEconomyStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.ECONOMY,
					HeatingCoolingModeEnum.HEATING, (Float) newValue);
			break;
		case "temperatureSetpointHeatingProtectionStatus":
			this.updateTemperatureSetpoint(OperatingModeEnum.PROTECTION,
					HeatingCoolingModeEnum.HEATING, (Float) newValue);
			break;
		default:
			this.logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue,
					oldValue);
		}
	}

	/**
	 * Turns a raw setpoint status into degrees. It returns null, letting recalcTemperatureSetpoint
	 * try the next source, when the write mode is null or DONT_USE, or when the ATC conversion
	 * cannot be done yet.
	 */
	private Float getAbsoluteTemperatureSetpoint(final Float value) {
		if (howToSetTemperatureSetpoint == null) {
			this.logWarn("Trying to handle an updated temperature setpoint " +
					"when howToSetTemperatureSetpoint property is NULL. " +
					"Please set howToSetTemperatureSetpoint property.");

			return null;
		}

		Float absoluteTemperatureSetpoint = null;

		switch (howToSetTemperatureSetpoint) {
		case DIRECTLY:
			// no break
		case BY_05_DEGREES_STEPS:
			// In these two modes the float status already holds an absolute temperature.
			absoluteTemperatureSetpoint = value;

			break;
		case ATC_2_BYTES:
			// no break
		case ATC_8_BYTES:
			absoluteTemperatureSetpoint =
					this.getAbsoluteTemperatureSetpointInATCMode(value);
			break;
		case DONT_USE:
			break;
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					howToSetTemperatureSetpoint);
		}

		return absoluteTemperatureSetpoint;
	}

	/**
	 * Adds the reported shift to the default of the current operating and heating/cooling mode:
	 * default 21.0 with status 1.5 gives 22.5. Unlike the write path it never throws. An unknown
	 * operating mode, heating/cooling mode, default or value yields null, with a warning logged
	 * for the first two.
	 */
	private Float getAbsoluteTemperatureSetpointInATCMode(final Float value) {
		Float absoluteTemperature = null;

		if (operatingMode == null) {
			this.logWarn("Trying to handle an updated temperature setpoint when " +
					"operatingMode property is NULL in [{}] mode. " +
					"Please check that operatingMode status address is properly set.",
					howToSetTemperatureSetpoint);
		} else {
			final HeatingCoolingModeEnum hcMode = inferHeatingCoolingModeNoException();
			if (hcMode == null) {
				this.logWarn("Trying to handle an updated temperature setpoint when " +
						"heatingCoolingMode property is NULL in [{}] mode " +
						"(installation type = [{}]). " +
						"Please check that installationType and heatingCoolingMode" +
						" status address are properly set.", howToSetTemperatureSetpoint,
						installationType);
			} else {
				final Float defaultTemperatureSetpointForMode =
						getDefaultTemperatureSetpoint(
								operatingMode,
								hcMode);

				if (defaultTemperatureSetpointForMode != null &&
						value != null) {
					absoluteTemperature = defaultTemperatureSetpointForMode + value;
				}
			}
		}

		return absoluteTemperature;
	}

	/**
	 * Fires even when the new value is null, so a setpoint that cannot be resolved clears the
	 * published one.
	 */
	private void updateTemperatureSetpoint(final Float newTemperature) {
		final Float old = temperatureSetpoint;
		temperatureSetpoint = newTemperature;

		this.fireUpdatedValue("temperatureSetpoint", temperatureSetpoint,
				old);
	}

	/** Updates {@link #defaultTemperatureSetpointsHeating} or
	 * {@link #defaultTemperatureSetpointsCooling} array with new value at
	 * correct index in array. */
	private void updateTemperatureSetpoint(final OperatingModeEnum operatingMode,
			final HeatingCoolingModeEnum heatingCoolingMode,
			final Float temperatureSetpoint) {
		// Creates both arrays lazily, then writes one slot of the array for the given
		// heating/cooling mode in place. oldArray is taken through clone before the write, while
		// newArray is the live field that gets written. A recalculation follows because the
		// changed default may be the one an ATC status is relative to.
		this.initTemperatureSetpointsIfNull();
		String propertyName;
		Float[] oldArray;
		Float[] newArray;

		switch (heatingCoolingMode) {
		case HEATING:
			propertyName = "defaultTemperatureSetpointsHeating";
			oldArray = clone(defaultTemperatureSetpointsHeating);
			newArray = defaultTemperatureSetpointsHeating;
			break;
		case COOLING:
			propertyName = "defaultTemperatureSetpointsCooling";
			oldArray = clone(defaultTemperatureSetpointsCooling);
			newArray = defaultTemperatureSetpointsCooling;
			break;
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					heatingCoolingMode);
		}

		final int operatingModeIndex = getOperatingModeIndex(operatingMode);
		newArray[operatingModeIndex] = temperatureSetpoint;

		this.fireUpdatedValue(propertyName, newArray,
				oldArray);

		recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}

	/**
	 * Measured probe temperature. It is stored and fired and plays no part in the setpoint
	 * calculation.
	 */
	private void updateTemperature(final Float newValue) {
		final Float old = temperature;
		temperature = newValue;

		this.fireUpdatedValue("temperature", temperature,
				old);
	}

	/**
	 * Recalculates at once, because both the float status and the default that apply depend on
	 * this mode.
	 */
	private void updateHeatingCoolingMode(
			final HeatingCoolingModeEnum heatingOrCooling) {
		final HeatingCoolingModeEnum old = heatingCoolingMode;
		heatingCoolingMode = heatingOrCooling;
		this.fireUpdatedValue("heatingCoolingMode", heatingCoolingMode,
				old);
		this.recalcTemperatureSetpointAndIsSupportedAndMinMaxConfiguration();
	}

	@Override
	protected void recalcTemperatureSetpoint() {
		Float absoluteTemperature = null;
		final HeatingCoolingModeEnum hcMode = inferHeatingCoolingModeNoException();

		if (this.hasTemperatureSetpointFloatDoubleStatusDatapoint()) {
			if (hcMode == HeatingCoolingModeEnum.HEATING &&
					isHeatingAvailable()) {
				absoluteTemperature =
						getAbsoluteTemperatureSetpoint(temperatureSetpointHeatingStatus);
			} else if (hcMode == HeatingCoolingModeEnum.COOLING &&
					isCoolingAvailable()) {
				absoluteTemperature =
						getAbsoluteTemperatureSetpoint(temperatureSetpointCoolingStatus);
			}
		}

		if (absoluteTemperature == null &&
				this.hasTemperatureSetpointFloatSingleStatusDatapoint()) {
			absoluteTemperature = getAbsoluteTemperatureSetpoint(temperatureSetpointStatus);
		}

		if (absoluteTemperature == null && temperatureSetpointByteStatus != null) {
			absoluteTemperature =
					baseTemperatureSetpoint +
							((float) temperatureSetpointByteStatus / 2);
		}

		if (absoluteTemperature == null) {
			this.logDebug("Impossible to update temperature setpoint " +
					"[hcMode={}, tsHeatingOrCooling={}, tsHeating={}, tsCooling={}, " +
					"tsByte={}]. Maybe current status is not fully known at the moment. " +
					"If not, please check device configuration.",
					hcMode,
					temperatureSetpointStatus, temperatureSetpointHeatingStatus,
					temperatureSetpointCoolingStatus, temperatureSetpointByteStatus);
		}

		updateTemperatureSetpoint(absoluteTemperature);
	}

	/**
	 * synchronized so that two callers cannot both see null and replace an array the other one has
	 * just created.
	 */
	private synchronized void initTemperatureSetpointsIfNull() {
		// one slot each for comfort, standby, economy and protection
		if (defaultTemperatureSetpointsHeating == null) {
			defaultTemperatureSetpointsHeating = new Float[4];
		}

		if (defaultTemperatureSetpointsCooling == null) {
			defaultTemperatureSetpointsCooling = new Float[4];
		}
	}

	/**
	 * Maps an operating mode and heating/cooling pair to one of eight per-mode command prefixes
	 * used for ATC 2-byte writes. They mirror the per-mode Status prefixes read in
	 * handleFloatSensorValueUpdated.
	 */
	private String getPrefixFor(final OperatingModeEnum operatingMode,
			final HeatingCoolingModeEnum heatingOrCooling) {
		switch (heatingOrCooling) {
		case HEATING:
			return getHeatingPrefixFor(operatingMode);
		case COOLING:
			return getCoolingPrefixFor(operatingMode);
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					heatingOrCooling);
		}
	}

	private String getHeatingPrefixFor(final OperatingModeEnum operatingMode) {
		switch (operatingMode) {
		case COMFORT:
			return "temperatureSetpointHeatingComfortCommand";
		case STANDBY:
			return "temperatureSetpointHeatingStandbyCommand";
		case ECONOMY:
			return "temperatureSetpointHeatingEconomyCommand";
		case PROTECTION:
			return "temperatureSetpointHeatingProtectionCommand";
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					operatingMode);
		}
	}

	private String getCoolingPrefixFor(final OperatingModeEnum operatingMode) {
		switch (operatingMode) {
		case COMFORT:
			return "temperatureSetpointCoolingComfortCommand";
		case STANDBY:
			return "temperatureSetpointCoolingStandbyCommand";
		case ECONOMY:
			return "temperatureSetpointCoolingEconomyCommand";
		case PROTECTION:
			return "temperatureSetpointCoolingProtectionCommand";
		default:
			throw new IllegalArgumentException("Unknown enum value : " +
					operatingMode);
		}
	}

	/**
	 * Checks a shift, not an absolute temperature, against temperatureAdjustingDelta. A missing
	 * delta is a configuration error (IllegalStateException), while an out-of-range value is an
	 * argument error (IllegalArgumentException).
	 */
	private void checkInRangeOrThrowException(final float value) {
		if (temperatureAdjustingDelta == null) {
			throw new IllegalStateException("Temperature setpoint adjusting " +
					"delta must be configured. Please set temperature setpoint " +
					"delta before calling this method.");
		}

		if (!temperatureAdjustingDelta.accepts(value)) {
			throw new IllegalArgumentException("Value to set to device is out " +
					"of range. Value should be in range [" +
					temperatureAdjustingDelta.min() + ":" +
					temperatureAdjustingDelta.max() + "]. Value is : " + value);
		}
	}

	/**
	 * Guard for ATC writes, where the shift depends on the default of the current mode.
	 */
	private void checkOperatingModeIsKnown() {
		if (operatingMode == null) {
			throw new IllegalStateException("OperatingMode is not known. " +
					"Impossible to call this method until operating mode " +
					"is known. Please check that operating mode status address is set.");
		}
	}

	private void checkHowToSetTemperatureSetpointIsInATCMode() {
		if (howToSetTemperatureSetpoint != HowToSetTemperatureSetpointEnum.ATC_2_BYTES &&
				howToSetTemperatureSetpoint != HowToSetTemperatureSetpointEnum.ATC_8_BYTES) {
			throw new IllegalStateException("Impossible to set default " +
					"temperature setpoint with mode when mode is not " +
					HowToSetTemperatureSetpointEnum.ATC_2_BYTES + " or " +
					HowToSetTemperatureSetpointEnum.ATC_8_BYTES +
					". Please check device configuration " +
					"and switch to either " +
					HowToSetTemperatureSetpointEnum.ATC_2_BYTES + " or " +
					HowToSetTemperatureSetpointEnum.ATC_8_BYTES + " mode. " +
					"Mode = " + howToSetTemperatureSetpoint);
		}
	}

	/**
	 * Runs before the write mode is inspected, so an unsupported state is reported first.
	 */
	private void checkTemperatureSetpointIsSupported() {
		if (!getIsTemperatureSetpointSupported()) {
			throw new IllegalStateException("Impossible to set " +
					"temperature setpoint in current state. Please " +
					"check that device is correctly configured " +
					"and that device statuses are correct (ie. not null).");
		}
	}

	private void checkHowToSetTemperatureSetpointIsKnown() {
		if (howToSetTemperatureSetpoint == null) {
			throw new IllegalStateException("HowToSetTemperatureSetpoint " +
					"property is not known. Impossible to call this method " +
					"until howToSetTemperatureSetpoint property is known. " +
					"Please set howToSetTemperatureSetpoint property before " +
					"calling this method.");
		}
	}

	/**
	 * ATC 2-byte path: the absolute default goes as one float to the prefix for that mode and
	 * heating/cooling pair.
	 */
	private void sendFloatCommand(final OperatingModeEnum operatingMode,
			final HeatingCoolingModeEnum heatingOrCooling, final float temperature) {
		final String prefix = getPrefixFor(operatingMode, heatingOrCooling);

		this.withDeviceClassObject(FloatCommand.class, prefix,
				dco -> dco.setValue(temperature));
	}

	/**
	 * An ATC 8-byte frame holds all four defaults, so the three untouched ones are taken from the
	 * local values and only the target slot is replaced. If any default is still unknown, it
	 * throws instead of sending a partial frame.
	 */
	private void send8BytesTemperatureSetpointUpdate(final OperatingModeEnum operatingMode,
			final HeatingCoolingModeEnum heatingOrCooling,
			final float temperatureSetpoint) {
		final Float defaultTemperatureSetpointComfort =
				getDefaultTemperatureSetpoint(OperatingModeEnum.COMFORT,
						heatingOrCooling);
		final Float defaultTemperatureSetpointStandby =
				getDefaultTemperatureSetpoint(OperatingModeEnum.STANDBY,
						heatingOrCooling);
		final Float defaultTemperatureSetpointEconomy =
				getDefaultTemperatureSetpoint(OperatingModeEnum.ECONOMY,
						heatingOrCooling);
		final Float defaultTemperatureSetpointProtection =
				getDefaultTemperatureSetpoint(OperatingModeEnum.PROTECTION,
						heatingOrCooling);

		// we need all values, otherwise we can't send ATC 8 bytes frame
		if (defaultTemperatureSetpointComfort != null &&
				defaultTemperatureSetpointStandby != null &&
				defaultTemperatureSetpointEconomy != null &&
				defaultTemperatureSetpointProtection != null) {
			final Float[] frameAsFloats = getDefaultTemperatureSetpointArray(
					heatingOrCooling);
			// Copied into a new primitive array so the target slot can be replaced without writing
			// into the array returned by getDefaultTemperatureSetpointArray. The lambda then
			// captures this local.
			final float[] temperatureSetpoints = new float[] { frameAsFloats[0],
																	frameAsFloats[1], frameAsFloats[2],
																	frameAsFloats[3] };

			final int operatingModeIndex = getOperatingModeIndex(operatingMode);
			temperatureSetpoints[operatingModeIndex] = temperatureSetpoint;

			switch (heatingOrCooling) {
			case HEATING:
				this.withDeviceClassObject(RoomTemperatureSetpointCommand.class,
						"temperatureSetpointHeatingAtc8bytesCommand",
						dco -> dco.setTemperatureSetpoints(temperatureSetpoints));
				break;
			case COOLING:
				this.withDeviceClassObject(RoomTemperatureSetpointCommand.class,
						"temperatureSetpointCoolingAtc8bytesCommand",
						dco -> dco.setTemperatureSetpoints(temperatureSetpoints));
				break;
			default:
				throw new IllegalArgumentException("Unknown enum value : " +
						heatingOrCooling);
			}
		} else {
			throw new IllegalStateException("Impossible to build ATC 8 " +
					"bytes value because some values are still unknown. " +
					"[comfort=" + defaultTemperatureSetpointComfort + ", " +
					"standby=" + defaultTemperatureSetpointStandby + ", " +
					"economy=" + defaultTemperatureSetpointEconomy + ", " +
					"protection=" + defaultTemperatureSetpointProtection + "].");
		}
	}

	/**
	 * A reported mode wins; otherwise a single-purpose installation type decides. With
	 * HEATING_AND_COOLING and no reported mode there is nothing to infer from, so it throws, as it
	 * also does for a null installation type.
	 */
	private HeatingCoolingModeEnum inferHeatingCoolingMode() {
		HeatingCoolingModeEnum mode = heatingCoolingMode;

		if (mode == null) {
			// try to guess
			if (installationType == null) {
				throw new IllegalStateException("Impossible to inferHeatingCoolingMode " +
						"because installationType is not known. Please check " +
						"that installationType is set.");
			}

			switch (installationType) {
			case ONLY_HEATING:
				mode = HeatingCoolingModeEnum.HEATING;
				break;
			case ONLY_COOLING:
				mode = HeatingCoolingModeEnum.COOLING;
				break;
			case HEATING_AND_COOLING:
				throw new IllegalStateException("Impossible to " +
						"inferHeatingCoolingMode because installation type " +
						"is HEATING_AND_COOLING and mode is not known.");
			default:
				throw new IllegalStateException("Unknown enum value : " + installationType);
			}
		}

		return mode;
	}

	/**
	 * Writes true only on the flag of the requested mode; the other three flags are not written
	 * here.
	 */
	private void send4BitsOperationModeCommand(final OperatingModeEnum operatingMode) {
		switch (operatingMode) {
		case COMFORT:
			this.withDeviceClassObject(BooleanCommand.class,
					"hvacModeComfort", dco -> dco.setValue(true));
			break;
		case STANDBY:
			this.withDeviceClassObject(BooleanCommand.class,
					"hvacModeStandby", dco -> dco.setValue(true));
			break;
		case ECONOMY:
			this.withDeviceClassObject(BooleanCommand.class,
					"hvacModeEconomy", dco -> dco.setValue(true));
			break;
		case PROTECTION:
			this.withDeviceClassObject(BooleanCommand.class,
					"hvacModeProtection", dco -> dco.setValue(true));
			break;
		default:
			throw new IllegalStateException("Unknown enum value : " + operatingMode);
		}
	}
}
