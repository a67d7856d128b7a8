package com.zalnoren.mbs.service.automation.command;

/**
 * This interface extends the command provider interface with the ability to
 * interrupt and pause/resume the running commands
 * 
 *
 */
public interface InterruptableCommandProvider extends CommandProvider {

	// state definitions
	/** 
	 * The state of the command is not started
	 */
	public static final int NOT_STARTED = 0;
	
	/**
	 * The command is running
	 */
	public static final int RUNNING = 1;
	
	/**
	 * The command is interrupted.
	 */
	public static final int INTERRUPTED = 2;
	
	/**
	 * The command runs has been paused
	 */
	public static final int PAUSED = 3;
	
	/**
	 * A key of the event properties that corresponds to the command state
	 */
	public static final String STATE = "state";
	
	/**
	 * Interrupts the command with the specified ID. 
	 * 
	 * @param commandId the id of the command to be interrupted
	 */
	public void interrupt(final String commandId) throws Exception;

	/**
	 * Pauses the command with the specified ID. 
	 * Each command provider implementation has to decide what it means to
	 *  "pause" the target of the command,
	 *  represented by this command provider;
	 *  
	 * @param commandId the id of the command to be paused
	 */
	

	public void pause(final String commandId) throws Exception;

	/**
	 * Enables the paused command with the specified ID to continue its execution. 
	 * 
	 * @param commandId the id of the command to be resumed
	 */
	public void resume(final String commandId) throws Exception;

	/**
	 * Returns the current state of the command with the specified id
	 * @param commandId the id of which the current state will be returned
	 * @return an integer representing the current state of the command
	 */
	public int getState(final String commandId);
}
