/*
 * Deprecated contract for one managed device. It holds descriptive strings with getters and
 * setters, a UID, an int status, and device class objects looked up by class name or by Java type.
 * A parent and children are reachable either as objects or as UIDs, and the device also has an
 * error object and a string property map. The String constants are key names and the int constants
 * are status codes.
 */
package com.zalnoren.mbs.services.hdm;

import java.util.Map;

public interface HomeDevice {
    @Deprecated
    String NAME = "name";
	@Deprecated
    String STATUS = "status";
    @Deprecated
    String VENDOR = "vendor";
    @Deprecated
    String VERSION = "version";
    @Deprecated
    String TIMESTAMP_ADDED = "timestamp.added";
    @Deprecated
    String ADAPTER = "adapter";
	String DEVICE_CLASSES = "device.classes";
	
	String UID = "UID";
	
	String PARENT_UID = "parent.UID";
	
	@Deprecated
    String TYPE = "type";
	
	String MODEL = "model";
	
	String TYPE_CONTROLLER = "Controller";
	
	String CONTROLLER_ID = "controller.id";
	
	String SECURE = "secure";
	
	String SERIAL_NUMBER = "serial.number";
	
	String FIRMWARE_VENDOR = "firmware.vendor";
	
	String FIRMWARE_VERSION = "firmware.version";
	
    @Deprecated
    String ERROR_CODE = "error.code";
    @Deprecated
    String ERROR_MESSAGE = "error.message";
    
    /**
     * Status codes are not contiguous: 3 and 4 are unassigned, and REMOVED is the only negative
     * value.
     */
    int STATUS_REMOVED = -1;
    int STATUS_NOT_INITIALIZED = 0;
    int STATUS_OFFLINE = 1;
    int STATUS_ONLINE = 2;
    
    int STATUS_INITIALIZING = 5;
    int STATUS_NOT_CONFIGURED = 6;
    int STATUS_REMOVING = 7;
    int STATUS_FIRMWARE_UPDATING = 8;
    
    @Deprecated
    String getVendor();
    @Deprecated
    void setVendor(String vendor);
    @Deprecated
    String getVersion();
    @Deprecated
    void setVersion(String version);
    @Deprecated
    String getUID();
    @Deprecated
    void setUID(String uid);
    @Deprecated
    ProtocolAdapterInfo getProtocolAdapterInfo();
    @Deprecated
    String getName();
    @Deprecated
    void setName(String name);
    @Deprecated
    String getType();
    @Deprecated
    void setType(String type);
    @Deprecated
    long getTimestampAdded();
    @Deprecated
    int getStatus();
    
    @Deprecated
    String[] getDeviceClasses();
    @Deprecated
    DeviceClassObject[] getDeviceClassObjects();
    @Deprecated
    DeviceClassObject getDeviceClassObject(String deviceClass);
    /**
     * Typed lookup: the caller passes the expected type and gets the object back without a cast.
     */
    @Deprecated
    <T> T getDeviceClassObject(Class<T> deviceClassType);
    
    @Deprecated
    HomeDevice getParent();
    @Deprecated
    String getParentUID();
    @Deprecated
    HomeDevice[] getChildren();
    @Deprecated
    String[] getChildUIDs();
    
    @Deprecated
    HomeDeviceError getError();
    
    /**
     * Returns a raw Map, while setProperties takes Map<String,String>, so entries come back
     * untyped.
     */
    @Deprecated
    Map getProperties();
    @Deprecated
    String getProperty(String name);
    
    @Deprecated
    void setProperties(final Map<String, String> properties);
    @Deprecated
    void setProperty(String name, String value);
    @Deprecated
    void refresh();
}
