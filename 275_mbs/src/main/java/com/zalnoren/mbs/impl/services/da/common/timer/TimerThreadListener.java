package com.zalnoren.mbs.impl.services.da.common.timer;

/**
 * Timer thread listener.
 *
 */
public interface TimerThreadListener
{
	/**
	 * Called from a pool thread when a timer event occurs.
	 * 
	 * @param timerEvent the type of the event occurred. <code>int</code>.
	 */
	public void timerThread(int timerEvent);
}
