package com.hg.osgi.fwk.management.resources.backup.exception;

/**
 * {@link ResourcesBackupProvider} related exception
 */
public class ResourcesBackupException extends Exception {
	/** 
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -497144177071313451L;
    
    /**
     * Initialize a new instance of this Class
     * 
     * @param message
     *            a message indicating the reason for this error
     */
    public ResourcesBackupException(final String message) {
    	// Only the message is kept; no cause is attached, so the reason must be in the text.
    	super(message);
    }

	
}
