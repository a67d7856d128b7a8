package com.zalnoren.mbs.impl.services.da.common.timer;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Timer manager.
 *
 */
public class TimerManager
{
	private ThreadPoolManager threadPoolManager;
	private Timer timer;
	private HashSet<TimerThreadElement> cache;

	public TimerManager(ThreadPoolManager threadPoolManager, Timer timer)
	{
		this.threadPoolManager = threadPoolManager;
		this.timer = timer;
		
		cache = new HashSet<TimerThreadElement>(16);
	}
	
	/**
	 * Causes that a timer with the given duration type (one-shot/one-shot with rebounds/
	 * periodic/periodic with rebounds) of the specified period (in milliseconds) to be
	 * scheduled. The specified TimerListener will call 'timer()' method of the notify
	 * listeners if at least one of them is registered on that event.
	 * 
	 * @param listener the notify listener to be informed about the timer event 
	 * @param priority the priority passed to the timer
	 * @param timerType the type of the timer
	 * @param periodMilis the period between timer event occurrence
	 * @param timerEvent the timer event to be used for the TimerListener's call 
	 * 					 (the time when notifications will be sent)
	 */
	public void addNotifyListener(TimerThreadListener listener, int priority, int timerType, 
			long periodMilis, int timerEvent) {
		
		// timer types 0 and 2 are the one-shot variants
		boolean isOneShot = timerType == 0 || timerType == 2;
		// Callers with the same listener and event share one element. Its one-shot flag is fixed
		// when first created, so a later call with a different timer type still uses the first
		// flag.
		TimerThreadElement timerThread = getElement(listener, isOneShot, timerEvent);
		
		// Registered with the timer even when the element came from the cache, so the timer sees
		// the same listener object.
		timer.addNotifyListener(timerThread, priority, timerType, periodMilis, timerEvent);
	}
	
	private TimerThreadElement getElement(TimerThreadListener listener, boolean isOneShot, int timerEvent) {
		TimerThreadElement timerThread;
		
		// Lookup and insert happen under one lock, so two threads cannot create two elements for
		// the same pair.
		synchronized (cache) { 
			timerThread = getCacheElement(listener, timerEvent);		
			if (timerThread == null) {
				timerThread = new TimerThreadElement(this);
				timerThread.set(listener, isOneShot, timerEvent);
				cache.add(timerThread);
			}
		}
		
		return timerThread;
	}

	/**
	 * Matches by listener identity and event; callers must hold the cache lock.
	 */
	private TimerThreadElement getCacheElement(TimerThreadListener listener, int timerEvent) {
		for (TimerThreadElement element : cache) {
			 if (element.equals(listener, timerEvent)) {
				 return element;
			 }
		}
		
		return null;
	}
	
	/**
	 * Removes the notify listener registered for the specified timer event from the timer.
	 *  
	 * @param listener the listener to be removed from the timer
	 * @param timerEvent the timer event on which the listener was registered
	 */
	public void removeListener(TimerThreadListener listener, int timerEvent) {
		TimerThreadElement timerThread = null;
		
		// Only the cache update is locked; the timer call below runs after the lock is released.
		synchronized (cache) {
			Iterator<TimerThreadElement> iterator = cache.iterator();
			while(iterator.hasNext()) {
				TimerThreadElement element = iterator.next();
				if (element.equals(listener, timerEvent)) {
					iterator.remove();
					timerThread = element;
					break;
				}
			}
		}
		
		// Nothing is passed to the timer for a pair that was never added or has already fired as a
		// one-shot.
		if (timerThread == null) {
			return;
		}
		
		timer.removeListener(timerThread, timerEvent);
	}

	/**
	 * Removes the specified timer thread from the cache of timer threads.
	 * 
	 * @param timerThread the timer thread to be removed from the cache
	 * @return true if the specified timer thread is successfully removed.
	 */
	public boolean removeElement(TimerThreadElement timerThread) {
		synchronized (cache) {
			return cache.remove(timerThread);
		}
	}

	public ThreadPoolManager getThreadPoolManager() {
		return threadPoolManager;
	}

}
