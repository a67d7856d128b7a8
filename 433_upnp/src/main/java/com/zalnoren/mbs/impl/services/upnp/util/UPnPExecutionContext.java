package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.timer.TimerListener;

/**
 * Lifecycle and timer hooks the UPnP framework uses; start is called before timer listeners are
 * added and stop at disposal.
 */
public interface UPnPExecutionContext {

	/**
	 * Allows the UPnP framework to configure the execution context instance
	 */
	  public void start();

	  /**
	   *Allows the UPnP framework to dispose the execution context instance
	   */
	  public void stop();

	  /**
	   * notifyTimeout is a delay in milliseconds before the listener is notified.
	   */
	  public void addTimerListener(TimerListener listener, int eventType, long notifyTimeout);

	  public void removeTimerListener(TimerListener listener, int eventType);

}
