package com.hg.osgi.fwk.services.usb;

/**
 * Constants of the mass storage service.
 */
public class MassStorageConstants {
	
	/**
	 * Constructs a new constants class.
	 */
	private MassStorageConstants() {}

	/** Prefix for the event topic of a file system event. */
	public static final String FILE_SYSTEM_EVENT_TOPIC_PREFIX = "com/welvera/osgi/fw/services/FileSystemEvent/usbmanager/";
	
	/** Operation id for write operation for file system events. */
	public static final String WRITE_FILE = "writeFile";
	
	/** Operation id for move operation for file system events. */
	public static final String MOVE_FILE = "moveFile";
}
