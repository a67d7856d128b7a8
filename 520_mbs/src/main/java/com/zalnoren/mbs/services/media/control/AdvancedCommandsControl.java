package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

/**
 * Sends a player's own commands to it, by name or raw, and gives back their results.
 */
public interface AdvancedCommandsControl extends Control {

	/** The result of a command that got no answer. */
	String RESULT_EROR = "error";

	/** The names of the commands that {@link #sendCommand} takes. */
	String[] getSupportedCommands();

	/** Whether {@link #sendRawCommand} may be used. */
	boolean hasRawCommands();

	/** Sends a supported command with its arguments and gives its result. */
	String sendCommand(String commandLine);

	/** Sends a command as it is; with a result prefix it waits for the line that starts with it. */
	String sendRawCommand(String rawCommand, String commandResultPrefix);

	/** Releases the control; the player calls it when it lets its resources go. */
	void destroy();
}
