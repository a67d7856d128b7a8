package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Luminosity sensor interface with output unit in lux.
 */
@Item
@Name("Luminosity sensor")
@Version("1.0.1")
@Description("Luminosity sensor interface with output unit in lux.")
public interface LuminositySensor extends DecimalSensor {

	/**
	 * The luminosity value, expressed in lux
	 */
	@Property
	@Attributes(
			{
					// The unit attribute tags the value as lux. The @Numeric range below allows
					// 0.00 to 100000.00 in 0.01 steps, so getLuminosity returns a Float rather
					// than an integer count.
					@Attribute(name="device-domain", value = "true"),
					@Attribute(name = "property-unit", value = "LUX")
			}
	)
	@Description(value = "The luminosity value, expressed in lux")
	@Numeric(min = "0.00", max = "100000.00", step = "0.01")
	String PROPERTY_LUMINOSITY = "luminosity";
	
	
	/**
	 * Gets the luminosity expressed in lux.
	 * @return The luminosity value expressed in lux.
	 */
	@Getter(PROPERTY_LUMINOSITY)
	Float getLuminosity();
}
