package com.zalnoren.mbs.services.da.items.maintenance;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Searches for new devices of one network: the search is started, with or without a time limit,
 * and stopped; its state is the "started" property.
 */
@Item
@Name("Discovery")
@Version("1.0.0")
@Description("Searches for new devices of a network.")
public interface Discovery extends FunctionalItem {

	/** Whether the search runs. */
	@Property
	@Description("Whether the search runs.")
	String PROPERTY_STARTED = "started";

	/**
	 * @return true while the search runs
	 * @throws IOException if the network cannot be asked
	 */
	@Getter(PROPERTY_STARTED)
	boolean isStarted() throws IOException;

	/**
	 * Starts the search.
	 *
	 * @throws IOException if it cannot be started
	 */
	@Operation
	@Description("Starts the search.")
	void start() throws IOException;

	/**
	 * Starts the search for a while.
	 *
	 * @param timeout how long the search runs
	 * @throws IOException if it cannot be started
	 */
	@Operation
	@Description("Starts the search for a while.")
	void startWithTimeout(long timeout) throws IOException;

	/**
	 * Stops the search.
	 *
	 * @throws IOException if it cannot be stopped
	 */
	@Operation
	@Description("Stops the search.")
	void stop() throws IOException;
}
