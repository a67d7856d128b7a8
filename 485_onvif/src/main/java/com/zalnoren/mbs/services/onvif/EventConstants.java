package com.zalnoren.mbs.services.onvif;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Topic and property names for events published by the ONVIF API. Topics use slash-separated
 * segments under one common prefix, while the property keys are plain names. A handler that
 * filters on the common prefix followed by a wildcard receives every topic defined here. The three
 * dialect constants are full URIs instead of topics and must be sent to devices exactly as
 * written, since devices compare them literally.
 */
@ProviderType
public interface EventConstants {

	/**
	 * A topic for the device permission notification published by this API.
	 */
	public static final String TOPIC_NOTIFICATION = "com/zalnoren/mbs/services/onvif/notification";

	/**
	 * The identifier of the ONVIF device
	 */
	public static final String REG_PROP_ONVIF_ID = "onvifId";

	/**
	 * A topic for the added to the devices list device notification published by this API.
	 */
	public static final String TOPIC_DEVICE_ADDED = "com/zalnoren/mbs/services/onvif/added";

	/**
	 * A topic for the removed from the devices list device notification published by this API.
	 */
	public static final String TOPIC_DEVICE_REMOVED = "com/zalnoren/mbs/services/onvif/removed";

	/**
	 * A topic for the onvif device service availability public notification
	 */
	public static final String TOPIC_DEVICE_UPDATED = "com/zalnoren/mbs/services/onvif/updated";

	/**
	 * The property defines the ONVIF device identifier. This String property is used in the notification which signals
	 * a change in the availability of the ONVIF device.
	 */
	public static final String PROPERTY_DEVICE_ID = "deviceId";

	/**
	 * The property defines the availability status of the ONVIF device. This Boolean property is used in the
	 * notification which signals a change in the availability of the ONVIF device.
	 */
	public static final String PROPERTY_ONLINE_STATUS = "online";

	/**
	 * A property defines the subscription reference. This String property is used in the event from ONVIF device which
	 * signals a change in the event subscription.
	 */
	public static final String PROPERTY_SUBSCRIPTION_REFERENCE = "subscriptionReference";

	/**
	 * the topic of the received message. This String property is used in the event from ONVIF device which signals a
	 * change in the event subscription.
	 */
	
	public static final String PROPERTY_NOTIFICATION_TOPIC = "notificationTopic";

	/**
	 * The name attribute of the message
	 */
	public static final String PROPERTY_DATA_ITEM_NAME = "dataItemName";

	/**
	 * The Value attribute of the message.
	 */
	public static final String PROPERTY_DATA_ITEM_VALUE = "dataItemValue";

	/**
	 * A topic for the event when the discovery state changes.
	 */
	public static final String TOPIC_DISCOVERY_CHANGED = "com/zalnoren/mbs/services/onvif/discovery";

	/**
	 * the Discovering status of the notification. This property is used in the event which signals a change in the
	 * discovery state.
	 */
	public static final String PROPERTY_DISCOVERY_STATE = "Discovering";

	/**
	 * A topic for the event when a new ONVIF device is discovered and metadata are obtained
	 */
	public static final String TOPIC_DISCOVERED_DEVICE = "com/zalnoren/mbs/services/onvif/discovered";

	/**
	 * The newly discovered device. This property is used in the event that signals new discovered device.
	 */
	public static final String PROPERTY_DISCOVERED_DEVICE = "DiscoveredDevice";

	/**
	 * A topic for when the trusted certificates of the ONVIF devices has been changed which requires verification
	 */
	public static final String TOPIC_TLS_CONFIGURATION_CHANGED = "com/zalnoren/mbs/services/onvif/tlsconfig";

	/**
	 * Dialect that MUST be supported Notification Producers for Basic Notification. (WSN)
	 */
	public static final String TOPIC_EXPRESSION_CONCRETE_DIALECT = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete";

	/**
	 * Dialect that MUST be supported Notification Producers for Basic Notification. (ONVIF)
	 */
	public static final String TOPIC_EXPRESSION_CONCRETE_SET_DIALECT = "http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet";

	/**
	 * Dialect that MUST be supported Notification Producers for Basic Notification. (MessageContent)
	 */
	public static final String MESSAGE_CONTENT_DIALECT = "http://www.pellatec.org/ver10/tev/messageContentFilter/ItemFilter";

	/**
	 * The created or updated topic's device info.
	 */
	public static final String TOPIC_DEVICE_INFO_UPDATED = "com/zalnoren/mbs/services/onvif/deviceinfo";

	/**
	 * Notify the client that the topic set for this service has been changed
	 */
	public static final String PROPERTY_TOPIC_SET_UPDATED = "topicSetUpdated";

	/**
	 * The topic's device info.
	 */
	public static final String PROPERTY_DEVICE_INFO = "deviceInfo";

	/**
	 * The Label of notification
	 */
	public static final String PROPERTY_LABEL = "label";

	/**
	 * The operation of a property
	 */
	public static final String PROPERTY_OPERATION = "operation";

	/**
	 * Simple Items of source.
	 */
	public static final String PROPERTY_SOURCE_SIMPLE_ITEMS = "sourceSimpleItems";

	/**
	 * Element items of source.
	 */
	public static final String PROPERTY_SOURCE_ELEMENT_ITEMS = "sourceElementItems";

	/**
	 * Simple items of key.
	 */
	public static final String PROPERTY_KEY_SIMPLE_ITEMS = "keySimpleItems";

	/**
	 * Element items of key.
	 */
	public static final String PROPERTY_KEY_ELEMENT_ITEMS = "keyElementItems";

	/**
	 * Simple items of data.
	 */
	public static final String PROPERTY_DATA_SIMPLE_ITEMS = "dataSimpleItems";

	/**
	 * Element items of data.
	 */
	public static final String PROPERTY_DATA_ELEMENT_ITEMS = "dataElementItems";

	/**
	 * The operation applied to a property item.
	 */
	public enum PropertyOperation {
		/**
		 * The item is added via the event.
		 */
		INITIALIZED("INITIALIZED"),
		/**
		 * The item is changed via the event.
		 */
		CHANGED("CHANGED"),
		/**
		 * The item is deleted from the list
		 */
		DELETED("DELETED");

		/**
		 * Keeps the wire string apart from the constant name, so a constant can be renamed later
		 * without changing the values that listeners receive in events.
		 */
		private final String value;

		/**
		 * Every constant currently passes its own name, so getValue() and name() give the same
		 * result today, for example CHANGED gives "CHANGED".
		 */
		private PropertyOperation(String value) {
			this.value = value;
		}

		/**
		 * Returns the value of the operation for this enumeration element.
		 *
		 * @return The value of the operation for this enumeration element.
		 */
		public String getValue() {
			// Listeners should compare against this string instead of using ordinal(), because
			// ordinals shift if constants are reordered or a new one is inserted.
			return this.value;
		}
	}
}
