/*
 * Bridges a Timer callback to a pool thread: timer hands this element to the thread pool, and run
 * calls the stored listener with the stored event. For a one-shot element, timer first removes it
 * from the TimerManager cache and skips dispatch if it was already gone, so it dispatches at most
 * once.
 */
package com.zalnoren.mbs.impl.services.da.common.timer;

import com.zalnoren.util.timer.TimerListener;

public class TimerThreadElement implements Runnable, TimerListener
{
	private TimerManager timerManager;
	private TimerThreadListener listener;
	private boolean isOneShot;
	private int event;

	public TimerThreadElement(TimerManager timerManager)
	{
		this.timerManager = timerManager;
	}

	public void set(TimerThreadListener listener, boolean isOneShot, int event)
	{	
		this.listener = listener;
		this.isOneShot = isOneShot;
		this.event = event;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, matching by listener identity and event, so
	 * the cache's HashSet still compares elements by identity.
	 */
	public boolean equals(TimerThreadListener listener, int timerEvent) {
		return this.listener == listener && this.event == timerEvent;
	}

	public void timer(int timerEvent)
	{
		if (isOneShot) {
			if (!timerManager.removeElement(TimerThreadElement.this)) {
				return;
			}
		}

		timerManager.getThreadPoolManager().execute(this, "Device Access Timer");
	}

	public void run()
	{
		// The event stored by set is passed, not the timerEvent argument that timer received.
		listener.timerThread(event);
	}
}
