package com.zalnoren.mbs.services.zigbee.da.items.ha;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * The door of a ZigBee door lock: whether it stands open or closed.
 */
@Item
@Name("Door")
@Version("1.0.0")
@Description("The state of the door of a ZigBee door lock.")
public interface Door extends FunctionalItem {

	/** The door state property name. */
	@Property(access = "RE")
	@Description("Represents the door state.")
	String PROPERTY_STATE = "state";

	/** The door states. */
	enum State {
		/**
		 * A door is not only open or closed: getState may also return a jammed, forced-open, error
		 * or undefined state, so callers must handle all six.
		 */
		OPEN,
		CLOSED,
		JAMMED,
		FORCED_OPEN,
		ERROR,
		UNDEFINED
	}

	/**
	 * @return the door state
	 * @throws IOException if the state cannot be read
	 */
	State getState() throws IOException;
}
