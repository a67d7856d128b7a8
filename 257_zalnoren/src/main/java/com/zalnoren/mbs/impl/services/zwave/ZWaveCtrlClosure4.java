/*
 * Refreshes the controller's SUC node id and capabilities, then fires event 9 with the
 * controller's own device, but only when addingState and the removing state both equal 6. Each
 * refresh step has its own catch, so a failure in the first is logged and the second still runs.
 * The timeout value appears only in log messages.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

class ZWaveCtrlClosure4 extends Threads.Task {
	final long timeout;
	final ZWaveCtrl outer;
	ZWaveCtrlClosure4(ZWaveCtrl outer, Threads threads, long timeout) {
		threads.super();
		this.outer = outer;
		this.timeout = timeout;
	}
	public void run() {
		if (this.outer.addingState == 6 && this.outer.getRemovingState() == 6) {
			if (ZWaveCtrl.logger.enabled) {
				ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2956, 69, 
									"forcing capabilities update after %d", 
									new Object[]{Long.valueOf(this.timeout)});
			}
			try {
				this.outer.SUCNodeId = this.outer.serialAPI.zwaveGetSucNodeId();
			} catch (Exception ex) {
				if (ZWaveCtrl.logger.enabled) {
					ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2960, 69, ex,
										"forcing CmdZWaveGetSucNodeId update after %d", 
										new Object[]{Long.valueOf(this.timeout)});
				}
			}
			try {
				this.outer.getControllerCapabilities();
			} catch (Exception ex) {
				if (ZWaveCtrl.logger.enabled) {
					ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2965, 69, ex,
										"forcing capabilities update after %d", 
										new Object[]{Long.valueOf(this.timeout)});
				}
			}
			// Reached after both try blocks, so the event is fired even when a refresh threw.
			this.outer.sender.fireEvent(9, this.outer, this.outer.zWaveController.getDevice(this.outer.myNodeId));
		} else {
			if (ZWaveCtrl.logger.enabled) {
				ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2972, 69, 
									"skipping capabilities update after timeout %d", 
									new Object[]{Long.valueOf(this.timeout)});
			}
		}
	}
}
