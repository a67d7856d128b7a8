package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.units.Quantity;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * An actuator that moves its value to a target gradually, over a given time (a transition), and
 * that can be stopped on the way.
 *
 * @param <Q> the quantity of the value
 */
@Item
@Name("Transition Actuator")
@Version("1.0.0")
@Description("Represents an actuator that moves its value to a target over a given time.")
@ConsumerType
public interface TransitionActuator<Q extends Quantity<Q>> extends Actuator<Q> {

	/** Whether a transition is running. */
	@Property(access = "RE")
	@Description("Tells whether a transition is running.")
	String PROPERTY_STARTED = "started";

	/**
	 * @return true while a transition is running
	 * @throws IOException if the state cannot be read
	 */
	boolean isStarted() throws IOException;

	/**
	 * Starts a transition to the value.
	 *
	 * @param value the target value
	 * @param duration the transition time in milliseconds
	 * @throws IOException if the transition cannot be started
	 */
	@Operation
	@Description("Moves the value to the target over the given time in milliseconds.")
	void start(Q value, long duration) throws IOException;

	/**
	 * Stops the running transition where it is.
	 *
	 * @throws IOException if the transition cannot be stopped
	 */
	@Operation
	@Description("Stops the running transition.")
	void stop() throws IOException;
}
