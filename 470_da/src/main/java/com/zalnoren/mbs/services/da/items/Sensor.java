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
 * Represents a sensor which measures a physical property.
 * 
 * @param <Q>
 *            the quantity of the measured value
 */
@Item
@Name("Sensor")
@Version("1.0.0")
@Description("Represents a sensor that measures a physical property.")
@ConsumerType
public interface Sensor<Q extends Quantity<Q>> extends FunctionalItem {

	/** Represents the value range. */
	@Property
	@Description("Represents the value range.")
	String PROPERTY_RANGE = "range";

	/** Represents the measured value. */
	@Property
	@Description("Represents the measured value.")
	String PROPERTY_VALUE = "value";

	/**
	 * @return the value range
	 * @throws IOException
	 *             if there is an I/O error getting the range
	 */
	Range<Q> getRange() throws IOException;

	/**
	 * @return the current measurement
	 * @throws IOException
	 *             if there is an I/O error getting the measurement
	 */
	Q getValue() throws IOException;

}
