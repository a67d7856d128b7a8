package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The Water Meter functional.
 *
 */
@Item
@Name("Water Meter")
@Version("1.0.1")
@Description("Device used to display home water comsumption and flow.")
public interface WaterMeter extends EnergyMeter {

	/**
	 * The maximum water leak duration represented as a string.
	 */
	String MAX_WATER_LEAK_DURATION = "86400";

	/**
	 * The minimum water leak duration represented as a string.
	 */
	String MIN_WATER_LEAK_DURATION = "0";

	/**
	 * The timeForWaterLeak property.
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "SECOND") })
	@Description("Time for water leak (in seconds)")
	@Numeric(min = MIN_WATER_LEAK_DURATION, max = MAX_WATER_LEAK_DURATION)
	public static final String PROPERTY_TIME_FOR_WATER_LEAK = "timeForWaterLeak";

	/**
	 * The IsWaterLeaking property
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Is water leaking status")
	public static final String PROPERTY_IS_WATER_LEAKING = "isWaterLeaking";

	/**
	 * Gets the timeForWaterLeak property.
	 *
	 * @return The timeForWaterLeak property value.
	 */
	@Getter(PROPERTY_TIME_FOR_WATER_LEAK)
	public Integer getTimeForWaterLeak();

	/**
	 * Sets the timeForWaterLeak property.
	 *
	 * @param timeForWaterLeak
	 *            The new timeForWaterLeak value.
	 */
	@Setter(PROPERTY_TIME_FOR_WATER_LEAK)
	public void setTimeForWaterLeak(@Numeric(min = MIN_WATER_LEAK_DURATION, max = MAX_WATER_LEAK_DURATION) Integer timeForWaterLeak);

	/**
	 * Gets the Is Water Leaking property.
	 *
	 * @return The Is Water Leaking property value.
	 */
	@Getter(PROPERTY_IS_WATER_LEAKING)
	public Boolean getIsWaterLeaking();

}
