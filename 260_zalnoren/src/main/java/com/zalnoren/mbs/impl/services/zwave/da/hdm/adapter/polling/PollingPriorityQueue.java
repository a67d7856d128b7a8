package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;

/**
 * <p> The queue contains {@link DevicePollingInfo} which store device polling intervals, weights and node id.
 * The order is determined by {@link PollingPriorityQueueImpl.DevicePollingInfoComparator}, which decides
 * which {@link DevicePollingInfo} must be polled next.</p>
 * */
public interface PollingPriorityQueue {

	/**
	 * Offset in milliseconds added to the expected next poll time when it collides with another device.
	 * */
	static final long COLLISION_DIFF_MILLIS = 100;
	
	/**
	 * Inserts devPollInfo into the queue after calculating its expected next poll time.
	 * 
	 * @param devPollInfo the polling info to insert
	 */
	public void offer(DevicePollingInfo devPollInfo);
	
	/**
	 * creates a {@link DevicePollingInfo} instance implicitly and offers it to the queue
	 * 
	 * @param zwDev
	 */
	public void offer(ZWaveDevice zwDev);
	
	/**
	 * retrieve and remove the head of the queue
	 * 
	 * @return if queue is empty returns null - so expected/valid object is never null
	 */
	public DevicePollingInfo remove();
	
	
	/**
	 * 
	 * @return if node id not found or queue is empty returns null - so expected/valid object is never null
	 */
	public DevicePollingInfo remove(int nodeId);
	
	
	
	/**
	 * removes all elements from the queue
	 */
	public void clear();
}
