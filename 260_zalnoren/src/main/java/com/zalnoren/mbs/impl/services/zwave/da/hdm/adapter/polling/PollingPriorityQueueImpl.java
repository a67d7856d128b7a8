package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of the priority queue based on {@link SortedSet} and 
 * {@link DevicePollingInfoComparator}. The polling queue contains {@link DevicePollingInfo}  
 * objects which contain info previous {@link ZWaveDevice} polling status - next polling 
 * time, polling time interval, device online status weight and node id. 
 * 
 * */

@LogSource
public class PollingPriorityQueueImpl implements PollingPriorityQueue {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(PollingPriorityQueueImpl.class);
	

	/**
	 * used to storage {@link DevicePollingInfo}
	 */
	private final SortedSet queue;
	
	public PollingPriorityQueueImpl() {
		this.queue = Collections.synchronizedSortedSet(new TreeSet(
				new DevicePollingInfoComparator()));
		
		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",41,0,"constructor polling queue"   ); }
	}

	public void offer(DevicePollingInfo devPollInfo) {
		
		// The poll time must be final before add, because the set orders entries only on insertion
		// and a later change would not move them.
		synchronized (queue) {
		calcExpectedNextPollTime(queue, devPollInfo);
		
		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",49,3,"devPollInfo: %s",    devPollInfo); }
		queue.add(devPollInfo);
		} //sync
	}

	public void offer(ZWaveDevice zwDev) {
		DevicePollingInfo dpi = new DevicePollingInfo(zwDev);
		offer(dpi);
	}
	
	/**
	 * Retrieves the first device according to the preferences set from the <code>Comparator</code>.
	 * <p>
	 * The method performs a remove operation directly from the polling queue.
	 * </p> 
	 * <p>
	 * <b>Note: </b>when call this method the device stays out of polling queue until it is
	 * offered back in queue.
	 * </p> 
	 * @return <code>DevicePollingInfo</code> of the device or null if not available device that
	 * need to be polled
	 */
	public DevicePollingInfo remove(){
		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",63,5,"remove first DPI if exists" ); }
		
		// The check and the first/remove pair run under the set's lock, so no other thread can
		// empty the queue in between.
		synchronized (queue) {
		if ( !queue.isEmpty() ) {

			DevicePollingInfo  dpi = (DevicePollingInfo) queue.first();
			
			if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",66,5,"dpi: %s",    dpi); }

			boolean containElem = queue.remove(dpi);
			
			return containElem ? dpi : null; 
		}  

		} //sync

			if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",71,5,"fake remove - empty queue" ); }
			
			return null;
	}
	
	public DevicePollingInfo remove(int nodeId){
		
		// The synchronized set does not lock iteration, so the loop holds the set's lock, and
		// removing the entry and returning at once keeps the iterator from being used after the
		// change.
		synchronized (queue) {
			
			if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",80,5,"nodeId: %d",    Integer.valueOf(nodeId)); }
	
			for (Iterator it = queue.iterator(); it.hasNext();) {
				DevicePollingInfo dpi = (DevicePollingInfo) it.next();
				if ( dpi.nodeId == nodeId ) {
					queue.remove(dpi);
					return dpi;//device polling info
				}	
			}
			
		} //sync
		return null;
	}

	public void clear() {

		
		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",97,2,"clear queue" ); }
		
		queue.clear();
	}
	

	/**
	 * Sets the expected next poll time of devPollInfo, shifting it while it collides
	 * with that of another node in the queue.
	 */
	private static void calcExpectedNextPollTime(SortedSet queue, DevicePollingInfo devPollInfo) {
		synchronized (queue) {
			// The poll time is recomputed from lastPolled each time, so any earlier collision
			// shift is dropped before the check.
			devPollInfo.expectedNextPollTime = devPollInfo.lastPolled + devPollInfo.currPollInterval;
			
			int cnt = 1;
			for (Iterator it = queue.iterator(); it.hasNext();) {
				
				DevicePollingInfo currDPI = (DevicePollingInfo) it.next();

				// Two nodes with equal poll times would compare as neither before nor after each
				// other, and the set would drop the new one; shifting keeps both.
				if((devPollInfo.expectedNextPollTime == currDPI.expectedNextPollTime) && (devPollInfo.nodeId != currDPI.nodeId)) {
										
						if (logger.enabled) {logger.trace_debug_new("PollingPriorityQueueImpl.java",114,1,"Catch NextPollTime COLLISION: cnt: %d, devPollInfo: %s, oppositeDevPollInfo: %s",    Integer.valueOf(cnt) , devPollInfo, currDPI); }
						// The shift grows with each hit: the first collision adds 100 ms, the
						// second a further 200 ms, so the total is 100, 300, 600 ms and so on.
						devPollInfo.expectedNextPollTime += COLLISION_DIFF_MILLIS * cnt;
						cnt++;
				}

			}
			
			if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",120,1,"cnt: %d, devPollInfo: %s",    Integer.valueOf(cnt) , devPollInfo); }
		}
	}

	/**
	 * Only for test and log checks
	 * Prints the whole queue
	 * */
	public void printQueue(){
		synchronized (queue) {

		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",128,4,"iterate and print queue" ); }
		
		
		for (Iterator it = queue.iterator(); it.hasNext();) {
			DevicePollingInfo dpi = (DevicePollingInfo) it.next();
			{
				if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",131,4,"dpi: %s",    dpi); }
			}
		}
		}

	}

	/**
	 * Compares specified <code>DevicePollingInfo</code>'s.<br>
	 * */
	public static class DevicePollingInfoComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			if (o1 instanceof DevicePollingInfo && o2 instanceof DevicePollingInfo){
				
				
				DevicePollingInfo dev1 = (DevicePollingInfo) o1;
				DevicePollingInfo dev2 = (DevicePollingInfo) o2;
				// The same node always compares equal, so the set keeps at most one entry per
				// node, and add ignores a second entry for a node already queued.
				if ( dev1.nodeId == dev2.nodeId ) {
					return 0;
				} 

				// The long difference is cast to int, so the sign is only right while the two poll
				// times differ by less than about 24.8 days.
				return (int)  (dev1.expectedNextPollTime - dev2.expectedNextPollTime);
			}
							
			// Objects that are not DevicePollingInfo compare equal to everything, so only
			// DevicePollingInfo should be put in the queue.
			return 0;
		}
	} 

	/**
	 * Resets every queued element to its default polling info and rebuilds the queue.
	 */
	public void reset() {
		synchronized (queue) {
			
			if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",174,6," " ); }
			
			SortedSet newQueue = new TreeSet(new DevicePollingInfoComparator());
			
			for (Iterator it = queue.iterator(); it.hasNext();){
				DevicePollingInfo dpi = (DevicePollingInfo) it.next();
				// Entries leave the old set before their poll time is reset, because changing a
				// key inside a sorted set breaks its order.
				it.remove();
				dpi.resetDefaultPollingInfo();
				calcExpectedNextPollTime(newQueue, dpi);
				newQueue.add(dpi);
			}
		
		// The rebuilt entries go back into the same set under its lock, so a thread waiting on
		// that lock still uses the queue.
		queue.addAll(newQueue);
		
		}//sync
	}

	/**
	 * Resets the polling info of the given node and offers it back to the queue.
	 * 
	 * @return true if the node was found in the queue
	 */
	public boolean resetDevicePollingInfo(int nodeId) {
		
		if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",193,7,"reset devicePollingInfo node: %d",    Integer.valueOf(nodeId)); }
		
				synchronized (queue) {
					
		
					DevicePollingInfo dpi = null;
					if ( !queue.isEmpty() ) {
			 // remove and offer run while this method holds the queue lock, and they take that
			 // lock again, which Java allows for the same thread.
			 dpi = remove(nodeId);
			if (dpi != null ) {
				dpi.resetDefaultPollingInfo();
				offer(dpi);
			} 
					}
					if (logger.enabled) { logger.trace_debug_new("PollingPriorityQueueImpl.java",206,7,"after reset dpi: %s",    dpi); }
					return dpi != null;
				}
	}
}
