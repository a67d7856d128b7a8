/*
 * Extends the decimal sensor contract with one read-only humidity property, a percentage declared
 * in the range 0.00 to 100.00.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The interface for HumiditySensor devices.
 */
@Item
@Name("Humidity sensor")
@Version("1.0.1")
@Description("Humidity sensor interface with output unit in percentage.")
public interface HumiditySensor extends DecimalSensor {
	/** Defines the property humidity */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The humidity value, expressed in percentage")
	@Numeric(min = "0.00", max = "100.00", step = "0.01")
	public static final String PROPERTY_HUMIDITY = "humidity";

	/**
	 * Values move in steps of 0.01, so the declared range allows 10,001 distinct readings from
	 * 0.00 to 100.00; the boxed Float return type permits null.
	 */
	@Getter(PROPERTY_HUMIDITY)
	public Float getHumidity();
}
