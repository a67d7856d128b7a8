package com.zalnoren.mbs.services.systemtime;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Posted when the system time changed, on the topic {@link #TOPIC}, with the properties "newTime"
 * and "oldTime" (Long, milliseconds since the epoch).
 */
public class SystemTimeEvent extends Event {

	/** The topic of the event. */
	public static final String TOPIC = "com/zalnoren/mbs/util/systemtime/SystemTimeEvent/CHANGED";

	/**
	 * A change from oldTime to newTime.
	 */
	public SystemTimeEvent(long newTime, long oldTime) {
		super(TOPIC, properties(newTime, oldTime));
	}

	/**
	 * A change by the given difference that just happened (now is the new time).
	 */
	public SystemTimeEvent(long difference) {
		super(TOPIC, byDifference(difference));
	}

	private static Map<String, Object> byDifference(long difference) {
		// The new time is taken when the event is built. A difference of 5000 gives oldTime = now
		// - 5000, i.e. the clock was set 5 s ahead.
		long now = System.currentTimeMillis();
		return properties(now, now - difference);
	}

	private static Map<String, Object> properties(long newTime, long oldTime) {
		Map<String, Object> props = new HashMap<String, Object>();
		// Both are boxed as Long, so receivers read the two properties with the same cast.
		props.put("newTime", Long.valueOf(newTime));
		props.put("oldTime", Long.valueOf(oldTime));
		return props;
	}
}
