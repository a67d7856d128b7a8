/*
 * Polls a shared list of cache properties in turn on one polling thread, handing each to the cache
 * and ending the run early whenever hasNextProcessing reports pending work. List and cursor
 * changes made inside processPolling and getNextProperty hold cacheLock, which the cache also
 * uses. The thread unregisters itself from the cache once its list empties or polling should no
 * longer continue.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.internal.thread.PollingThread;

import java.util.ArrayList;

public class PollingCache extends PollingThread {
	private DeviceClassObjectSpiCache cache;
	private ArrayList<CacheProperty> properties;
	/**
	 * Cursor to the next property of the current pass; it sits just past the properties already
	 * handed out.
	 */
	private int index;
	private long pollingInterval;
	private Object cacheLock;
	private boolean isStopped;

	public PollingCache(DeviceClassObjectSpiCache cache, long pollingInterval, Object cacheLock) {
		this.cache = cache;
		this.pollingInterval = pollingInterval;
		this.properties = new ArrayList<CacheProperty>(2);
		this.cacheLock = cacheLock;
		this.isStopped = false;
	}

	protected TimerManager getTimerManager() {
		return cache.getHomeDeviceSpiImpl().getSpiDeviceManager().getTimerManager();
	}
	
	public void stopPolling() {
		super.stopPolling();
		this.properties.clear();
		this.index = 0;
		this.pollingInterval = 0;
		this.isStopped = true;
	}
	
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}
	
	public void addProperty(CacheProperty property) {
		this.properties.add(property);
	}
	
	public boolean removeProperty(CacheProperty property) {
		int index = this.properties.indexOf(property);
		if (index == -1) {
			return false;
		}
		this.properties.remove(index);
		// Keeps the cursor on the same next property: with [A,B,C] and index 2 (next is C),
		// removing A leaves [B,C] with index 1, still C.
		if (index < this.index) {
			this.index--;
		}
		// An empty list leaves nothing to poll, so the thread stops and drops itself from the
		// cache.
		if (this.properties.size() == 0) {
			stopPolling();
			cache.removePollingCache(this);
		}
		return true;
	}
	
	private CacheProperty getNextProperty() {
		synchronized (cacheLock) {
			return this.isStopped || this.index >= this.properties.size() ? null : 
				this.properties.get(this.index++);
		}
	}
	
	public int indexOf(CacheProperty property) {
		return properties.indexOf(property);
	}

	public long processPolling() {
		synchronized (cacheLock) {
			// A pass that yielded goes on from the next property, not the first. It clears a
			// previous stop.
			this.isStopped = false;
		}
		cache.logBeginPolling(null);
		for (CacheProperty property = getNextProperty(); property != null;
				property = getNextProperty()) {
			cache.process(property, true);
			synchronized (cacheLock) {
				// One time reading
				if (property.getPollingInterval() == 0) {
					removeProperty(property);
				}
				// Ends the run after a single property and returns 1, so the next run goes on from
				// the saved cursor.
				if (hasNextProcessing()) {
					long result = 1;
					cache.logWaitPolling(null, result);
					return result;
				}
			}
		}
		boolean hasToUsePollingThread = cache.hasToUsePollingThread();
		synchronized (cacheLock) {
			// The pass is done: the next one starts from the first property.
			this.index = 0;
			// Reschedules after pollingInterval only while the cache still wants a polling thread,
			// properties remain and the interval is positive; stopPolling sets the interval to 0,
			// which leads to the removal path.
			if (hasToUsePollingThread && this.properties.size() > 0 && this.pollingInterval > 0) {
				cache.logWaitPolling(null, this.pollingInterval);
				return this.pollingInterval;
			}
			cache.removePollingCache(this);
			cache.logFinishPolling(null);
			return 0;
		}
	}

	public void logError(Throwable t) {
		DeviceClassObjectSpiCache.logError(t);
	}
    
}
