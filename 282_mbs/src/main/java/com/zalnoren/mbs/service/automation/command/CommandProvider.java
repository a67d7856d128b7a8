package com.zalnoren.mbs.service.automation.command;

import org.osgi.service.event.EventHandler;

/**
 * This interface is used for registering commands as services. The base topic
 * to which every command should be bound is represented by the constant
 * TOPIC_PREFIX. The actual topic on which the command is posted is constructed
 * by appending the command id to the base TOPIC_PREFIX.
 * 
 */

public interface CommandProvider extends EventHandler {
	
	/**
	 * The base topic used for commands.
	 */
	
	public static final String TOPIC_PREFIX = "com/zalnoren/mbs/automation/command/";

	/**
	 * Event property containing the type of the command provider
	 */
	
	public static final String COMMAND_TYPE = "command_type";
	
	/**
	 * Event property containing the id of the command
	 */
	
	public static final String COMMAND_ID = "command_id";
	
	
	/**
	 * Lists command IDs known to this command provider;
	 */
	
	public String[] listCommandIDs ();
	
	/**
	 * Returns the approximate time in seconds <code>commandId</code> will take to
	 * execute; For instantaneous commands this method should return 0.
	 *  
	 * @param commandId
	 * @return the approximate execution time of <code>commandID</code> or 0
	 */
	
	public long getExecutionTime (final String commandId);
	
	/**
	 * Runs the command without specifying a time; If the actual command takes some
	 * time to execute (an asynchronous command itself, a macro command
	 * etc.), the providing bundle might be stopped while the command is running.
	 *  
	 *  @param commandId
	 */	
	
	public void runCommand (final String commandId) throws Exception;


	/**
	 * Runs the command in the specified time. If the actual command takes some
	 * time to execute (an asynchronous command itself, a macro command
	 * etc.), the providing bundle might be stopped while the command is running. 
	 * 
	 * @param commandId
	 * @param time the time when commandId should be run; Since there may
	 * 		be a time delay event the current time or earlier or later times are
	 * 		valid as time values. This parameter is an object so that implementations
	 * 		may support different formats to be passed. One recommended format,
	 * 		however, is a subclass of Calendar class
	 */
	
	public void runCommand (final String commandId, final Object time) throws Exception;
}
