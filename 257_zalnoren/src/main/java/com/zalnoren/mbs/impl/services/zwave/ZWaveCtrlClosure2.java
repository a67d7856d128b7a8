/*
 * Checks whether the controller's own-inclusion security timer has passed. If it has, the
 * secure-inclusion status is set to -2 in two cases: no scheme get was received while the
 * controller is on another network, or the status is 3. The task then clears the timer and sets
 * forceNetworkUpdate.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

class ZWaveCtrlClosure2 extends Threads.Task {
	final ZWaveCtrl outer;
	ZWaveCtrlClosure2(ZWaveCtrl outer, Threads threads) {
		threads.super();
		this.outer = outer;
	}
	public void run() {
		if (this.outer.ownInclusionSecurityTimerCheck != null && this.outer.ownInclusionSecurityTimerCheck.passed()) {
			if (ZWaveCtrl.logger.enabled) {
				ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 2388, 39, 
									"deleting security timer after 10s, forcing net update...", new Object[0]);				
			}
			if (!this.outer.hasSchemeGetBeenReceived && this.outer.onOtherNetwork) {
				this.outer.secureInclusionLastCommand = 0;
				this.outer.setSecureInclusionStatus(-2);
			}
			if (this.outer.getSecureInclusionStatus() == 3) {
				this.outer.secureInclusionLastCommand = 0;
				this.outer.setSecureInclusionStatus(-2);
			}
			// Clearing the timer makes later runs do nothing until a new timer is set.
			this.outer.ownInclusionSecurityTimerCheck = null;
			this.outer.forceNetworkUpdate = true;
		}
	}
}
