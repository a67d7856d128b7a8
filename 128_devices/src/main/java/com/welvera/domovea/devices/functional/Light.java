package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.ColorModeEnum;
import com.welvera.domovea.devices.objects.LightPreset;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;

/**
 * Light interface.
 */
@Item
@Name("Light")
@Version("1.2.0")
@Description("Light interface.")
public interface Light extends Switchable {

	// Properties
	/**
	 * Light intensity property.
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "The light intensity [0-100].")
	@Numeric(min = "0", max = "100")
	String PROPERTY_INTENSITY = "intensity"; // [0-100]

	/**
	 * True value represents that the device supports intensity feature, false otherwise.
	 */
	@Property
	@Description(value = "True value represents that the device supports intensity feature, false otherwise.")
	String PROPERTY_IS_INTENSITY = "isIntensity";
	
	/**
	 * A value of true represents that the light is dimmable, false otherwise.
	 */
	@Property(access = "RWE")
	@Attributes(
		{
			// These three attributes mark the flag as device configuration that changes how the
			// device is set up and is checked for read-only before a write. Unlike the domain
			// properties above, which only report state, this flag is read and written through
			// getIsDimmable and setIsDimmable, and @Property(access = "RWE") exposes it for
			// writing.
			@Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true")
		})
	@Description(value = "Is light dimmable ?")
	String PROPERTY_IS_DIMMABLE = "isDimmable";

	/**
	 * True value represents that the device can set color, false otherwise.
	 */
	@Property(access = "RWE")
	@Attributes(
		{
			// Same configuration triple as isDimmable. The flag is written with setIsColor, and
			// per its description the colorMode property is only available when this flag is true,
			// so turning it off leaves color mode with no meaning for this light.
			@Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true")
		})
	@Description(value = "True value represents that the device can set color, false otherwise.")
	String PROPERTY_IS_COLOR = "isColor";
	
	/**
	 * True value represents that the device can set white intensity (KNX only), false otherwise.
	 */
	@Property(access = "RWE")
	@Attributes(
		{
			// Configuration triple as for the other capability flags. Per its description, this
			// flag only applies to KNX lights; it is set with setIsWhite and is separate from
			// isWhiteTemperature, which covers color temperature rather than white intensity.
			@Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true")
		})
	@Description(value = "True value represents that the device can set white intensity (KNX only), false otherwise.")
	String PROPERTY_IS_WHITE = "isWhite";
	
	/**
	 * True value represents that this light can set its white temperature, false otherwise.
	 */
	@Property(access = "RWE")
	@Attributes(
		{
			// Configuration triple again. This flag governs whether whiteTemperature and
			// whiteTemperaturePercentage apply at all; the Kelvin bounds are in
			// whiteTemperatureMin and whiteTemperatureMax, each limited to 1000 to 10000.
			@Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true")
		})
	@Description(value = "True value represents that this light can set its white temperature, false otherwise.")
	String PROPERTY_IS_WHITE_TEMPERATURE = "isWhiteTemperature";
	
	/**
	 * Represents the color RGB property.
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Represents the color RGB property.")
	String PROPERTY_COLOR = "color";

	/**
	 * RGB values in an array as [red, green, blue].
	 * Each value in range [0-255].
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "RGB values in an array as [red, green, blue]. Each value in range [0-255].")
	String PROPERTY_RGB = "rgb"; // [0-255]

	/**
	 * HSB values in an array as [hue, saturation, brightness].
	 * hue : [0-360], saturation : [0-100], brightness : [0-100].
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "HSB values in an array as [hue, saturation, brightness]. hue [0-360], saturation [0-100], brightness [0-100].")
	String PROPERTY_HSB = "hsb"; // [[0-360],[0-100],[0-100]]

	/**
	 * HSL values in an array as [hue, saturation, lightness].
	 * hue : [0-360], saturation : [0-100], lightness : [0-100].
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "HSL values in an array as [hue, saturation, lightness]. hue [0-360], saturation [0-100], lightness [0-100].")
	String PROPERTY_HSL = "hsl"; // [[0-360],[0-100],[0-100]]

	/**
	 * Represents the white temperature percentage property.
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Represents the white temperature percentage property.")
	@Numeric(min = "0.00", max = "100.00", step = "0.01")
	String PROPERTY_WHITE_TEMPERATURE_PERCENTAGE = "whiteTemperaturePercentage"; // [0-100]

	
	/**
	 * The color mode for this light (only available if light is color).
	 */
	@Property
	@Description(value = "The color mode for this light (only available if light is color).")
	String PROPERTY_COLOR_MODE = "colorMode";

	
	/**
	 * Represents the white temperature property, expressed in Kelvin.
	 */
	@Property
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Represents the white temperature property, expressed in Kelvin.")
	@Numeric(min = "1000", max = "10000", step = "1")
	String PROPERTY_WHITE_TEMPERATURE = "whiteTemperature"; // [1000 - 10000]

	/**
	 * Represents the minimum possible white temperature property, expressed in Kelvin.
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description(value = "Represents the minimum possible white temperature property, expressed in Kelvin.")
	@Numeric(min = "1000", max = "10000", step = "1")
	String PROPERTY_WHITE_TEMPERATURE_MIN = "whiteTemperatureMin";
	
	/**
	 * Represents the maximum possible white temperature property, expressed in Kelvin.
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description(value = "Represents the maximum possible white temperature property, expressed in Kelvin.")
	@Numeric(min = "1000", max = "10000", step = "1")
	String PROPERTY_WHITE_TEMPERATURE_MAX = "whiteTemperatureMax";
	
	/**
	 * Represents the presets color RGB property.
	 */
	@Property(access = "RWE")
	@Description(value = "Represents the presets color RGB property.")
	String PROPERTY_PRESETS = "presets";
	
	/**
	 * Represents the light presets property. Can contains either RGB, HSB, whiteTemperature presets.
	 */
	@Property(access = "RWE")
	@Description(value = "Represents the light presets property. Can contains either RGB, HSB, whiteTemperature presets.")
	String PROPERTY_LIGHT_PRESETS = "lightPresets";
	
	/**
	 * Represents on off command type parameter.
	 */
	@Property(access = "RWE")
	@Attributes(
		{
			// Configuration triple as for the capability flags. The property is described only as
			// the on off command type parameter; it is read with getIsOnOffGlobal and written with
			// setIsOnOffGlobal.
			@Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true")
		})
	@Description(value = "Represents on off command type parameter.")
	String PROPERTY_IS_ONOFF_GLOBAL = "isOnOffGlobal";
	
	String PROPERTY_RED_IS_ON = "redIsOn";
	String PROPERTY_GREEN_IS_ON = "greenIsOn";
	String PROPERTY_BLUE_IS_ON = "blueIsOn";
	String PROPERTY_WHITE_IS_ON = "whiteIsOn";
	
	
	
	// Getters
	/**
	 * Gets light intensity [0-100]
	 * @return The light intensity.
	 * */ 
	@Getter(PROPERTY_INTENSITY)
	Integer getIntensity();
	

	// Setters
	/**
	 * Set light intensity [0-100].
	 * Only available if light is dimmable.
	 */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Set light intensity [0-100]. Only available if light is dimmable")
	void setIntensity(@Description(value = "The light intensity range from 0 to 100 inclusive (expressed in percentage).")
	                  @Numeric(min = "0", max = "100") int intensity);
	
	/**
	 * True value represents that the device supports intensity feature, false otherwise.
	 */
	@Getter(PROPERTY_IS_INTENSITY)
	boolean getIsIntensity();
	
	/**
	 * Gets true if light is dimmable, false otherwise.
	 */
	@Getter(PROPERTY_IS_DIMMABLE)
	boolean getIsDimmable();

	
	/**
	 * Sets true if light is dimmable, false otherwise.
	 */
	@Setter(PROPERTY_IS_DIMMABLE)
	void setIsDimmable(@Description("true if light is dimmable, false otherwise.")  boolean isDimmable);


	/**
	 * Gets true if light is Color, false otherwise.
	 */
	@Getter(PROPERTY_IS_COLOR)
	boolean getIsColor();


	/**
	 * Sets true if light is color, false otherwise.
	 */
	@Setter(PROPERTY_IS_COLOR)
	void setIsColor(boolean isColor);

	
	/**
	 * Gets true if light is white capable, false otherwise.
	 */
	@Getter(PROPERTY_IS_WHITE)
	boolean getIsWhite();


	/**
	 * Sets true if light is white intensity capable, false otherwise.
	 */
	@Setter(PROPERTY_IS_WHITE)
	void setIsWhite(boolean isWhite);

	
	/**
	 * Gets true if light can set its white temperature, false otherwise.
	 */
	@Getter(PROPERTY_IS_WHITE_TEMPERATURE)
	boolean getIsWhiteTemperature();


	/**
	 * Sets true if light can set its white temperature, else false.
	 */
	@Setter(PROPERTY_IS_WHITE_TEMPERATURE)
	void setIsWhiteTemperature(boolean isWhiteTemperature);
	
	
	
	/**
	 * Gets light color
	 * @return The RGB color value
	 * */     
	@Getter(PROPERTY_COLOR)
	String getColor();
	                                  
	                                  
	/**
	 * Gets light color
	 * @return RGB values (array)
	 * */     
	@Getter(PROPERTY_RGB)
	int[] getRgb();
	                                  

	/**
	 * Gets light color hsb array
	 * @return HSB values (array)
	 * */     
	@Getter(PROPERTY_HSB)
	int[] getHsb();

	                                  
	/**
	 * Gets light color hsl array
	 * @return HSL values (array)
	 * */     
	@Getter(PROPERTY_HSL)
	int[] getHsl();

	                                  
	/**
	 * Gets light color mode
	 * @return Light color mode
	 * */
	@Getter(PROPERTY_COLOR_MODE)
	ColorModeEnum getColorMode();


	/**
	 * Gets the white temperature percentage
	 * @return The white temperature percentage
	 * */
	@Getter(PROPERTY_WHITE_TEMPERATURE_PERCENTAGE)
	Float getWhiteTemperaturePercentage();
	
	
	/**
	 * Gets the white temperature value in Kelvin
	 * @return The white temperature value
	 * */
	@Getter(PROPERTY_WHITE_TEMPERATURE)
	Integer getWhiteTemperature();


	/**
	 * Gets the minimum white temperature value
	 * @return The minimum white temperature value
	 * */
	@Getter(PROPERTY_WHITE_TEMPERATURE_MIN)
	Integer getWhiteTemperatureMin();

	/**
	 * Sets the minimum white temperature value
	 * @param whiteTemperatureMin The white temperature min
	 */
	@Setter(PROPERTY_WHITE_TEMPERATURE_MIN)
	void setWhiteTemperatureMin(@Numeric(min = "1000", max = "10000", step = "1") Integer whiteTemperatureMin);


	/**
	 * Gets the maximum white temperature value
	 * @return The white temperature max value
	 * */
	@Getter(PROPERTY_WHITE_TEMPERATURE_MAX)
	Integer getWhiteTemperatureMax();
	
	
	/**
	 * Sets the maximum white temperature value
	 * @param whiteTemperatureMax The white temperature max
	 * */
	@Setter(PROPERTY_WHITE_TEMPERATURE_MAX)
	void setWhiteTemperatureMax(@Numeric(min = "1000", max = "10000", step = "1") Integer whiteTemperatureMax);

	
	/**
	 * Sets light color
	 * @param color The RGB color value
	 * */                                  	   
	@Operation
	@Attributes({@Attribute(name="device-domain", value = "true"), @Attribute(name = "param-type-0", value = "color-rgb")})
	@Description(value = "Sets the color for this color light")
	void setColor(String color);

	                                  
	/**
	 * Sets light color
	 * @param red The red value [0-255]
	 * @param green The green value [0-255]
	 * @param blue The blue value [0-255]
	 * */                                  
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Sets the red, green and blue values for this color light")
	void setRgb(@Description(value = "The red value [0-255]") @Numeric(min = "0", max = "255", step = "1") int red,
				@Description(value = "The green value [0-255]") @Numeric(min = "0", max = "255", step = "1") int green,
				@Description(value = "The blue value [0-255]") @Numeric(min = "0", max = "255", step = "1") int blue);


	/**
	 * Sets light color
	 * @param hsb The hsb array </br>
	 *          h (hue) : [0-360], </br>
	 *          s (saturation) : [0-100], </br>
	 *          b (brightness) : [0-100]
	 * */
	@Operation
	@Attributes({@Attribute(name="device-domain", value = "true"), @Attribute(name = "param-type-0", value = "color-hsb")})
	@Description(value = "Sets the hue, saturation and brightness values for this color light")
	void setHsbArray(@Description(value = "The hsb array [h,s,b] - h:[0-360], s:[0-100], b:[0-100]") int[] hsb);

	
	/**
	 * Sets light color
	 * @param hue The hue value [0-360]
	 * @param saturation The saturation value [0-100]
	 * @param brightness The brightness value [0-100]
	 * */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Sets the hue, saturation and brightness values for this color light")
	void setHsb(@Description(value = "The hue value [0-360]") @Numeric(min = "0", max = "360", step = "1") int hue,
				@Description(value = "The saturation value [0-100]") @Numeric(min = "0", max = "100", step = "1") int saturation,
				@Description(value = "The brightness value [0-100]") @Numeric(min = "0", max = "100", step = "1") int brightness);


	/**
	 * Sets light color
	 * @param hue The hue value [0-360]
	 * @param saturation The saturation value [0-100]
	 * @param lightness The lightness value [0-100]
	 * */
	void setHsl(int hue, int saturation, int lightness);
	                                    

	/**
	 * Sets the white temperature in Kelvin for this color light
	 * @param whiteTemperature The white temperature value in kelvin
	 * */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Sets the white temperature in Kelvin for this color light")
	void setWhiteTemperature(@Description(value = "The white temperature in Kelvin") @Numeric(min = "1000", max = "10000", step = "1") int whiteTemperature);


	/**
	 * Sets the white temperature percentage for this color light
	 * @param whiteTemperaturePercentage The white temperature percentage
	 * */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Sets the white temperature percentage for this color light")
	void setWhiteTemperaturePercentage(@Description(value = "The white temperature in percentage") @Numeric(min = "0.00", max = "100.00", step = "0.01") float whiteTemperaturePercentage);
	
	
	/**
	 * Gets presets RGB colors as string list
	 * @return presets list
	 * */
	@Getter(PROPERTY_PRESETS)
    @SwaggerReturnTypes({Collection.class, String.class})
	Collection<String> getPresets();


	/**
	 * Puts presets RGB colors string list
	 * @param presets The presets list
	 * */
	@Setter(PROPERTY_PRESETS)
	void setPresets(Collection<String> presets);
	
	
	/**
	 * Gets the light presets
	 * @return light presets list
	 * */
	@Getter(PROPERTY_LIGHT_PRESETS)
    @SwaggerReturnTypes({Collection.class, LightPreset.class})
	Collection<LightPreset> getLightPresets();


	/**
	 * Puts the light presets
	 * @param presets The light presets list
	 * */
	@Setter(PROPERTY_LIGHT_PRESETS)
	void setLightPresets(Collection<LightPreset> presets);
	
	
	/**
	 * Gets the on off command type parameter.
	 * @return The on off command type parameter.
	 * */
	@Getter(PROPERTY_IS_ONOFF_GLOBAL)
	boolean getIsOnOffGlobal();


	/**
	 * Writes the on off command type parameter.
	 * @param b The on off command type parameter.
	 * */
	@Setter(PROPERTY_IS_ONOFF_GLOBAL)
	void setIsOnOffGlobal(boolean b);
	

	/** 
	 * Changes hue of the current color
	 * @param hue The hue value [0-360]
	 */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Changes hue of the current color")
	void setHue(@Description(value = "The hue value [0-360]") @Numeric(min = "0", max = "360", step = "1") int hue);
	
	
	/** 
	 * Changes the saturation value in HSB color model of the current color
	 * @param saturation The saturation value in HSB color model [0-100]
	 */
	@Operation
	@Attribute(name="device-domain", value = "true")
	@Description(value = "Changes the saturation value in HSB color model of the current color")
	void setSaturationHSB(@Description(value = "The saturation value in HSB color model [0-100]") @Numeric(min = "0", max = "100", step = "1") int saturation);


	/**
	 * Changes the saturation value in HSL color model of the current color
	 * @param saturation The saturation value in HSL color model [0-100]
	 */
	void setSaturationHSL(int saturation);


	/**
	 * Changes the lightness value in HSL color model of the current color
	 * @param lightness The lightness value in HSL color model [0-100]
	 */
	void setLightness(int lightness);

	
	/**
	 * Changes current light output intensity with a specific delta
	 * @param delta The delta value
	 */
	void incrementOrDecrementIntensity(int delta);

	// Channel capabilities of this light
	boolean getHasOnOff();
	boolean getHasOnOffColor();
	boolean getHasOnOffWhite();
	boolean getHasDimmerWhite();
}
