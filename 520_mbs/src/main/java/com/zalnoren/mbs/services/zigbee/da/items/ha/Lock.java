package com.zalnoren.mbs.services.zigbee.da.items.ha;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * The lock of a ZigBee door lock: its state, and locking, unlocking and toggling with a PIN code.
 */
@Item
@Name("Lock")
@Version("1.0.0")
@Description("Locks and unlocks a ZigBee door lock.")
public interface Lock extends FunctionalItem {

	/** The lock state property name. */
	@Property(access = "RE")
	@Description("Represents the lock state.")
	String PROPERTY_STATE = "state";

	/** The lock states. */
	enum State {
		/**
		 * NOT_FULLY_LOCKED is neither LOCKED nor UNLOCKED, so a test for "locked" should compare
		 * with LOCKED rather than check that the state is not UNLOCKED.
		 */
		NOT_FULLY_LOCKED,
		LOCKED,
		UNLOCKED,
		/**
		 * UNDEFINED is a state of its own, so a switch over State needs a branch for it.
		 */
		UNDEFINED
	}

	/**
	 * @return the lock state
	 * @throws IOException if the state cannot be read
	 */
	State getState() throws IOException;

	/**
	 * @param pinCode the PIN code, or null when the lock needs none
	 * @throws IOException if the lock cannot be locked
	 */
	@Operation
	@Description("Locks the door.")
	void lock(@Description("The PIN code.") String pinCode) throws IOException;

	/**
	 * @param pinCode the PIN code, or null when the lock needs none
	 * @throws IOException if the lock cannot be unlocked
	 */
	@Operation
	@Description("Unlocks the door.")
	void unlock(@Description("The PIN code.") String pinCode) throws IOException;

	/**
	 * @param pinCode the PIN code, or null when the lock needs none
	 * @throws IOException if the lock cannot be toggled
	 */
	@Operation
	@Description("Toggles the lock.")
	void toggle(@Description("The PIN code.") String pinCode) throws IOException;
}
