/*
 * Callbacks through which a given ZWaveCtrl can be reinitialized, stopped, or stopped and
 * restarted, with SystemPropertiesAccess inherited.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;

public interface ZWaveCtrlListener extends SystemPropertiesAccess {
	public void reinitController(final ZWaveCtrl ctrl);
	public void forceStop(final ZWaveCtrl ctrl);
	public void forceStopAndRestart(final ZWaveCtrl ctrl);
}
