package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents a control which could be opened and closed.
 */
@Item
@Name("Opener")
@Version("1.0.1")
@Description("Represents a control to open and close.")
@ConsumerType
public interface Opener extends FunctionalItem {
	
	/** Represents the state. */
	@Property
	@Description("Represents the state.")
	String PROPERTY_STATE = "state";
	
	/** Represents the {@code opening} operation. */
	String OPERATION_OPEN = "open";
	
	/** Represents the {@code closing} operation. */
	String OPERATION_CLOSE = "close";

	/** Represents the {@code stopping} operation. */
	String OPERATION_STOP = "stop";

	/**
	 * @return the state
	 * @throws IOException if there is an I/O error getting the state
	 */
	OpenerState getState() throws IOException;
	
	/**
	 * Starts a moving so that it opens.
	 * @throws IOException if there is an I/O error during the operation
	 */
	@Operation
	@Description("Starts a moving so that it opens.")
	void open() throws IOException;
	
	/**
	 * Starts a moving so that it closes.
	 * @throws IOException if there is an I/O error during the operation.
	 */
	@Operation
	@Description("Starts a moving so that it closes.")
	void close() throws IOException;
	
	/**
	 * Stops the current operation, if any.
	 * @throws IOException if there is an I/O error during the operation.
	 */
	@Operation
	@Description("Stops the current operation, if any.")
	void stop() throws IOException;
}
