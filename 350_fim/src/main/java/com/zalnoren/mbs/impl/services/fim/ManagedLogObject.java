package com.zalnoren.mbs.impl.services.fim;

/**
 * Provides a simple and fast debugging mechanism which identifies the component
 * before the message output. Moreover, an added value is to be supported
 * filtering of these messages.
 *
 */
public class ManagedLogObject {
	//
	// FIELDS
	//
	/** Debug flag */
	private boolean		hasDebug	= false;
	/** Message prefix */
	private String		displayMsgPrefix;

	/**
	 * Instantiates a new <code>ManagedLogObject</code> instance with the
	 * specified parameters. For a requested logger object name (id) and prefix
	 * header one debug message start is returned, like "[SOMETHING] [
	 * CONFIG_PROPS_ID ] ".
	 * 
	 * @param id - the identifier of the property.
	 * @param name - the name to appear in the logger
	 * @param logHeader - the log header
	 */
	protected ManagedLogObject(String id, String name, String logHeader) {
		// A null name falls back to the id, so the prefix is never "[header] [null] ".
		setDisplayMsgPrefix(logHeader, name == null ? id : name);
	}

	/**
	 * Determines whether debug messages for this log object are to be printed.
	 *
	 * @param debug <code>true</code> if debug messages are to be printed, otherwise
	 * <code>false</code>.
	 */
	public void setDebug(boolean debug) {
		hasDebug = debug;
	}
	
	/**
	 * Indicates if debug output is enabled for the log object
	 *
	 * @return <code>true</code> if debug is enabled, otherwise <code>false</code>
	 */
	public boolean hasDebug() {
		return hasDebug;
	}
	
	/**
	 * Constructs the display message.
	 * 
	 * @param message
	 *            the message that comes from the user which is to be added to
	 *            the display message.
	 * 
	 * @return the display message.
	 */
	public String formatMessage(String message) {
		// The prefix is pasted in front as is; a null message appears as the text "null".
		return displayMsgPrefix + message;
	}
	
	/**
	 * Produces "[header] [name] ". For example, header FIM and name core give "[FIM] [core] ".
	 */
	protected void setDisplayMsgPrefix(String logHeader, String name) {
		StringBuffer sb = new StringBuffer(50);
		sb.append('[').append(logHeader).append(']').append(' ').append('[')
			.append(name).append(']').append(' ');
		displayMsgPrefix = sb.toString();
	}
}
