/*
 * Exposes the server player's commands through AdvancedCommandsControl: the first word of a
 * command line must be in a fixed table, which also supplies the reply prefix passed with the full
 * line to the AixServer. One table entry, "#get_shutter_switch", is answered from the server's
 * shutter flag without calling the server's sendCommand. Raw commands bypass the table, and both
 * send paths require a non-null, running server first.
 */
package com.zalnoren.mbs.impl.services.media.players.aix.control;

import com.zalnoren.mbs.impl.services.media.players.aix.AixServer;
import com.zalnoren.mbs.services.media.control.AdvancedCommandsControl;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

public class AixServerCommands implements AdvancedCommandsControl {

	private static final String[] AIXSERVER_COMMANDS        = { "ping", "vo_output", "snapshot", 
		"v4l_r", "v4l_g", "v4l_b", "v4l_gain", "v4l_black", "v4l_vflip", "#get_shutter_switch"  };
	/**
	 * Index-aligned with the command array: each prefix is its command plus a space, except the
	 * empty one for the locally answered "#get_shutter_switch".
	 */
	private static final String[] AIXSERVER_PREFIX_COMMANDS = { "ping ",  "vo_output ", "snapshot ",
		"v4l_r ", "v4l_g ", "v4l_b ", "v4l_gain ", "v4l_black ", "v4l_vflip ", "" };

	private Log log;
	private AixServer player;
	private Hashtable cmdMap;
	
	public AixServerCommands( AixServer player, Log log ) {
		this.player = player;
		this.log    = log;
		
		init();
	}

	private void init() {
		cmdMap = new Hashtable(11);
		for( int i=0; i < AIXSERVER_COMMANDS.length; i++ ) {		
			cmdMap.put( AIXSERVER_COMMANDS[i], AIXSERVER_PREFIX_COMMANDS[i] );
		}
	}
	
	private String parseCommand( String cmdline ) {
		final int spind = cmdline.indexOf(' ');
		if( spind == -1 ) {
			return cmdline;
		}
		return cmdline.substring(0, spind);
	}
	
	private boolean isSupportedCmd(String command) {
		if( command == null ) {
			return false;
		}
		return cmdMap.containsKey(command);
	}
	
	private String getCmdResultPrefix(String command) {
		return (String) cmdMap.get(command);
	}	

	private final void assertState() {
		if( player == null ) {
			throw new IllegalStateException("No player!");
		}
		if( !player.isRunning() ) {
			throw new IllegalStateException( "Invoked in wrong player state:" + player.getState() );
		}
	}	
	
	// AdvancedCommandsControl'public API
	
	public void destroy() {
		// nothing to do
	}

	public String[] getSupportedCommands() {
		return AIXSERVER_COMMANDS;
	}

	public boolean hasRawCommands() {
		return true;
	}
	
	public String sendCommand(String commandLine) {
		// Runs before any logging or parsing, so a missing or stopped server fails with
		// IllegalStateException even for unsupported commands.
		assertState();
			
		if( log.getDebug() ) {
			log.debug("[sendCommand] cmdline=" + commandLine , null );
		}
		final String cmd = parseCommand(commandLine);		
		// check for command exists
		if( !isSupportedCmd(cmd) ) {
			if( log.getDebug() ) {
				log.error("[sendCommand] unsupoprted cmd=" + cmd +", cmdline=" + commandLine , null );
			}
			throw new IllegalArgumentException("Command '" + cmd + "' is not supported by this player!");
		}
		final String expectedPrefix = getCmdResultPrefix(cmd);
		
		// local command, answered without the player process
		if( "#get_shutter_switch".equals(cmd) ) {
			return (player.getShuterFlag()) ? "1" : "0"; 			
		}
		
		final String result = player.sendCommand( commandLine, expectedPrefix, true );
		return result;
	}

	public String sendRawCommand(String rawCommand, String commandResultPrefix) {
		assertState();
		
		if( log.getDebug() ) {
			log.debug("[sendRawCommand] rawCommand=" + rawCommand +", rawPrefix" + commandResultPrefix , null );
		}

		// The third argument to the server is false only when no reply prefix is given.
		final boolean wait = commandResultPrefix != null;
		final String result = player.sendCommand( rawCommand, commandResultPrefix, wait );
		if( log.getDebug() ) {
			log.debug("[sendRawCommand] cmd result=" + result  , null );
		}
		
		return result;
	}		
}
