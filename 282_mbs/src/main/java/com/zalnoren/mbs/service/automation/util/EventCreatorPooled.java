package com.zalnoren.mbs.service.automation.util;

import com.zalnoren.mbs.services.eventadmin.EventLocker;
import com.zalnoren.mbs.services.eventadmin.EventPool;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * This class can help producers of automation events. In particular, the
 * events used by the automation engine are pooled and instances of this class
 * allow to make use of this pooling optimization for events.
 *
 */

public class EventCreatorPooled extends EventCreator implements EventLocker {

	/**
	 * If no pooling should be used by the event creator, the automation.eventpool.turn0ff
	 * system property can be set to true.
	 */
	public static boolean withoutPool = Boolean.getBoolean("automation.eventpool.turn0ff");

	
	public Hashtable newProperties() {
		// The pooled table has to come back through allPostFinish; a table taken here but never
		// used in newEvent is not returned to the pool.
		return withoutPool ? new Hashtable(5) : (Hashtable)propsPool.getObject();
	}

	
	public Event newEvent(String topic, Dictionary properties) {
		Event event;
		
		if(withoutPool) {
			event = new Event(topic, properties);
		} else {
			event = EventPool.getEvent(topic, properties, this);	
			// Keeps the table tied to the event so allPostFinish can clear it and send it back to
			// the pool once all posts are done.
			event2props.put(event, properties);
		}
		
		return event;
	}

	
	public void allPostFinish(Event event) {
		// A missing entry (an unpooled event, or a second call) skips the properties release but
		// still releases the event.
		Hashtable props = (Hashtable) event2props.remove(event);

		if(props != null) {
			// Cleared before it goes back to the pool, so the next user gets an empty table.
			props.clear();
			propsPool.releaseObject(props);
		}

		EventPool.releaseEvent(event, this);
	}

	
	/**
	 * A pool of Hashtable instances; the two 4s are the pool's sizing arguments.
	 */
	private final ObjectPool propsPool = new ObjectPool(Hashtable.class, 4, 4);
	private final Hashtable event2props = new Hashtable(5);
}
