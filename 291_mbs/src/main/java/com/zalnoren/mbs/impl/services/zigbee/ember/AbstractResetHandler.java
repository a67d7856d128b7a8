package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Specific abstract reset handler from which every EZSP protocol can have its own.
 **/
public abstract class AbstractResetHandler extends MessageHandler {

	/**
	 * Constructor with superclass constructor params
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.driver.MessageHandler
	 */
	public AbstractResetHandler(Communicator comm, BasicTracker tracker, Log log) {
		// No extra state is held; each EZSP version subclass supplies its own reset messages via
		// getMessage.
		super(comm, tracker, log);
	}
	
	/**
	 * Performs a soft reset of the controller
	 * @throws IOException
	 */
	public abstract void softReset() throws IOException;
	
	/**
	 * Resets the controller
	 * @throws IOException
	 */
	public abstract void reset() throws IOException;
	
	/**
	 * Gets the hardware reset message according to specific custom protocol
	 * @param cookie
	 * @return the specific message
	 */
	protected abstract Message getMessage(byte[] cookie);
}
