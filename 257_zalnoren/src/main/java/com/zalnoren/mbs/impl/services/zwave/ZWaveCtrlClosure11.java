/*
 * Gathers each device's sent, received and failed message counters together with the
 * controller-wide totals. It logs them, fires them as event 2055 through the controller's sender,
 * and zeroes every counter it read. The four per-device arrays share one index, so devs[i],
 * sent[i], recv[i] and fail[i] all describe the same node.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Threads;

import java.util.HashMap;
import java.util.Map;

// Reports the network load counters of the controller and its devices, then resets them
class ZWaveCtrlClosure11 extends Threads.Task {
	final ZWaveCtrl outer;
	ZWaveCtrlClosure11(ZWaveCtrl outer, Threads threads) {
		threads.super();
		this.outer = outer;
	}
	public void run() {
		StringBuffer sbDevs = new StringBuffer();
		StringBuffer sbSent = new StringBuffer();
		StringBuffer sbRecv = new StringBuffer();
		StringBuffer sbFail = new StringBuffer();
		// Snapshot of the first 232 slots of outer.devices, so the count and the scan below see
		// the same slots; outer.devices must hold at least 232 entries or arraycopy throws
		// IndexOutOfBoundsException.
		ZWaveDev[] localDevs = new ZWaveDev[232];
		System.arraycopy(this.outer.devices, 0, localDevs, 0, localDevs.length);
		int len = 0;
		for (int i = 0; i < localDevs.length; i++) {
			if (localDevs[i] != null) {
				len++;
			}
		}
		int[] devs = new int[len];
		int[] sent = new int[len];
		int[] recv = new int[len];
		int[] fail = new int[len];
		// j resumes after the last device found, so each inner scan finds the next non-null slot;
		// e.g. devices in slots 3 and 7 give i=0 at j=3, then i=1 starts at j=4 and stops at j=7.
		for (int i = 0, j = 0; i < len; i++, j++) {
			ZWaveDev zwDev = null;
			for (; j < localDevs.length; j++) {
				if ((zwDev = localDevs[j]) != null) {
					break;
				}
			}
			// len counted non-null slots of the same snapshot, so a device is found for every i;
			// the check only guards the null start value.
			if (zwDev != null) {
				devs[i] = zwDev.nodeId;
				sent[i] = zwDev.msgSentCounter;
				recv[i] = zwDev.msgReceivedCounter;
				fail[i] = zwDev.msgFailedCounter;
				// Every value gets a trailing comma, including the last, e.g. devices 3 and 7 log
				// as "3,7,".
				sbDevs.append(devs[i]).append(',');
				sbSent.append(sent[i]).append(',');
				sbRecv.append(recv[i]).append(',');
				sbFail.append(fail[i]).append(',');
				// Device counters are zeroed right after being read, so the next report covers
				// only messages counted after this point.
				zwDev.msgSentCounter = 0;
				zwDev.msgReceivedCounter = 0;
				zwDev.msgFailedCounter = 0;
			}
		}
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7662, 46, 
							"Will fire event " + "[minutes  ]: " + ZWaveCtrl.STAT_SAMPLE_INTERVAL_MINUTES, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7663, 46, 
							"[sent     ]: " + this.outer.msgSentCounter, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7664, 46, 
							"[received ]: " + this.outer.msgReceivedCounter, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7665, 46, 
							"[failed   ]: " + this.outer.msgFailedCounter, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7666, 46, 
							"[devs:    ]: " + sbDevs, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7667, 46, 
							"[devs:sent]: " + sbSent, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7668, 46, 
							"[devs:recv]: " + sbRecv, new Object[0]);
		ZWaveCtrl.logger.trace_info_new("ZWaveCtrl.java", 7669, 46, 
							"[devs:fail]: " + sbFail, new Object[0]);
		// Payload holds the totals as Long, the period as stored, and the four per-device int
		// arrays in matching order.
		Map props = new HashMap(10, 1);
		props.put("mbs.zwave.houseId", new Long(this.outer.zWaveController.getHouseId()));
		props.put("mbs.zwave.network.load.sent", new Long(this.outer.msgSentCounter));
		props.put("mbs.zwave.network.load.received", new Long(this.outer.msgReceivedCounter));
		props.put("mbs.zwave.network.load.failed", new Long(this.outer.msgFailedCounter));
		props.put("mbs.zwave.network.load.period", ZWaveCtrl.STAT_SAMPLE_INTERVAL_MINUTES);
		props.put("mbs.zwave.network.load.devices", devs);
		props.put("mbs.zwave.network.load.devices.sent", sent);
		props.put("mbs.zwave.network.load.devices.received", recv);
		props.put("mbs.zwave.network.load.devices.failed", fail);
		// Without a sender the event is dropped, but the totals are still reset below.
		if (this.outer.sender != null) {
			this.outer.sender.fireEvent(2055, this.outer, props);
			if (ZWaveCtrl.logger.enabled) {
				ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 7696, 46, "Fired event: Done", new Object[0]);
			}
		} else if (ZWaveCtrl.logger.enabled) {
			ZWaveCtrl.logger.trace_debug_new("ZWaveCtrl.java", 7698, 46, "Event not sent. EventSender is NULL.", new Object[0]);
		}
		// Totals are zeroed after the payload is built, whether or not the event was fired.
		this.outer.msgSentCounter = this.outer.msgReceivedCounter = this.outer.msgFailedCounter = 0;
	}
}
