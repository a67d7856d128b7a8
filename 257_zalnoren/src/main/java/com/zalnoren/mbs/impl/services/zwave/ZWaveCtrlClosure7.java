/*
 * Puts the controller back to ctrlState 0, logged as normal mode, cancels a remove or replace of a
 * node, and clears replacingStillProcessingLastReplacedDevice.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

class ZWaveCtrlClosure7 extends Threads.Task {
	final ZWaveCtrl outer;
	ZWaveCtrlClosure7(ZWaveCtrl outer, Threads threads) {
		threads.super();
		this.outer = outer;
	}
	public void run() {
		// Same lock order as the add-cancel task: generalLock before replaceLock.
		synchronized (this.outer.generalLock) {
			synchronized (this.outer.replaceLock) {
				this.outer.ctrlState = 0;
				ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 5604, 31, 
									"Go into: Normal mode", new Object[0]);
				this.outer._cancelRemoveReplaceNode(true);
				this.outer.replacingStillProcessingLastReplacedDevice = false;
			}
		}
	}
}
