package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.net.URL;

/**
 * Handler for bootloader mode operations. All operations are stub
 * implementations that do nothing.
 **/
public class BootloaderModeHandler {
	
	/**
	 * Attributes for the implementation of the bootloaderModeHandler
	 */
	protected final Log log;
	protected final BasicTracker tracker;
	protected final TransmitServiceAccess transmitService;
	/**
	 * Constructor that initializes all Attributes
	 */
	public BootloaderModeHandler(TransmitServiceAccess transmitService,
			EmberCoordinatorConnection coordinatorConnection, Communicator cm,
			BasicTracker tracker, Log log) {
		// coordinatorConnection and cm are accepted but not stored, since the stub methods never
		// use them.
		this.transmitService = transmitService;
		this.tracker = tracker;
		this.log = log;
	}
	
	/**
	 * Set the Ember coordinator into a mode where EBL files are uploaded.
	 * Does nothing in this implementation.
	 * @throws Exception
	 */
	public void enterBootloaderMode() throws Exception {
		//do nothing
	}
	
	/**
	 * Upload an EBL file and run the uploaded file.
	 * Does nothing in this implementation.
	 * @param firmwareImage the URL for the EBL file to be uploaded
	 */
	public void uploadAndRunEbl(URL firmwareImage) {
		//do nothing
	}
	
	/**
	 * Reboot the coordinator.
	 * Does nothing in this implementation.
	 * @throws Exception 
	 */
	public void exitBootloaderMode() throws Exception {
		//do nothing
	}
	
}
