/*
 * Cancels an add-node operation using the stored ctrlShift flag, then clears
 * addingStillProcessingLastAddedDevice.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

class ZWaveCtrlClosure5 extends Threads.Task {
	final boolean ctrlShift;
	final ZWaveCtrl outer;
	ZWaveCtrlClosure5(ZWaveCtrl outer, Threads threads, boolean ctrlShift) {
		threads.super();
		this.outer = outer;
		this.ctrlShift = ctrlShift;
	}
	public void run() {
		// Locks are taken generalLock first, then addingLock; other code holding both should keep
		// this order to avoid deadlock.
		synchronized (this.outer.generalLock) {
			synchronized (this.outer.addingLock) {
				this.outer._cancelAddNode(this.ctrlShift, true);
				this.outer.addingStillProcessingLastAddedDevice = false;
			}
		}
	}
}
