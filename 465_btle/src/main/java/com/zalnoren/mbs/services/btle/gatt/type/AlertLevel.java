/*
 * Models alert levels as three immutable constants with codes 0 to 2 and a label, registered in a
 * map so the static lookup turns a received code back into the shared instance; it carries no byte
 * encoding.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

public final class AlertLevel {
	
	private static final short VALUE_NO_ALERT = 0;
	public static final AlertLevel NO_ALERT = new AlertLevel(VALUE_NO_ALERT, "No Alert");
	
	private static final short VALUE_MILD_ALERT = 1;
	public static final AlertLevel MILD_ALERT = new AlertLevel(VALUE_MILD_ALERT, "Mild Alert");
	
	private static final short VALUE_HIGH_ALERT = 2;
	public static final AlertLevel HIGH_ALERT = new AlertLevel(VALUE_HIGH_ALERT, "High Alert");
	
	private final short value;
	private final String info;
	
	/**
	 * Declared after the constants so they are already built when the static block fills the map.
	 */
	private static final Map<Short, AlertLevel> INSTANCES = new HashMap<Short, AlertLevel>();
	static {
		INSTANCES.put(VALUE_NO_ALERT, NO_ALERT);
		INSTANCES.put(VALUE_MILD_ALERT, MILD_ALERT);
		INSTANCES.put(VALUE_HIGH_ALERT, HIGH_ALERT);
	}

	private AlertLevel(short value, String info) {
		this.value = value;
		this.info = info;
	}

	/**
	 * Returns null for any code other than 0, 1 or 2; for example, getAlertLevel((short) 3)
	 * returns null.
	 */
	public static AlertLevel getAlertLevel(short value) {
		return INSTANCES.get(value);
	}
	
	public short getValue() {
		return value;
	}

	public String getInformation() {
		return info;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("[AlertLevel]").append(" value: ").append(value).append(", info: ").append(info);
		return sb.toString();
	}
}
