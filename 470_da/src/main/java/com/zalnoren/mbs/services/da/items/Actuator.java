package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.units.Quantity;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents an actuator which controls the given value.
 * 
 * @param <Q>
 *            the quantity of the value
 */
@Item
@Name("Actuator")
@Version("1.0.0")
@Description("Represents an actuator that controls the given value.")
@ConsumerType
public interface Actuator<Q extends Quantity<Q>> extends FunctionalItem {

	/**
	 * Represents the value range. It should be the same as the setpoint's
	 * {@link Setpoint#PROPERTY_RANGE property}, if implemented. Either both the
	 * minimum and the maximum values and/or the possible values must be
	 * provided.
	 */
	@Property
	@Description("Represents the value range.")
	String PROPERTY_RANGE = "range";

	/**
	 * Represents the value. It should be the same as the setpoint's
	 * {@link Setpoint#PROPERTY_VALUE property}, if implemented.
	 */
	@Property(access = "RWE")
	@Description("Represents the value.")
	String PROPERTY_VALUE = "value";

	/**
	 * @return the value range
	 * @throws IOException
	 *             if there is an I/O error getting the range
	 */
	Range<Q> getRange() throws IOException;

	/**
	 * @return the current value
	 * @throws IOException
	 *             if there is an I/O error getting the value
	 */
	Q getValue() throws IOException;

	/**
	 * @param value
	 *            the new {@link #getValue() value} to set
	 * @throws IOException
	 *             if there is an I/O error setting the value
	 */
	void setValue(Q value) throws IOException;
}
