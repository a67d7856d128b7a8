/*
 * Exposes a fixed set of client-player commands through AdvancedCommandsControl: the first word of
 * a command line must be in a small table, which also supplies the reply prefix passed with the
 * whole line to the AixPlayer. Raw commands skip the table and go straight to the player. Both
 * send paths first require a non-null, running player.
 */
package com.zalnoren.mbs.impl.services.media.players.aix.control;

import com.zalnoren.mbs.impl.services.media.players.aix.AixPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedCommandsControl;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

public class AixClientCommands implements AdvancedCommandsControl {

	/**
	 * Index-aligned with the prefix array below: init pairs entry i of one with entry i of the
	 * other, so both must keep the same length and order.
	 */
	private static final String[] AIXCLIENT_COMMANDS      = { "vo_hide", "ping" };
	private static final String[] AIXCLIENT_PREFIX_COMMANDS =  { "vo_hide ", "ping " };
	private AixPlayer player;
	private Log  log;	
	/**
	 * Maps each supported command word to the prefix of its expected reply, e.g. "ping" to "ping
	 * ".
	 */
	private Hashtable cmdMap;
	
	public AixClientCommands( AixPlayer player, Log log ) {
		this.player = player;
		this.log    = log;
		
		init();
	}

	private void init() {
		cmdMap = new Hashtable(11);
		for( int i=0; i < AIXCLIENT_COMMANDS.length; i++ ) {		
			cmdMap.put( AIXCLIENT_COMMANDS[i], AIXCLIENT_PREFIX_COMMANDS[i] );
		}
	}
	
	/**
	 * Returns the text before the first space, or the whole line when there is none: "ping 5"
	 * gives "ping", while "vo_hide" stays "vo_hide".
	 */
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
		return AIXCLIENT_COMMANDS;
	}

	public boolean hasRawCommands() {
		return true;
	}

	public String sendCommand(String commandLine) {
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
		
		final String result = player.sendCommand( commandLine, expectedPrefix, true );
		
		return result;
	}

	public String sendRawCommand(String rawCommand, String commandResultPrefix) {
		assertState();
		
		if( log.getDebug() ) {
			log.debug("[sendRawCommand] rawCommand=" + rawCommand +", rawPrefix" + commandResultPrefix , null );
		}
		// The third argument to the player is false only when no reply prefix is given.
		final boolean wait = commandResultPrefix != null;
		final String result = player.sendCommand( rawCommand, commandResultPrefix, wait );
		if( log.getDebug() ) {
			log.debug("[sendRawCommand] cmd result=" + result  , null );
		}
		
		return result;
	}	
	
}
