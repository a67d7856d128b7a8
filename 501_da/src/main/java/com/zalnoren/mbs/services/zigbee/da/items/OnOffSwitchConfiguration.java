package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZigBee OnOff switch configuration functional item.
 */
@Item
@Name("OnOff Switch Configuration")
@Description("Provides functionalities to configure an OnOff server cluster.")
@Version("1.0.0")
@ProviderType
public interface OnOffSwitchConfiguration extends FunctionalItem {

	/**
	 * The switchType property name.
	 */
	@Property(access = "R")
	@Description("Specifies the basic functionality of the OnOff switching device.")
	String PROPERTY_SWITCH_TYPE = "switchType";

	/**
	 * The switchAction property name.
	 */
	@Property(access = "RW")
	@Description("Specifies the commands of the OnOff cluster to be send when the switch moves between its two states.")
	String PROPERTY_SWITCH_ACTION = "switchAction";

	/**
	 * The switch types.
	 *
	 */
	enum Type {
		/**
		 * Type is read-only on the device, while Action can be written through setSwitchAction.
		 */
		TOGGLE,
		MOMENTARY,
		MULTIFUNCTION
	}

	/**
	 * The switch actions.
	 *
	 */
	enum Action {
		/**
		 * OFF_ON and ON_OFF name which command is sent for each of the switch's two states; TOGGLE
		 * sends the same command for both.
		 */
		OFF_ON,
		ON_OFF,
		TOGGLE
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	Type getSwitchType() throws IOException;

	/**
	 * Gets the action.
	 *
	 * @return the action
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	Action getSwitchAction() throws IOException;

	/**
	 * Sets the action.
	 *
	 * @param action
	 *            the action
	 * @throws IOException
	 *             if the operation cannot be performed
	 */
	void setSwitchAction(
			Action action) throws IOException;
}
