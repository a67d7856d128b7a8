package com.zalnoren.mbs.services.da.items.whitegoods;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents an appliance known by different names like white goods, major
 * appliances and domestic appliances.
 */
@Item
@Name("Appliance")
@Version("1.0.1")
@Description("Represents an appliance known by different names like white goods, major appliance and domestic appliance.")
@ConsumerType
public interface Appliance extends FunctionalItem
{
	/**
	 * Represents the appliance state.
	 */
	@Property
	@Description("Represents the appliance state.")
	String PROPERTY_STATE = "state";

	/**
	 * Represents the appliance phase.
	 */
	@Property
	@Description("Represents the appliance phase.")
	String PROPERTY_PHASE = "phase";

	/**
	 * Represents the disabled operations.
	 */
	@Property
	@Description("Represents the disabled operations.")
	String PROPERTY_DISABLED_OPERATIONS = "disabledOperations";

	/**
	 * The "on" operation identifier.
	 */
	String OPERATION_ON = "on";

	/**
	 * The "off" operation identifier.
	 */
	String OPERATION_OFF = "off";

	/**
	 * The "start" operation identifier.
	 */
	String OPERATION_START = "start";

	/**
	 * The "stop" operation identifier.
	 */
	String OPERATION_STOP = "stop";

	/**
	 * The "pause" operation identifier.
	 */
	String OPERATION_PAUSE = "pause";

	/**
	 * Gets the appliance state.
	 * 
	 * @return A value of type {@link ApplianceState}.
	 * @throws IOException
	 */
	ApplianceState getState() throws IOException;

	/**
	 * Gets the appliance phase.
	 * 
	 * @return The appliance phase.
	 * @throws IOException
	 */
	String getPhase() throws IOException;

	/**
	 * Gets the set of disabled operations. The set may contain one or more of
	 * the OPERATION_XXX identifiers of the Appliance class.
	 * 
	 * @return The disabled operations.
	 * @throws IOException
	 */
	Set<String> getDisabledOperations() throws IOException;

	/**
	 * Turns on the device. After the execution of this operation the appliance
	 * state becomes {@link ApplianceState#IDLE "IDLE"}.
	 * <p>
	 * The operation identifier is {@link #OPERATION_ON
	 * "Appliance.OPERATION_ON"}.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description("Turns on the appliance.")
	void on() throws IOException;

	/**
	 * Turns off the device. After the execution of this operation the appliance
	 * state becomes {@link ApplianceState#OFF "OFF"}.
	 * <p>
	 * The operation identifier is {@link #OPERATION_OFF
	 * "Appliance.OPERATION_OFF"}.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description("Turns off the appliance.")
	void off() throws IOException;

	/**
	 * Starts or resumes the appliance activity. If the current state is
	 * {@link ApplianceState#READY "READY"}, "start" operation performs an
	 * <code>StartOnly</code> command, which will let the device to flow through
	 * internal states and finally to be in {@link ApplianceState#STARTED "
	 * STARTED"} state. If the current state is {@link ApplianceState#PAUSED
	 * "PAUSED"}, "start" operation performs a <code>Resume</code> command,
	 * which will cause the device to continue the execution of the current
	 * program.
	 * <p>
	 * The operation identifier is {@link #OPERATION_START
	 * "Appliance.OPERATION_START"}.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description("Starts or resumes the appliance activity.")
	void start() throws IOException;

	/**
	 * Stops the appliance activity. After the operation is processed, the
	 * appliance becomes {@link ApplianceState#STOPPING "STOPPING"}; after the
	 * execution of the running program is finished, the state becomes
	 * {@link ApplianceState#IDLE "IDLE"}.
	 * <p>
	 * The operation identifier is {@link #OPERATION_STOP
	 * "Appliance.OPERATION_STOP"}.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description("Stops the appliance activity.")
	void stop() throws IOException;

	/**
	 * Pauses the appliance activity. After the operation is processed, the
	 * appliance becomes {@link ApplianceState#PAUSED "PAUSED"}.
	 * <p>
	 * The operation identifier is {@link #OPERATION_PAUSE
	 * "Appliance.OPERATION_PAUSE"}.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description("Pauses the appliance activity.")
	void pause() throws IOException;
}
