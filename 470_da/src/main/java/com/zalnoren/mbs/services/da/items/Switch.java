package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents a control which could be switched on and off.
 */
@Item
@Name("Switch")
@Version("1.0.0")
@Description("Represents a control to switch on and off.")
@ConsumerType
public interface Switch extends FunctionalItem {

	/**
	 * @return true when it is on
	 * @throws IOException if there is an I/O error getting the state
	 */
	boolean isOn() throws IOException;

	/**
	 * Switches it on.
	 * @throws IOException if there is an I/O error during the operation
	 */
	@Operation
	@Description("Switches it on.")
	void on() throws IOException;

	/**
	 * Switches it off.
	 * @throws IOException if there is an I/O error during the operation
	 */
	@Operation
	@Description("Switches it off.")
	void off() throws IOException;
}
