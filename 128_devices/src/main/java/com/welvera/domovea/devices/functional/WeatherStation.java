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
 * The WeatherStation functional interface.
 * 
 */
@Item
@Name("Weather station")
@Version("1.1.0")
@Description("Weather station implementation.")
public interface WeatherStation extends CommonDeviceFunctional {

	/**
	 * The luminosity property name. This property gets the current luminosity value.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "LUX") })
	@Description("The luminosity value in lux")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_LUMINOSITY = "luminosity";

	/**
	 * The is raining property name. This property gets the isRaining value.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The is raining value")
	public static final String PROPERTY_IS_RAINING = "isRaining";

	/**
	 * The outside temperature property name. This property gets the current outside temperature expresses in Celsius
	 * degrees.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "CELSIUS") })
	@Description("The outside temperature value in °C")
	@Numeric(min = "-273.15", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_OUTSIDE_TEMPERATURE = "outsideTemperature";

	/**
	 * The inside temperature property name. This property give access to the inside temperature.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "CELSIUS") })
	@Description("The inside temperature value in °C")
	@Numeric(min = "-273.15", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_INSIDE_TEMPERATURE = "insideTemperature";

	/**
	 * The outside humidity property name. This property value gives the current humidity expressed on a percentage normalized
	 * scale.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The outside humidity value in percentage [0-100]")
	@Numeric(min = "0.00", max = "100.00", step = "0.01")
	public static final String PROPERTY_OUTSIDE_HUMIDITY = "outsideHumidity";

	/**
	 * The inside humidity property name. This property value gives the current humidity expressed on a percentage normalized
	 * scale.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The inside humidity value in percentage [0-100]")
	@Numeric(min = "0.00", max = "100.00", step = "0.01")
	public static final String PROPERTY_INSIDE_HUMIDITY = "insideHumidity";

	/**
	 * The wind speed property name. The wind speed value expresses the wind speed.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "KMH") })
	@Description("The wind speed value in m/s")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_WIND_SPEED = "windSpeed";

	/**
	 * The is wind speed alarm raised property name. This property gives the current state of the wind speed alarm.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The is wind speed alarm raised value")
	public static final String PROPERTY_IS_WIND_SPEED_ALARM_RAISED = "isWindSpeedAlarmRaised";

	/**
	 * The is temperature alarm raised property name. This property gives the current state of the temperature build-in
	 * alarm.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The is temperature alarm raised value")
	public static final String PROPERTY_IS_TEMPERATURE_ALARM_RAISED = "isTemperatureAlarmRaised";

	/**
	 * The is Day property name. This property value gives the day or night state.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("The is day value")
	public static final String PROPERTY_IS_DAY = "isDay";

	/**
	 * The atmospheric pressure property name. The atmospheric pressure property expresses the atmospheric pressure. The
	 * property value can be expressed in hPa or mbar.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "HPA") })
	@Description("The atmospheric pressure value in hPa / mbar")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_ATMOSPHERIC_PRESSURE = "atmosphericPressure";

	/**
	 * The noise level property name. The noise level property expresses the noise level. The property value can be expressed
	 * in dB.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "DB") })
	@Description("The noise level value in dB")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_NOISE_LEVEL = "noiseLevel";

	/**
	 * The CO2 level property name. The CO2 level property expresses the CO2 level. The property value can be expressed in
	 * ppm.
	 */
	@Property
	@Attributes({ @Attribute(name = "device-domain", value = "true"),
			@Attribute(name = "property-unit", value = "PPM") })
	@Description("The CO2 level value in ppm")
	@Numeric(min = "0.00", max = "3.4028235E38", step = "0.01")
	public static final String PROPERTY_CO2_LEVEL = "co2Level";

	/**
	 * Gets the luminosity property.
	 * 
	 * @return The value of the current luminosity, expressed in lux.
	 */
	@Getter(PROPERTY_LUMINOSITY)
	public Float getLuminosity();

	/**
	 * Gets the isRaining property.
	 * 
	 * @return The value of is raining property.
	 */
	@Getter(PROPERTY_IS_RAINING)
	public Boolean getIsRaining();

	/**
	 * Gets the outside temperature property.
	 * 
	 * @return The value of the outside temperature, expressed in Celsius degrees.
	 */
	@Getter(PROPERTY_OUTSIDE_TEMPERATURE)
	public Float getOutsideTemperature();

	/**
	 * Gets the inside temperature property.
	 * 
	 * @return The value of the inside temperature, expressed in Celsius degrees.
	 */
	@Getter(PROPERTY_INSIDE_TEMPERATURE)
	public Float getInsideTemperature();

	/**
	 * Gets the outside humidity property.
	 * 
	 * @return The outside humidity property value.
	 */
	@Getter(PROPERTY_OUTSIDE_HUMIDITY)
	public Float getOutsideHumidity();

	/**
	 * Gets the inside humidity property.
	 * 
	 * @return The inside humidity property value.
	 */
	@Getter(PROPERTY_INSIDE_HUMIDITY)
	public Float getInsideHumidity();

	/**
	 * Gets the wind speed property value.
	 * 
	 * @return The wind speed expressed in km/h.
	 */
	@Getter(PROPERTY_WIND_SPEED)
	public Float getWindSpeed();

	/**
	 * Gets the is wind speed alarm raised property.
	 * 
	 * @return The is wind speed alarm raised property value.
	 */
	@Getter(PROPERTY_IS_WIND_SPEED_ALARM_RAISED)
	public Boolean getIsWindSpeedAlarmRaised();

	/**
	 * Gets the is temperature alarm raised property.
	 * 
	 * @return The is temperature alarm raised property value.
	 */
	@Getter(PROPERTY_IS_TEMPERATURE_ALARM_RAISED)
	public Boolean getIsTemperatureAlarmRaised();

	/**
	 * Gets the is day property.
	 * 
	 * @return The day state: <code>true</code> for day, <code>false</code> for night.
	 */
	@Getter(PROPERTY_IS_DAY)
	public Boolean getIsDay();

	/**
	 * Gets the atmospheric pressure property value.
	 * 
	 * @return The atmospheric pressure value expressed in hPa or mbar.
	 */
	@Getter(PROPERTY_ATMOSPHERIC_PRESSURE)
	public Float getAtmosphericPressure();

	/**
	 * Gets the noise level property value.
	 * 
	 * @return The noise level value expressed in dB.
	 */
	@Getter(PROPERTY_NOISE_LEVEL)
	public Float getNoiseLevel();

	/**
	 * Gets the CO2 level property value.
	 * 
	 * @return The CO2 level value expressed in ppm.
	 */
	@Getter(PROPERTY_CO2_LEVEL)
	public Float getCo2Level();
}
