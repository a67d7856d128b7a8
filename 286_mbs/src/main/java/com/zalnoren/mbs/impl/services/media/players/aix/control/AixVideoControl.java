/*
 * Video control for an AixPlayer built on MGUIVideoControl; snapshots are available only when it
 * is constructed for the server, by asking the player to write a frame to a fixed file and reading
 * that file back.
 */
package com.zalnoren.mbs.impl.services.media.players.aix.control;

import com.zalnoren.mbs.impl.services.media.players.aix.AixPlayer;
import com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;

public class AixVideoControl extends MGUIVideoControl {

	/**
	 * This name starts with "/", and it is used as-is both for the local File and in the snapshot
	 * command.
	 */
	public final static String SNAPSHOT_FILE = "/tmpusbcam.tmp";

	private AixPlayer player;
	private File snapshot;
	private boolean isServer;
	
	public AixVideoControl( AixPlayer player, boolean isServer  ) {
		this.player     = player;
		this.isServer   = isServer;
	}

	/**
	 * Overriding the base method, which throws MediaException, lets setDisplayFullScreen go on to
	 * update the shared Env cursor, filter and display flags.
	 */
	protected void doSetDisplayFullScreen(boolean _fullscreen)throws MediaException {
		// nothing to do
	}

	protected void doSetVisible(boolean visible) {
		super.doSetVisible(visible);
		if( player == null || !player.isRunning() ) {
			return;
		}
	}

	public byte[] getSnapshot(String format) throws MediaException {
		if( !isServer ) {
			// return snapshot only for server
			return null;
		}
		
		if( snapshot == null ) {
			snapshot = new File( SNAPSHOT_FILE );
		}
		// Deleting a leftover file first means that a file found after the command was written by
		// this request.
		if( snapshot.exists() ) {
			snapshot.delete();
		}
		
		if( player == null || !player.isRunning() ) {
			return null;
		}
		
		final String res = player.sendCommand( "snapshot " + SNAPSHOT_FILE, "snapshot ", true );
		// Only the reply "0" counts as success; any other reply, including null, yields null.
		if( "0".equals(res) ) {
			if( snapshot.exists() ) {
				final int len = (int) snapshot.length();
				// Files over 1 MiB (1048576 bytes) are refused; otherwise the buffer is sized to
				// the file and readFully fills it exactly, while read errors are printed and give
				// null.
				if( len > 1024*1024 ) {
					return null;
				}else {
					final byte[] buf = new byte[len];
					DataInputStream is = null;
					try {
						is = new DataInputStream( new FileInputStream(snapshot) );
						is.readFully(buf);
						return buf;
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if( is != null ) {
							try { is.close(); } catch(IOException ioe) { }
						}
					}
				}
			}
		}
		return null;
	}

}
