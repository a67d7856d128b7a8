/*
 * Holds, in a class that cannot be instantiated, the keys shared by the notification code. These
 * are an event topic formed by appending SEND to a private base path and the UID of the
 * administration service. They also include property names for the send, read, acknowledge,
 * expiration and remove operations, and keys for the notification fields.
 */
package com.welvera.domovea.notifications.constants;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

public final class NotificationConstants {

	@CoverageIgnore(reason="trivial")
	private NotificationConstants() {
		// Hide default constructor
	}
	
	//
	// Communication event
	//
	private static final String	NOTIFICATION_EVENT							= "com/welvera/domovea/services/notifications/NotificationEvent/";
	public static final int		EVENT_NOTIFICATION_BEAN_ID					= 1;

	/**
	 * Event topic used to send a notification.
	 * 
	 */
	public static final String	TOPIC_NOTIFICATION_SEND						= NOTIFICATION_EVENT + "SEND";

	//
	// FIM notification properties
	//
	public static final String	NOTIFICATION_ADMIN_UID						= "fim:notifications:NotificationAdmin";
	/**
	 * NOTIFICATION_KEY and the keys below are plain strings with no link between them, so renaming
	 * one value changes only that key.
	 */
	public static final String	NOTIFICATION_KEY							= "notificationBean";
	public static final String	PROPERTY_SEND_NOTIFICATION					= "sendNotification";
	public static final String	PROPERTY_READ_NOTIFICATION					= "readNotification";
	public static final String	PROPERTY_ACKNOWLEDGMENT_NOTIFICATION		= "acknowledgeNotification";
	/**
	 * This has the same text as KEY_EXPIRATION and NotificationBean.BEAN_EXPIRATION, but the
	 * constants are separate, so changing one does not change the others.
	 */
	public static final String	PROPERTY_EXPIRATION_NOTIFICATION			= "expiration";
	public static final String	PROPERTY_REMOVE_NOTIFICATION				= "remove";
	public static final String	KEY_NOTIFICATION_ID							= "notificationId";
	/**
	 * Several KEY_ values, such as title, message, acknowledgmentType, priority, resources and
	 * itemTimestamp, equal NotificationBean's BEAN_ property names.
	 */
	public static final String	KEY_TITLE									= "title";
	public static final String	KEY_MESSAGE									= "message";
	public static final String	KEY_ACKNOWLEDGMENT_TYPE						= "acknowledgmentType";
	public static final String	KEY_PRIORITY								= "priority";
	public static final String	KEY_RESOURCES								= "resources";
	public static final String	KEY_ITEM_TIMESTAMP							= "itemTimestamp";
    public static final String KEY_EXPIRATION                     = "expiration";
    public static final String  KEY_DISPLAY_NAME                    = "displayName";
    
}
