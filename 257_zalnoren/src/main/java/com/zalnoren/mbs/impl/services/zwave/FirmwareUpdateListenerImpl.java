/*
 * Turns the firmware update callbacks for one node into events fired through the controller's
 * event sender. Each callback builds a new Hashtable with the controller's home id and the node
 * id, then adds progress, status or error entries. Every event type is OR-ed with
 * IGNORE_DELAY_FLAG, so it is pushed at once rather than delayed.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Dictionary;
import java.util.Hashtable;

@LogSource
public class FirmwareUpdateListenerImpl implements FirmwareUpdateListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(FirmwareUpdateListenerImpl.class);
	ZWaveCtrl ctrl;
	int nodeId;

	/**
	 * Constructor for an update listener bound to a {@link ZWaveCtrl} and a target device referenced in the controller by id.
	 * 
	 * @param ctrl		The controller to bind it to.
	 * @param nodeId	The target node id.
	 * 
	 */
	public FirmwareUpdateListenerImpl(ZWaveCtrl ctrl, int nodeId) {
		this.ctrl = ctrl;
		this.nodeId = nodeId;
	}

	@Override
	public void progressChanged(int progress) {
		Dictionary props = new Hashtable();

		props.put("mbs.zwave.houseId", new Integer(ctrl.homeId));
		props.put("mbs.zwave.nodeId", new Integer(nodeId));
		props.put("mbs.zwave.firmware.update.progress", new Integer(progress));

		// For example, 0x07B | 0x800 gives 0x87B. The flag bit sits above every event constant
		// (the highest is 0x087), so the type bits stay intact.
		ctrl.sender.fireEvent(EventsSender.DEVICE_FIRMWARE_UPDATE_RUNNING | EventsSender.IGNORE_DELAY_FLAG, ctrl, props);
	}

	@Override
	public void statusChanged(int status, Exception error) {
		Dictionary props = new Hashtable();
		props.put("mbs.zwave.houseId", new Integer(ctrl.homeId));
		props.put("mbs.zwave.nodeId", nodeId);
		props.put("mbs.zwave.device.firmware.update.status", status);

		// Status values outside 0x01–0x08 match no case, so no event is fired for them.
		switch (status) {
			case STATUS_STARTED: {
				// A start is reported as a running event at progress 0, the same as
				// progressChanged(0), plus the status entry.
				props.put("mbs.zwave.firmware.update.progress", new Integer(0));
				ctrl.sender.fireEvent(EventsSender.DEVICE_FIRMWARE_UPDATE_RUNNING | EventsSender.IGNORE_DELAY_FLAG, ctrl, props);
				break;
			}
			case STATUS_CANCELLED: {
				// The error is added only when it is non-null, because Hashtable throws
				// NullPointerException on null values.
				if (error != null)
					props.put("mbs.zwave.device.firmware.update.error", error);
				ctrl.sender.fireEvent(EventsSender.DEVICE_FIRMWARE_UPDATE_CANCELED | EventsSender.IGNORE_DELAY_FLAG, ctrl, props);
				break;
			}
			case STATUS_FAIL_DEVICE_NOT_READY:
			case STATUS_FAIL_CHECKSUM_ERROR:
			case STATUS_FAIL_INVALID_MANUFACTURER_AND_OR_FIRMWARE_ID:
			case STATUS_FAIL_UNABLE_TO_RECEIVE:
			case STATUS_FAIL_UNKNOWN_ERROR:
				if (error != null)
					props.put("mbs.zwave.device.firmware.update.error", error);
				ctrl.sender.fireEvent(EventsSender.DEVICE_FIRMWARE_UPDATE_FAILED | EventsSender.IGNORE_DELAY_FLAG, ctrl, props);
				break;
			// On success the error argument is ignored.
			case STATUS_SUCCESS:
				ctrl.sender.fireEvent(EventsSender.DEVICE_FIRMWARE_UPDATE_SUCCEEDED | EventsSender.IGNORE_DELAY_FLAG, ctrl, props);
				break;
		}
	}
}
