package com.zalnoren.mbs.services.eventadmin;

import org.osgi.service.event.Event;

/**
 * The sender of events taken from the {@link EventPool}: it holds each such event until every post
 * of it is over, and then gives it (and what it lent the event) back.
 */
public interface EventLocker {

	/**
	 * Every post of the event is over; the locker releases it to the pool.
	 */
	void allPostFinish(Event event);
}
