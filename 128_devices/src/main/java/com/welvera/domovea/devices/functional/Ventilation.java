package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.FanIndicationTypeEnum;
import com.welvera.domovea.devices.enums.FanSelectionTypeEnum;
import com.welvera.domovea.devices.enums.VentilationMode;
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

/**
 * The Ventilation functional interface.
 * 
 */
@Item
@Name("Ventilation")
@Version("1.3.0")
@Description("Ventilation interface.")
public interface Ventilation extends Switchable {

	/**
	 * The maximum turbo duration represented as a string.
	 */
	String MAX_TURBO_DURATION = "18000";

	/**
	 * The maximum turbo duration represented as an int.
	 */
	int MAX_TURBO_DURATION_INT = 18000;

	/**
	 * The minimum turbo duration represented as a string.
	 */
	String MIN_TURBO_DURATION = "5";

	/**
	 * The minimum turbo duration represented as an int.
	 */
	int MIN_TURBO_DURATION_INT = 5;

	/**
	 * The speed property.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Current speed.")
	@Numeric(min = "0", max = "100")
	public static final String PROPERTY_SPEED = "speed";

	/**
	 * Gets the speed.
	 * 
	 * @return The current speed [0-100].
	 */
	@Getter(PROPERTY_SPEED)
	public Integer getSpeed();

	/**
	 * Sets the ventilation level.
	 * 
	 * @param speed
	 *            The new speed. [0-100]
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Set a speed value.")
	public void setSpeed(@Numeric(min = "0", max = "100") @Description("The new speed.") int speed);

	/**
	 * The single is on off mode property
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true") })
	@Description("Is On Off Mode")
	public static final String PROPERTY_IS_MODE_ON_OFF = "isModeOnOff";

	/**
	 * Gets the is on off mode configure value
	 * 
	 * @return is on off mode state
	 */
	@Getter(PROPERTY_IS_MODE_ON_OFF)
	public boolean getIsModeOnOff();

	/**
	 * Sets the is on off mode configure value
	 * 
	 * @param modeOnOff
	 */
	@Setter(PROPERTY_IS_MODE_ON_OFF)
	public void setIsModeOnOff(boolean modeOnOff);

	/**
	 * Type of fan indication property
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true") })
	@Description("Type of fan level indication (null, on/off, value or percentage). Only for configuration.")
	public static final String PROPERTY_FAN_INDICATION_TYPE = "fanLevelIndicationType";

	/**
	 * Type of fan selection property
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true") })
	@Description("Type of fan selection (percentage or on/off). Only for configuration.")
	public static final String PROPERTY_FAN_SELECTION_TYPE = "fanLevelSelectionType";

	/**
	 * Type of ventilation mode property
	 */
	@Property
	@Description("Type of ventilation mode (step or percentage)")
	public static final String PROPERTY_VENTILATION_MODE = "ventilationMode";

	/**
	 * The number of speed property
	 */
	@Property(access = "RWE")
	@Attributes({ @Attribute(name = "device-config", value = "true"),
			@Attribute(name = "device-impact-configuration", value = "true"),
			@Attribute(name = "device-check-read-only", value = "true") })
	@Description("Number of speed")
	@Numeric(min = "1", max = "6")
	public static final String PROPERTY_NUMBER_OF_SPEED = "numberOfSpeed";

	/**
	 * The turbo speed property.
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("Turbo boost speed.")
	@Numeric(min = "1", max = "100")
	public static final String PROPERTY_TURBO_SPEED = "turboSpeed";

	/**
	 * Turbo duration property.
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("Turbo duration.")
	@Numeric(min = "5", max = "18000")
	public static final String PROPERTY_TURBO_DURATION = "turboDuration";

	/**
	 * Is turbo enabled configuration property.
	 */
	@Property(access = "RWE")
	@Attribute(name = "device-config", value = "true")
	@Description("Is turbo enabled.")
	public static final String PROPERTY_IS_TURBO_ENABLED = "isTurboEnabled";

	/**
	 * Is turbo on property.
	 */
	@Property
	@Attribute(name = "device-domain", value = "true")
	@Description("Is turbo on.")
	public static final String PROPERTY_IS_TURBO_ON = "isTurboOn";

	/**
	 * Gets the ventilation mode
	 * 
	 * @return the ventilation mode
	 */
	@Getter(PROPERTY_VENTILATION_MODE)
	public VentilationMode getVentilationMode();

	/**
	 * Gets the fan level selection type
	 * 
	 * @return the fan level selection type
	 */
	@Getter(PROPERTY_FAN_SELECTION_TYPE)
	public FanSelectionTypeEnum getFanLevelSelectionType();

	/**
	 * Sets the fan level selection type
	 * 
	 * @param fanLevelSelectionType
	 */
	@Setter(PROPERTY_FAN_SELECTION_TYPE)
	public void setFanLevelSelectionType(FanSelectionTypeEnum fanLevelSelectionType);

	/**
	 * Gets the fan level indication type
	 * 
	 * @return the fan level indication type
	 */
	@Getter(PROPERTY_FAN_INDICATION_TYPE)
	public FanIndicationTypeEnum getFanLevelIndicationType();

	/**
	 * Sets the fan level indication type
	 * 
	 * @param fanLevelIndicationType
	 */
	@Setter(PROPERTY_FAN_INDICATION_TYPE)
	public void setFanLevelIndicationType(FanIndicationTypeEnum fanLevelIndicationType);

	/**
	 * Gets the number of speed
	 * 
	 * @return the number of speed
	 */
	@Getter(PROPERTY_NUMBER_OF_SPEED)
	public int getNumberOfSpeed();

	/**
	 * Sets the number of speed
	 * 
	 * @param numberOfSpeed
	 */
	@Setter(PROPERTY_NUMBER_OF_SPEED)
	public void setNumberOfSpeed(@Numeric(min = "0", max = "100") int numberOfSpeed);

	/**
	 * Gets the configuration turbo enabled state.
	 * 
	 * @return The turbo enabled state.
	 */
	@Getter(PROPERTY_IS_TURBO_ENABLED)
	public boolean getIsTurboEnabled();

	/**
	 * Sets the turbo enabled state.
	 * 
	 * @param turboEnabled
	 *            The turbo enabled state.
	 */
	@Setter(PROPERTY_IS_TURBO_ENABLED)
	public void setIsTurboEnabled(boolean turboEnabled);

	/**
	 * Gets the configuration turbo speed.
	 * 
	 * @return The turbo speed [1-100].
	 */
	@Getter(PROPERTY_TURBO_SPEED)
	public int getTurboSpeed();

	/**
	 * Sets the configuration turbo speed.
	 * 
	 * @param turboSpeed
	 *            The new turbo speed [1-100].
	 */
	@Setter(PROPERTY_TURBO_SPEED)
	public void setTurboSpeed(@Numeric(min = "1", max = "100") int turboSpeed);

	/**
	 * Turns on the turbo boost.
	 * <p>
	 * Turbo boost is triggered for time limited by the <code>turboDuration</code> property.
	 * </p>
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Turn on turbo boost.")
	public void turboOn();

	/**
	 * Turns off the turbo boost.
	 * 
	 * @see #turboOn()
	 */
	@Operation
	@Attribute(name = "device-domain", value = "true")
	@Description("Turn off turbo boost.")
	public void turboOff();

	/**
	 * Gets the configuration turbo duration.
	 * 
	 * @return The turbo duration [5-18000].
	 */
	@Getter(PROPERTY_TURBO_DURATION)
	public int getTurboDuration();

	/**
	 * Sets the turbo duration.
	 * 
	 * @param turboDuration
	 *            The new turbo duration [5-18000].
	 */
	@Setter(PROPERTY_TURBO_DURATION)
	public void setTurboDuration(@Numeric(min = "5", max = "18000") int turboDuration);

	/**
	 * Gets the current turbo state.
	 * 
	 * @return The turbo on state.
	 */
	@Getter(PROPERTY_IS_TURBO_ON)
	public boolean getIsTurboOn();

	/**
	 * Carries no FIM annotation, unlike the members above, so it is tied to no property name or
	 * operation. The indication type is one of null, on/off, value or percentage, per the
	 * description on PROPERTY_FAN_INDICATION_TYPE; this reports only the percentage case.
	 */
	public boolean isIndicationTypePercentageMode();

	/**
	 * The selection type has two kinds, percentage or on/off, per PROPERTY_FAN_SELECTION_TYPE.
	 * This check and isSelectionTypeOnOffMode cover the same property, so keep the two in step
	 * when the enum changes.
	 */
	public boolean isSelectionTypePercentageMode();

	/**
	 * Base check for the selection-type on/off family; the AtLeastNSpeed variants below pair it
	 * with a speed count.
	 */
	public boolean isSelectionTypeOnOffMode();

	/**
	 * Base check for the indication-type on/off family; the AtLeastNSpeed variants below pair it
	 * with a speed count.
	 */
	public boolean isIndicationTypeOnOffMode();

	/**
	 * Covers the value indication kind. The null kind has no check of its own here, so a null
	 * indication type is matched by none of these methods.
	 */
	public boolean isIndicationTypeValueMode();

	/**
	 * The AtLeastNSpeed pairs run from 1 to 6, matching the 1..6 range on
	 * PROPERTY_NUMBER_OF_SPEED. A value of 6 therefore reaches every level, and a value of 1
	 * reaches only this first pair. A wider range would need new pairs here.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast1Speed();

	/**
	 * Indication-side twin of the method above, taking the same speed threshold of 1.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast1Speed();

	/**
	 * Threshold of 2 speeds. With numberOfSpeed at 3, this pair and the 1 and 3 pairs apply, but
	 * not 4 to 6.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast2Speed();

	/**
	 * Indication-side twin of the method above, taking the same speed threshold of 2.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast2Speed();

	/**
	 * Threshold of 3 speeds, on the selection side.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast3Speed();

	/**
	 * Threshold of 3 speeds, on the indication side.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast3Speed();

	/**
	 * Threshold of 4 speeds, on the selection side.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast4Speed();

	/**
	 * Threshold of 4 speeds, on the indication side.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast4Speed();

	/**
	 * Threshold of 5 speeds, on the selection side.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast5Speed();

	/**
	 * Threshold of 5 speeds, on the indication side.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast5Speed();

	/**
	 * Threshold of 6 speeds, the top of the 1..6 range on PROPERTY_NUMBER_OF_SPEED, so no higher
	 * pair is declared.
	 */
	public boolean isSelectionTypeOnOffModeAndAtLeast6Speed();

	/**
	 * Threshold of 6 speeds, on the indication side, the last of the paired checks.
	 */
	public boolean isIndicationTypeOnOffModeAndAtLeast6Speed();

}
