package com.zalnoren.mbs.services.zwave.util;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.TimerTask;

/**
 * Manages provided ThreadPoolManager and Timer services.
 */
public class Threads
{
	private ThreadPoolManager tpm;
	private Timer timer;
	private java.util.Timer utilTimer;
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Threads.class);
	
	/**
	 * Small class that enable the Timer and the standard java util Timer implementations work in a correct way.
	 */
	public abstract class Task extends TimerTask implements TimerListener
	{
		/**
		 * Records which timer holds this task so cancel reaches the one that scheduled it; set by
		 * the scheduling methods, not by callers.
		 */
		private boolean isUtil = false;
		
		void setUtilType()
		{
			this.isUtil = true;
		}
		
		void setPSType()
		{
			this.isUtil = false;
		}
		
		@Override
		public boolean cancel()
		{
			if (isUtil)
			{
				return super.cancel();
			}
			else
			{
				// Removes the listener registered with event 0, which matches addTimer; tasks
				// added by notifyAfter with another event are not matched here.
				timer.removeListener(this, 0);
				return true;
			}
		}
		
		/**
		 * Callback from the Timer service; the event code is ignored and the task body runs.
		 */
		public void timer(int event)
		{
			this.run();
		}
		
	}
	
	public void init(ThreadPoolManager tpm) 
	{
		this.tpm = tpm;
	}
	
	public void init(Timer timer) 
	{
		this.timer = timer;
	}
	
	public void execute(Runnable run, String name)
	{
		execute(run, name, 0);		
	}
	
	/**
	 * A positive delay is applied by sleeping on the worker thread, so the thread or pool slot is
	 * held for the whole delay.
	 */
	public void execute(Runnable run0, String name, final long delay)
	{
		Runnable run;
		if (delay > 0)
		{
			final Runnable r = run0;
			run = new Runnable()
			{
				public void run()
				{
					try
					{
						// An interrupt ends the wait early and the task still runs.
						Thread.sleep(delay);
					}
					catch (InterruptedException e)
					{
					}
					r.run();							
				}					
			};
		}
		else
		{
			run = run0;
		}
		
		// Without a ThreadPoolManager each call starts a new plain thread.
		if (tpm != null)
		{
			tpm.execute(run, name);
		}
		else
		{
			Thread exec = new Thread(run, name);
			exec.start();
		}
	}
	
	public void execute(Runnable run, int priority, String name)
	{
		if (tpm != null)
		{
			tpm.execute(run, priority, name);
		}
		else
		{
			Thread exec = new Thread(run, name);
			exec.setPriority(priority);
			exec.start();
		}
	}
	
	/**
	 * Schedules the task on the java.util.Timer fallback.
	 * 
	 * @param r Task to be executed
	 * @param delay after which the task will be scheduled
	 */
	private synchronized void addUtilTimer(Task r, long delay)
	{		
		// Created lazily on first use when no Timer service was provided, and shared by all later
		// fallback tasks.
		if (utilTimer == null)
		{
			utilTimer = new java.util.Timer();
		}
		
		r.setUtilType();
		utilTimer.schedule(r, delay);				
	}
	
	/**
	 * Schedules the task repeatedly on the java.util.Timer fallback.
	 * 
	 * @param r Task to be executed
	 * @param delay after which the task will be scheduled
	 * @param period time between successive executions
	 */
	private synchronized void addUtilTimer(Task r, long delay, long period)
	{		
		if (utilTimer == null)
		{
			utilTimer = new java.util.Timer();
		}
		
		r.setUtilType();
		utilTimer.schedule(r, delay, period);				
	}
	
	public synchronized void addTimer(Task r, long after)
	{
		addTimer(r, 0, after);				
	}
	
	public synchronized void addTimer(Task r, int timerType, long after)
	{
		if (timer != null)
		{
			r.setPSType();
			// Priority is fixed at 5 and the event code is 0.
			timer.addNotifyListener(r, 5, timerType, after, 0);					
		}
		else
		{
			// Types 0 and 2 run once and types 1 and 3 repeat every after milliseconds; other
			// types fail only on the fallback path, because the Timer service receives them
			// unchecked.
			if (timerType == 0 || timerType == 2)
			{				
				addUtilTimer(r, after);
			}
			else if (timerType == 1 || timerType == 3)
			{
				addUtilTimer(r, after, after);
			}
			else
			{
				throw new IllegalArgumentException("Illegal input timer type.");
			}
		}		
	}
	
	public void notifyAfter(TimerListener listener, Task task, int event, long millis)
	{		
		if (timer != null)
		{
			timer.addNotifyListener(listener, 5, 0, millis, event);			
			// Only the local reference is cleared; the Timer service notifies listener and task is
			// not scheduled.
			task = null;
		}
		else
		{			
			addUtilTimer(task, millis);			
		}				
	}		
}
