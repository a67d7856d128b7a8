package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

// The Command classes respond to application initiated Application Busy and Rejected Request messages by encapsulating the messages in a Z-Wave frame and pass them to the application layer.
@ProviderType
public interface CCApplicationStatus {
	
	// Command Class id
	
	static final int COMMAND_CLASS_APPLICATION_STATUS = 0x22;
	
	// Application Busy Values
	
	static final int APPLICATION_BUSY = 0x01;
	
	// Application Rejected Request Values
	
	static final int APPLICATION_REJECTED_REQUEST = 0x02;
	
		// status when APPLICATION BUSY
		
		static final int APPLICATION_BUSY_TRY_AGAIN_LATER = 0x00;
		/**
		 * Status byte values carried with an Application Busy report, after APPLICATION_BUSY
		 * identifies the message.
		 */
		static final int APPLICATION_BUSY_TRY_AGAIN_IN_WAIT_TIME_SECONDS = 0x01;
		static final int APPLICATION_BUSY_REQUEST_QUEUED_EXECUTED_LATER = 0x02;
		
}
