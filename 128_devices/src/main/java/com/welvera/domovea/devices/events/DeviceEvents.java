package com.welvera.domovea.devices.events;

/**
 * Class which gathers all events in the device module.
 * 
 *
 */
public class DeviceEvents {


	/**
	 * All Device events are based on this base item. Every one of them should use it a prefix if needed 
	 */
	public static final String DEVICE_BASE_EVENT_TOPIC="com/welvera/domovea/devices/";
	
	/**
	 * Event topic to send and listen to device sync with bus
	 */
	public static final String DEVICE_SYNC_EVENT_TOPIC=DEVICE_BASE_EVENT_TOPIC+"SyncingEvent";
	
	/**
	 * Event topic for cRUD on device event
	 */
	public static final String DEVICE_BASE_CRUD_EVENT_TOPIC=DEVICE_BASE_EVENT_TOPIC+"crud/";
	
	/**
	 * Event topic all cRUD on device event
	 */
	public static final String DEVICE_ALL_CRUD_EVENT_TOPIC=DEVICE_BASE_CRUD_EVENT_TOPIC+"*";
	
	/**
	 * Event topic for 'device creation' event
	 */
	public static final String DEVICE_CREATE_EVENT_TOPIC=DEVICE_BASE_CRUD_EVENT_TOPIC + "CREATE";
	
	/**
	 * Event topic for 'device update' event
	 */
	public static final String DEVICE_UPDATE_EVENT_TOPIC=DEVICE_BASE_CRUD_EVENT_TOPIC + "UPDATE";
	
	/**
	 * Event topic for 'device deletion' event
	 */
	public static final String DEVICE_DELETE_EVENT_TOPIC=DEVICE_BASE_CRUD_EVENT_TOPIC + "DELETE";
	
    /**
	 * Property for the event where the adapter is provided
	 */
    public static final String ADAPTER_EVENT_PROP = "deviceAdapter";
    
    /**
	 * Property for the event where the device uid is provided
	 */
	public static final String DEVICE_UID_EVENT_PROP="device.uid";

	/**
	 * Property for the event where the uid is provided.
	 */
	public static final String UID_EVENT_PROP="uid";
	
	/**
	 * Property for the event where the fi device uid is provided.
	 */
	public static final String FI_DEVICE_UID_EVENT_PROP="fi.device.uid";
	
	/**
	 * Property for the event where the device type is provided
	 */
	public static final String DEVICE_TYPE_EVENT_PROP="deviceType";
	
	/**
	 * Property for the event where the device adapter is provided
	 */
	public static final String DEVICE_ADAPTER_EVENT_PROP=ADAPTER_EVENT_PROP;
	
	/**
	 * Property for the event where the device family is provided
	 */
	public static final String DEVICE_FAMILY_EVENT_PROP="deviceFamily";
	
	/**
	 * Constant for the KNX domain and adapter name in the {@link DeviceEvents#DEVICE_ADAPTER_EVENT_PROP} 
	 */
	public static final String KNX_ADAPTER_EVENT_PROP="KNX";	
	
	
	
	/**
	 * Private constructor because the class is a utility and may not be constructed
	 * 
	 */
	private DeviceEvents(){}
}
