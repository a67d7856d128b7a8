package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Common base for the network scanning handlers of the EZSP version modules.
 **/
public abstract class AbstractNetworkScanHandler extends MessageHandler {

	/**
	 * Reference to the {@link EmberCoordinatorConnection} for the active driver.
	 * Used to send messages to the coordinator or retrieve more information
	 */
	protected EmberCoordinatorConnection cc;

	/**
	 * Constructor
	 */
	public AbstractNetworkScanHandler(Communicator comm, BasicTracker tracker,
			EmberCoordinatorConnection cc, Log log) {
		// The connection is kept so subclasses can send scan requests to the coordinator and read
		// its state.
		super(comm, tracker, log);
		// The reference is stored as given; no null check is made here, so subclasses must not
		// assume a live connection.
		this.cc = cc;
	}

	/**
	 * Must be implemented in inheriting classes. Should start an energy scan
	 * and return the result
	 * 
	 * @param channelMask
	 *            the channel mask to use for scan
	 * @param duration
	 *            the duration of the scan
	 * @return the result of the scan
	 * @throws IOException
	 */
	public abstract Integer[] energyScan(final int channelMask,
			final long duration) throws IOException;

	/**
	 * Must be implemented in inheriting classes. Should start a network scan
	 * and return the result
	 * 
	 * @param scanRequest
	 *            an instance of the appropriate scan request message for the
	 *            EZSP version
	 * @param duration
	 *            the duration of the scan
	 * @return the result of the scan
	 * @throws IOException
	 */
	public abstract Integer networkScan(final EZSPMessage scanRequest,
			final long duration) throws IOException;

}
