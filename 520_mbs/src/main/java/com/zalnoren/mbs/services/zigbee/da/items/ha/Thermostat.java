package com.zalnoren.mbs.services.zigbee.da.items.ha;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

/**
 * A ZigBee thermostat: its system and control modes, what it is running now and the modes it
 * supports.
 */
@Item
@Name("Thermostat")
@Version("1.0.0")
@Description("The modes and running state of a ZigBee thermostat.")
public interface Thermostat extends FunctionalItem {

	/** The system mode property name. */
	@Property(access = "RWE")
	@Description("Represents the system mode.")
	String PROPERTY_SYSTEM_MODE = "systemMode";

	/** The control sequence of operation property name. */
	@Property(access = "RWE")
	@Description("Represents the control mode.")
	String PROPERTY_CONTROL_MODE = "controlMode";

	/** The running state property name. */
	@Property(access = "RE")
	@Description("Represents what the thermostat is running now.")
	String PROPERTY_RUNNING_STATE = "runningState";

	/** The running mode property name. */
	@Property(access = "RE")
	@Description("Represents the running mode.")
	String PROPERTY_RUNNING_MODE = "runningMode";

	/** The supported control modes property name. */
	@Property(access = "R")
	@Description("Represents the supported control modes.")
	String PROPERTY_SUPPORTED_CONTROL_MODES = "supportedControlModes";

	/** The supported system modes property name. */
	@Property(access = "R")
	@Description("Represents the supported system modes.")
	String PROPERTY_SUPPORTED_SYSTEM_MODES = "supportedSystemModes";

	/** The system modes. */
	enum SystemMode {
		/**
		 * A given thermostat may accept only some of these; getSupportedSystemModes gives that set
		 * when it is configured, and null otherwise.
		 */
		OFF,
		AUTO,
		COOL,
		HEAT,
		EMERGENCY_HEATING,
		PRECOOLING,
		FAN_ONLY,
		DRY,
		SLEEP
	}

	/** The control sequences of operation. */
	enum ControlMode {
		/**
		 * As with system modes, only a subset may apply to a device; getSupportedControlModes
		 * gives it, or null when not configured.
		 */
		COOLING_ONLY,
		COOLING_WITH_REHEAT,
		HEATING_ONLY,
		HEATING_WITH_REHEAT,
		COOLING_AND_HEATING_4_PIPES,
		COOLING_AND_HEATING_4_PIPES_WITH_REHEAT
	}

	/** The running modes. */
	enum RunningMode {
		/**
		 * RunningMode has only three values, fewer than SystemMode, so a system mode such as
		 * FAN_ONLY or DRY has no direct counterpart here.
		 */
		OFF,
		COOL,
		HEAT
	}

	/** What the thermostat runs now, one flag each. */
	enum RunningStateBit {
		/**
		 * These are flags, not exclusive states: getRunningState returns a set, so several can be
		 * on at once, for example HEAT together with FAN.
		 */
		HEAT,
		COOL,
		FAN,
		HEAT_STAGE_2,
		COOL_STAGE_2,
		FAN_STAGE_2,
		FAN_STAGE_3
	}

	/**
	 * @return the system mode
	 * @throws IOException if the mode cannot be read
	 */
	SystemMode getSystemMode() throws IOException;

	/**
	 * @param mode the new system mode
	 * @throws IOException if the mode cannot be set
	 */
	void setSystemMode(SystemMode mode) throws IOException;

	/**
	 * @return the control mode
	 * @throws IOException if the mode cannot be read
	 */
	ControlMode getControlMode() throws IOException;

	/**
	 * @param controlMode the new control mode
	 * @throws IOException if the mode cannot be set
	 */
	void setControlMode(ControlMode controlMode) throws IOException;

	/**
	 * @return what the thermostat runs now, or null when the thermostat does not tell
	 * @throws IOException if the state cannot be read
	 */
	Set<RunningStateBit> getRunningState() throws IOException;

	/**
	 * @return the running mode, or null when the thermostat does not tell
	 * @throws IOException if the mode cannot be read
	 */
	RunningMode getRunningMode() throws IOException;

	/** @return the supported system modes, or null when not configured */
	Set<SystemMode> getSupportedSystemModes();

	/** @return the supported control modes, or null when not configured */
	Set<ControlMode> getSupportedControlModes();
}
