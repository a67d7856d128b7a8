/*
 * Reports sound pressure for an AixPlayer by reading its playback level on demand. The reporting
 * flag is only stored and returned, the level-limit and period setters have no effect, and the
 * period always reads 100 ms.
 */
package com.zalnoren.mbs.impl.services.media.players.aix.control;

import com.zalnoren.mbs.impl.services.media.players.aix.AixPlayer;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;

public class AixSoudPressure implements SoundPressureControl {

	private AixPlayer player;
	boolean enabled = false;
	
	public AixSoudPressure( AixPlayer player ) {
		this.player = player;
	}
	
	public void setReportingEnabled(boolean flag) {
		enabled = flag;
	}

	public boolean isReportingEnabled() {
		return enabled;
	}

	public int getLevel() {
		// After destroy clears the player, the level reads -1.
		if( player != null ) {
			return player.getPlaybackLevel();
		} 
		return -1;
	}

	public void setReportingMaxLevel(int level) {
		// nothing to do
		
	}

	public void setReportingMinLevel(int level) {
		// nothing to do
		
	}

	public long getUpdatePeriod() {
		return 100L;
	}

	public void setUpdatePeriod(long millis) {
		// nothing to do yet
		
	}

	public void destroy() {
		player = null;
	}

}
