/*
 * Keeps the driver's timing values and one color-loop flag in static fields shared across the
 * process. update fills them from a configuration dictionary, and toStringConfig renders them as
 * one line. Each field holds its Java default (zero or false) until a dictionary supplies it.
 */
package com.zalnoren.mbs.impl.services.philipshue;

import java.util.Dictionary;

public class HueConfiguration {
	
	public static long heartbeatTimeIntervalMillis;
	public static long bridgeConnectionAttemptDelayTimeMillis;
	public static long selectToNoneTransitionDelayTimeMillis;
	public static long longSelectToNoneTransitionDelayTimeMillis;
	public static boolean isColorEventsDuringColorLoopDisabled;

	/**
	 * Copies only the recognised keys that are present. An absent key leaves the earlier value in
	 * place, so a partial dictionary changes only the fields it names. A null or empty dictionary
	 * changes nothing.
	 */
	public static void update(Dictionary<String, ?> configProps) {
		if (null == configProps || configProps.isEmpty()) {
			return;
		}
		
		Object tempObject = null;
		
		tempObject = configProps.get("heartbeatTimeIntervalMillis");
		if (tempObject != null) {
			// The cast unboxes a Long, so a value stored as another type, such as an Integer or a
			// String, throws ClassCastException and the keys after it are not applied.
			heartbeatTimeIntervalMillis = (long) tempObject;
		}
		
		tempObject = configProps.get("bridgeConnectionAttemptDelayTimeMillis");
		if (tempObject != null) {
			bridgeConnectionAttemptDelayTimeMillis = (long) tempObject;
		}
		
		tempObject = configProps.get("selectToNoneTransitionDelayTimeMillis");
		if (tempObject != null) {
			selectToNoneTransitionDelayTimeMillis = (long) tempObject;
		}
		
		tempObject = configProps.get("longSelectToNoneTransitionDelayTimeMillis");
		if (tempObject != null) {
			longSelectToNoneTransitionDelayTimeMillis = (long) tempObject;
		}

		tempObject = configProps.get("isColorEventsDuringColorLoopDisabled");
		if (tempObject != null) {
			isColorEventsDuringColorLoopDisabled = (boolean) tempObject;
		}
	}
	
	public static String toStringConfig() {
		StringBuffer buff = new StringBuffer(100);
		buff.append("heartbeatTimeIntervalMillis= ").append(heartbeatTimeIntervalMillis);
		buff.append(", bridgeConnectionAttemptDelayTimeMillis= ").append(bridgeConnectionAttemptDelayTimeMillis);
		buff.append(", selectToNoneTransitionDelayTimeMillis= ").append(selectToNoneTransitionDelayTimeMillis);
		buff.append(", longSelectToNoneTransitionDelayTimeMillis= ").append(longSelectToNoneTransitionDelayTimeMillis);
		buff.append(", isColorEventsDuringColorLoopDisabled= ").append(isColorEventsDuringColorLoopDisabled);
		
		return buff.toString();
	}

}
