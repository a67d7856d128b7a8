package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.ColorValue;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Color Switch Command Class, Version 1.
 */
@Item
@Name("Z-Wave Color Switch")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Color Switch Command Class, Version 1.")
@ProviderType
public interface ColorSwitch extends FunctionalItem {

	/**
	 * Defines the property for the supported color components.
	 */
	@Property(access = "R")
	@Description("Defines the supported color components ids.")
	String PROPERTY_SUPPORTED_COLOR_COMPONENTS = "supportedColorComponents";

	/**
	 * Retrieves set of the supported color components.
	 *
	 * @return The set with supported color components.
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	Set<Component> getSupportedColorComponents() throws IOException;

	/**
	 * Retrieves the value of the specified color component.
	 *
	 * @param colorComponent The color component which value should be retrieved.
	 * @return The current color value of the color component.
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	@Operation
	@Description("Retrieves the current value for the color component specified.")
	int get(@Description("The target color component to be retrieved.") Component colorComponent) throws IOException;

	/**
	 * Sets the value of the specified color component.
	 *
	 * @param colorComponent The color component to set the color value on.
	 * @param colorValue     The color value to be set - value range 0-255 (0x00 - 0xFF).
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	@Operation
	@Description("Updates the value of the specified color component.")
	void set(@Description("The target color component to be updated.") Component colorComponent,
		@Description("The target color value to be set.") int colorValue) throws IOException;

	/**
	 * Retrieves the value of all specified color components.
	 *
	 * @param colorComponents The target color components to be retrieved.
	 * @return Set of the color components with their current values.
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	@Description("Retrieves the value of all specified color components.")
	@Operation
	Set<ColorValue> bulkGet(@Description("The target color components to be retrieved.") Component... colorComponents) throws IOException;

	/**
	 * Sets the color values on the device.
	 * No ordering of the values inside the array is strict.
	 * If coldWhite is set - warmWhite should also be set.
	 *
	 * @param colors The set of Color Components to set.
	 * @throws  IOException The operation failed due to Z-Wave network problems
	 */
	@Description("Updates the values of all specified color components.")
	@Operation
	void bulkSet(@Description("The set of Color Component values to be set on the device") ColorValue... colors) throws IOException;

	/**
	 * Initiates change of the color level up (to 0xFF) or down (to 0x00) of the specified by color component.
	 * The validity of upper bound values is not checked thus the switching will be performed only withing the
	 * acceptable limits.
	 *
	 * @param colorComponent The component to start the change on.
	 * @param direction The direction of the change - up (to reach the max value - 255) or down (to reach the min value - 0).
	 * @param ignoreStartLevel Defines whether the start level provided should be ignored.
	 * @param startValue The color value to start the change from.
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	@Operation
	@Description("Initiates a change of the color level up (to 0xFF) or down (to 0x00) of the specified by color component.")
	void startChange(@Description("The component to start the change on.") Component colorComponent,
		@Description("The direction of the change - up (to reach the max value - 255) or down (to reach the min value - 0).") Direction direction,
		@Description("Defines whether the start level provided should be ignored.") boolean ignoreStartLevel,
		@Description("The color value to start the change from.") int startValue) throws IOException;

	/**
	 * Stops the currently ongoing color level change for the specified color component.
	 *
	 * @param colorComponent The color component to stop the change for.
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	@Operation
	@Description("Stops the currently ongoing color level change for the specified color component.")
	void stopChange(@Description("The color component to stop the change for.") Component colorComponent) throws IOException;

	/**
	 * Color components in the Color Switch frames; getId() returns the numeric component id the
	 * device uses. Declared order matches the ids 0x00 to 0x08, but callers should use getId()
	 * rather than ordinal() so that reordering or inserting a constant does not change what is
	 * sent.
	 */
	enum Component {
		/**
		 * Per the bulkSet contract, a bulk set that includes COLD_WHITE should also include
		 * WARM_WHITE.
		 */
		WARM_WHITE(0x00),
		COLD_WHITE(0x01),
		RED(0x02),
		GREEN(0x03),
		BLUE(0x04),
		AMBER(0x05),
		CYAN(0x06),
		PURPLE(0x07),
		/**
		 * INDEXED is the last id, 0x08. New components take the next free id and keep the existing
		 * values, since ids are shared with the devices.
		 */
		INDEXED(0x08);

		private final int id;

		Component(int id) {
			this.id = id;
		}

		/**
		 * Returns the id used for the component, not the colour value; colour values range 0-255
		 * and are passed separately.
		 */
		public int getId() {
			return this.id;
		}
	}

	/**
	 * Direction of a level change started by startChange: UP moves toward 0xFF (255), DOWN toward
	 * 0x00 (0).
	 */
	enum Direction {
		/**
		 * UP is encoded as 0x00, so a zero direction value means "up", not "none" or "down".
		 */
		UP(0x00),
		DOWN(0x01);

		/**
		 * Unlike Component.id this field is not final; getValue() is the only reader shown.
		 */
		private int value;

		Direction(int value) {
			this.value = value;
		}

		/**
		 * Returns the code sent for this direction, 0x00 for UP and 0x01 for DOWN.
		 */
		public int getValue() {
			return this.value;
		}
	}
}
