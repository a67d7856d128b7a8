package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.time.Time;

@LogSource
public class DevicePollingInfo {



	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DevicePollingInfo.class);

	/**
	 * Node ID
	 */
	public final int nodeId;

	/**
	 * Flag indicates if the device is FliRS
	 */
	public boolean isFliRSDevice;

	/**
	 * Timestamp of the last poll of the device.
	 */
	public long lastPolled;

	/**
	 * Timestamp of the last full poll of the device.
	 */
	public long  lastFullPolled;
	/**
	 * Current polling interval
	 */
	public long currPollInterval;


	/**
	 * Time indicates when next polling should take place if the device wasn't polled before then
	 */
	public long expectedNextPollTime;

	/**
	 * The device's assigned online status <code>weight</code>; reset to zero with the other defaults.
	 */
	public int onlineStatusWeight;

	/**
	 * @param zwDev the device whose polling info is created
	 */
	public DevicePollingInfo(ZWaveDevice zwDev) {
		this.nodeId = zwDev.getNodeID();
		this.isFliRSDevice = zwDev.isFliRS();
		// lastPolled and lastFullPolled share one tick, so a fresh device counts as both polled
		// and fully polled at creation.
		this.lastPolled = lastFullPolled = Time.getTick();
		// FliRS devices start with a 300000 ms (5 min) interval and others with 40000 ms (40 s),
		// so a FliRS node created at tick 1000 is first due at 301000.
		this.currPollInterval = zwDev.isFliRS() ? 300000L : 40000L;
		this.expectedNextPollTime = lastPolled + currPollInterval;
		this.onlineStatusWeight = 0;
	}


	/**
	 * reset timers and intervals to defaults
	 */
	public void resetDefaultPollingInfo() {
		// Restores the same state the constructor sets, using the stored FliRS flag rather than
		// querying the device again.
		this.lastPolled = lastFullPolled = Time.getTick();
		this.currPollInterval = isFliRSDevice ? 300000L : 40000L;
		this.expectedNextPollTime = lastPolled + currPollInterval;
		this.onlineStatusWeight = 0;

	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("nodeId:").append(this.nodeId)
		.append(", isFliRS: ").append(this.isFliRSDevice)
		.append(", weight: ").append(this.onlineStatusWeight)
		.append(", lastPoll: ").append(this.lastPolled)
		.append(", NextPoll: ").append(this.expectedNextPollTime);
		return sb.toString();
	}

}
