package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockConfiguration;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockState;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Door Lock Command Class.
 */
@Item
@Name("Z-Wave Door Lock")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Door Lock Command Class.")
@ProviderType
public interface DoorLock extends FunctionalItem {

	/** Indicates the lock state off the door.
	 *  Represents the actual value of the door lock operation mode set by DoorLockOperation  (0x0-'unsecured', 0x01-'Unsecured with timeout', 0x10-'Unsecured for inside door handles', 0x11- 'Unsecured for inside door handles, with timeout', 0x20-'Unsecured for outside door handles', 0x21-'Unsecured for outside door handles, with timeout', 0xFE-'Unknown state', 0xFF-'Secured')
	 * @see DoorLockState
	 */
	int DOOR_UNSECURED = 0x00;
	/**
	 * Mode codes for setMode and the door lock state. The low bit marks the timed variant, for
	 * example 0x10 to 0x11 or 0x20 to 0x21, and the high nibble picks the handle side: 0x0 for
	 * all, 0x1 for inside, 0x2 for outside.
	 */
	int DOOR_UNSECURED_WITH_TIMEOUT = 0x01;
	int DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES = 0x10;
	int DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES_WITH_TIMEOUT = 0x11;
	int DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES = 0x20;
	int DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES_WITH_TIMEOUT = 0x21;
	/**
	 * 0xFE is a reported value meaning the state could not be determined; it is still listed as a
	 * setMode target.
	 */
	int DOOR_MODE_UNKNOWN = 0xFE;
	/**
	 * 0xFF is the only secured value; every code below 0xFE is one of the unsecured variants.
	 */
	int DOOR_SECURED = 0xFF;

	/**
	 * Defines the configuration property.
	 *
	 * @see DoorLockConfiguration
	 */
	@Property(access = "RWE")
	@Description("Represents the door lock configuration.")
	String PROPERTY_CONFIGURATION = "configuration";

	/**
	 * Defines the state of the door property.
	 *
	 * @see DoorLockState
	 */
	@Property(access = "RE")
	@Description("Represents the current door lock state.")
	String PROPERTY_STATE = "state";

	/**
	 * Sets the target mode of the door lock.
	 *
	 * @param mode Target mode of the lock.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see #DOOR_UNSECURED
	 * @see #DOOR_UNSECURED_WITH_TIMEOUT
	 * @see #DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES
	 * @see #DOOR_UNSECURED_FOR_INSIDE_DOOR_HANDLES_WITH_TIMEOUT
	 * @see #DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES
	 * @see #DOOR_UNSECURED_FOR_OUTSIDE_DOOR_HANDLES_WITH_TIMEOUT
	 * @see #DOOR_MODE_UNKNOWN
	 * @see #DOOR_SECURED
	 */
	@Operation
	@Description("Sets the desired lock mode with respect to the door lock configuration applied.")
	void setMode(@Description("The target door lock mode to be set.") int mode) throws IOException;

	/**
	 * Reads the current state of the node.
	 * The state consists of sets of the supported lock modes, disabled handle states and
	 * default timeout in seconds.
	 *
	 * @return The node's lock state.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	DoorLockState getState() throws IOException;

	/**
	 * Returns the door lock configuration.
	 *
	 * @return the door lock configuration
	 * @throws IOException The operation failed due to Z-Wave network problems
	 */
	DoorLockConfiguration getConfiguration() throws IOException;

	/**
	 * Defines the new door lock operation setter
	 *
	 * @param configuration Door lock configuration to apply over the node's configuration.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 */
	void setConfiguration(DoorLockConfiguration configuration) throws IOException;

	/**
	 * Enumeration of the possible Door Lock external handle states
	 */
	enum Handle {
		/**
		 * Door handles, four on each side. id is a zero-based index: inside handles take 0-3 and
		 * outside handles 4-7, so OUTSIDE_n is INSIDE_n plus 4.
		 */
		INSIDE_1(0),
		INSIDE_2(1),
		INSIDE_3(2),
		INSIDE_4(3),
		OUTSIDE_1(4),
		OUTSIDE_2(5),
		OUTSIDE_3(6),
		OUTSIDE_4(7);

		private int id;

		/**
		 * ids are set explicitly and match ordinal() as the enum stands. Use getId() so that
		 * reordering the constants does not change the index.
		 */
		Handle(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}
	}
}
