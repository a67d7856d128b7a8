/*
 * Polls one cache property on its own thread, passing false to cache.process where PollingCache
 * passes true, and uses the property's own interval as the delay before the next run.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.internal.thread.PollingThread;

public class PollingProperty extends PollingThread {
	private DeviceClassObjectSpiCache cache;
	private CacheProperty property;
	private Object cacheLock;

	public PollingProperty(DeviceClassObjectSpiCache cache, CacheProperty property, Object cacheLock) {
		this.cache = cache;
		this.property = property;
		this.cacheLock = cacheLock;
	}
	
	public CacheProperty getProperty() {
		return property;
	}

	protected TimerManager getTimerManager() {
		return cache.getHomeDeviceSpiImpl().getSpiDeviceManager().getTimerManager();
	}
	
	public long processPolling() {
		cache.process(property, false);
		boolean hasToUsePollingThread = cache.hasToUsePollingThread(); 
		synchronized (cacheLock) {
			long result = property.getPollingInterval();
			// Goes on only while the cache still wants a polling thread and the interval is
			// positive; an interval of 0 or less makes this a one-time read that drops the thread
			// from the cache and returns 0.
			if (hasToUsePollingThread && result > 0) {
				cache.logWaitPolling(property, result);
				return result;
			}
			cache.removePollingProperty(this);
			return 0;
		}
	}

	public void logError(Throwable t) {
		DeviceClassObjectSpiCache.logError(t);
	}
    
}
