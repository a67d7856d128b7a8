/*
 * Models the alert notification control point commands as six immutable constants, each holding a
 * code, a description and that code's byte encoding built once at class load. The constructor is
 * private, so these constants are the only instances, and the class offers no lookup from a code,
 * so callers pick a constant directly.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

public final class AlertCommandID {
	
	/**
	 * Codes run 0 to 5, and enable and disable commands pair up by category; for example, 0
	 * enables and 2 disables new incoming alert notification.
	 */
	private static final short VALUE_ENABLE_NEW_INCOMING_ALERT_NOTIFICATION = 0;
	private static final short VALUE_ENABLE_UNREAD_CATEGORY_STATUS = 1;
	private static final short VALUE_DISABLE_NEW_INCOMING_ALERT_NOTIFICATION = 2;
	private static final short VALUE_DISABLE_UNREAD_CATEGORY_STATUS = 3;
	private static final short VALUE_NOTIFY_NEW_INCOMING_ALERT = 4;
	private static final short VALUE_NOTIFY_UNREAD_CATEGORY_STATUS = 5;
	
	private static final String INFO_ENABLE_NEW_INCOMING_ALERT_NOTIFICATION = "Enable New Incoming Alert Notification";
	private static final String INFO_ENABLE_UNREAD_CATEGORY_STATUS = "Enable Unread Category Status Notification";
	private static final String INFO_DISABLE_NEW_INCOMING_ALERT_NOTIFICATION = "Disable New Incoming Alert Notification";
	private static final String INFO_DISABLE_UNREAD_CATEGORY_STATUS = "Disable Unread Category Status Notification";
	private static final String INFO_NOTIFY_NEW_INCOMING_ALERT = "Notify New Incoming Alert immediately";
	private static final String INFO_NOTIFY_UNREAD_CATEGORY_STATUS = "Notify Unread Category Status immediately";
	
	/**
	 * Each constant encodes its code with BtUtils during class initialization, so an exception
	 * from that call would surface as a class initialization error.
	 */
	public static final AlertCommandID ENABLE_NEW_INCOMING_ALERT_NOTIFICATION = new AlertCommandID(VALUE_ENABLE_NEW_INCOMING_ALERT_NOTIFICATION, INFO_ENABLE_NEW_INCOMING_ALERT_NOTIFICATION);
	public static final AlertCommandID ENABLE_UNREAD_CATEGORY_STATUS = new AlertCommandID(VALUE_ENABLE_UNREAD_CATEGORY_STATUS, INFO_ENABLE_UNREAD_CATEGORY_STATUS);
	public static final AlertCommandID DISABLE_NEW_INCOMING_ALERT_NOTIFICATION = new AlertCommandID(VALUE_DISABLE_NEW_INCOMING_ALERT_NOTIFICATION, INFO_DISABLE_NEW_INCOMING_ALERT_NOTIFICATION);
	public static final AlertCommandID DISABLE_UNREAD_CATEGORY_STATUS = new AlertCommandID(VALUE_DISABLE_UNREAD_CATEGORY_STATUS, INFO_DISABLE_UNREAD_CATEGORY_STATUS);
	public static final AlertCommandID NOTIFY_NEW_INCOMING_ALERT = new AlertCommandID(VALUE_NOTIFY_NEW_INCOMING_ALERT, INFO_NOTIFY_NEW_INCOMING_ALERT);
	public static final AlertCommandID NOTIFY_UNREAD_CATEGORY_STATUS = new AlertCommandID(VALUE_NOTIFY_UNREAD_CATEGORY_STATUS, INFO_NOTIFY_UNREAD_CATEGORY_STATUS);
	
	private final short value;
	private final String info;
	private final byte[] data;
	
	private AlertCommandID(short value, String info) {
		this.value = value;
		this.info = info;
		// format 17 (0x11): unsigned 8-bit value
		this.data = BtUtils.characteristicSetIntValue(value, 17);
	}

	public short getValue() {
		return value;
	}
	
	public String getInformation() {
		return info;
	}

	/**
	 * Returns the array built in the constructor, not a copy, so every caller of a given constant
	 * shares it.
	 */
	public byte[] getBytesData() {
		return data;
	}
	
	public String toString() {
		// Capacity 50 is only an initial size; the builder grows as needed for longer
		// descriptions.
		StringBuilder sb = new StringBuilder(50);
		sb.append("[AlertCommandID]").append(" value: ").append(value).append(", info: ").append(info);
		return sb.toString();
	}
}
