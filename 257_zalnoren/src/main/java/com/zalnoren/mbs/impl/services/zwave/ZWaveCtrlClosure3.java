/*
 * Only sets the controller's forceNetworkUpdate flag, after a debug log; it reads no other state,
 * so it acts the same whenever it runs.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

class ZWaveCtrlClosure3 extends Threads.Task {
	final ZWaveCtrl outer;
	ZWaveCtrlClosure3(ZWaveCtrl outer, Threads threads) {
		threads.super();
		this.outer = outer;
	}
	public void run() {
		if (ZWaveCtrl.logger.enabled) {
			ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2406, 39, 
								"forcing network update after 60s...", new Object[0]);
		}
		this.outer.forceNetworkUpdate = true;
	}
}
