package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attributes for the Z-Wave Notification Command Class used by the service component
 * interfaces of a Z-Wave&reg; service component, i.e. SensorGroup.
 */
@ProviderType
public interface NotificationAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.notification.";
	
	/**
	 * The type of the notification.
	 */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "SMOKE".
	 */
	int TYPE_SMOKE = 1;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "CO".
	 */
	int TYPE_CO = 2;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "CO2".
	 */
	int TYPE_CO2 = 3;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "HEAT".
	 */
	int TYPE_HEAT = 4;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "WATER".
	 */
	int TYPE_WATER = 5;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "ACCESS CONTROL".
	 */
	int TYPE_ACCESS_CONTROL = 6;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "BURGLAR".
	 */
	int TYPE_BURGLAR = 7;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "POWER MANAGEMENT".
	 */
	int TYPE_POWER_MANAGEMENT = 8;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "SYSTEM".
	 */
	int TYPE_SYSTEM = 9;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "EMERGENCY".
	 */
	int TYPE_EMERGENCY = 10;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "CLOCK".
	 */
	int TYPE_CLOCK = 11;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "APPLIANCE".
	 */
	int TYPE_APPLIANCE = 12;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "HOME HEALTH".
	 */
	int TYPE_HOME_HEALTH = 13;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "SIREN".
	 */
	int TYPE_SIREN = 14;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "WATER VALVE".
	 */
	int TYPE_WATER_VALVE = 15;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "WEATHER".
	 */
	int TYPE_WEATHER = 16;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "IRRIGATION".
	 */
	int TYPE_IRRIGATION = 17;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_TYPE} that indicates the notification type
	 * is "GAS".
	 */
	int TYPE_GAS = 18;
}
