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
 * Wind speed sensor interface with output unit in meters per second.
 */
@Item
@Name("Wind speed sensor")
@Version("1.0.1")
@Description("Wind speed sensor interface with output unit in meters per second.")
public interface WindSpeedSensor extends DecimalSensor {

	/**
	 * The wind speed property name. The wind speed value expresses the wind speed.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "KMH") })
	@Description("The wind speed value, expressed in meters per second")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_WIND_SPEED = "windSpeed";

	/**
	 * Gets the wind speed property value.
	 * 
	 * @return The wind speed expressed in m/s.
	 */
	@Getter(PROPERTY_WIND_SPEED)
	public Float getWindSpeed();
}
