/*
 * Turns per-request STARTED and END events into one DOWNLOAD_STARTED / DOWNLOAD_FINISHED pair for
 * a burst of requests. A monitored STARTED posts DOWNLOAD_STARTED only while eventStarted is
 * false, then removes this component from the timer. Each END arms a one-shot timer, and its
 * callback posts DOWNLOAD_FINISHED and clears the flag. The event handler and the timer callback
 * are both synchronized, so they never interleave on eventStarted.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.RequestProcessingMonitor;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

@Component
@Service
@Properties(value = { @Property(name = "event.topics", value = {
		"com/welvera/knxng/services/requestEvent/Request/STARTED",
		"com/welvera/knxng/services/requestEvent/Request/END" }) })
public class RequestProcessingMonitorImpl extends AbstractAsyncEventHandler
		implements RequestProcessingMonitor, TimerListener, EventHandler {

	// Quiet delay in milliseconds after an END before DOWNLOAD_FINISHED is posted.
	private static final int TIMER_PERIOD_MS = 2000;

	// Services.
	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private Timer timer;

	// Members.
	private boolean eventStarted = false;

	@Override
	public synchronized void doHandleEvent(Event event) {

		if (isMonitored(event)) {
			switch (event.getTopic()) {
			case "com/welvera/knxng/services/requestEvent/Request/STARTED":
				// Only the first STARTED of a burst posts DOWNLOAD_STARTED; later STARTED events
				// only touch the timer.
				if (!eventStarted) {
					eventAdmin
							.postEvent(new Event(
									"com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_STARTED",
									(Map) null));
					this.eventStarted = true;
				}
				// The start event has the priority.
				timer.removeListener(this, 0);
				break;

			case "com/welvera/knxng/services/requestEvent/Request/END":
			// Any topic other than STARTED falls through here, so it arms the timer exactly as END
			// does.
			default:
				// One-shot notification after the timer period.
				timer.addNotifyListener(this, 1, 0, TIMER_PERIOD_MS, 0);
				break;
			}
		}
	}

	/**
	 * Test if the event received is monitored.
	 * 
	 * @param event
	 * @return true if the event is monitored
	 */
	private boolean isMonitored(Event event) {
		// Boolean.FALSE excludes the event, while a missing flag or a String "false" leaves it
		// monitored.
		Object isMonitored = event.getProperty("monitored");
		// Events without a boolean flag are considered monitored.
		return !(isMonitored instanceof Boolean) || Boolean.valueOf(((Boolean) isMonitored).booleanValue());
	}

	@Override
	public synchronized void timer(int timerId) {
		this.eventAdmin.postEvent(new Event(
				"com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED",
				(Map) null));
		// Clearing the flag lets the next STARTED post DOWNLOAD_STARTED again.
		this.eventStarted = false;
	}

	public boolean isStarted() {
		return this.eventStarted;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// The identity check keeps a late unbind of a replaced service from clearing its newer
		// replacement.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}
}
