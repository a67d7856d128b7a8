/*
 * Offers three console commands that act on one NetatmoConnect given at construction: list
 * devices, log in and log out. The getters return fixed group metadata, and executeCommand() picks
 * the action by the long name or its alias. Results and errors are printed to the caller's stream.
 */
package com.zalnoren.mbs.impl.services.netatmo.pluggable.commands;

import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetatmoPluggableCommands implements PluggableCommands {

	/** Field and Constants **/
	private static final Logger LOG = LoggerFactory.getLogger(NetatmoPluggableCommands.class);
	
	public static final String GROUP_NAME = "netatmo"; //$NON-NLS-1$
	public static final String GROUP_HELP = "This group holds console commands to manage Netatmo connection and devices."; //$NON-NLS-1$

	private NetatmoConnect netatmoConnect;

	public NetatmoPluggableCommands(NetatmoConnect naConnect) {
		this.netatmoConnect = naConnect;
	}

	/**
	 * Each entry gives a long name and a short alias, both accepted by executeCommand(), followed
	 * by its help text.
	 */
	public static final CommandInfo[] GROUP_INFO = { 
		new CommandInfo(new String[] { "listDevices", "ls"},"List Netatmo devices.",null),
		new CommandInfo(new String[] { "login", "li", }, "Log into Netatmo backend.", null),
		new CommandInfo(new String[] { "logout", "lo", }, "Log out of Netatmo backend.", null),
	};

	/** PluggableCommand Interface Implementation **/
	@Override
	public CommandInfo[] getCommandsInfo() {
		return GROUP_INFO;
	}

	@Override
	public String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	@Override
	public String getGroupName() {
		return GROUP_NAME;
	}

	@Override
	public void executeCommand(String command, String[] params,PrintStream pStream) {
		if ( ("login".equals(command)) || ("li".equals(command))) {
			try {
				// The first two params are passed in order; fewer than two, or null params, throw
				// an exception that the catch reports as a login failure.
				netatmoConnect.login(params[0], params[1]);
			} catch (Exception e) {
				pStream.println("Failed to login NetatmoConnect. Exception: "+ e.getMessage());
			}
		} else if ( ("logout".equals(command)) || ("lo".equals(command)) ) {
				// logout() is not wrapped, so its exceptions reach the caller and the success line
				// is skipped.
				netatmoConnect.logout();
				pStream.println("Logout Successful");
		} else  if (("listDevices".equals(command)) || ("ls".equals(command)) ) {
			try {
				// The device list is turned into text by string concatenation.
				pStream.println("Netatmo Devices: " + netatmoConnect.getDevices());
			} catch (IOException e) {
				pStream.println("Failed to connect NetatmoConnect. Exception: "+ e.getMessage());
			}
		} 
		else{
			// Any other name, including null, ends here.
			pStream.println("Unsupported Command");
		}
	}
	
}
