package com.zalnoren.mbs.services.peripheral.spi.onvif;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Container class storing information for a device discovered from a ONVIF device discovery session.
 */
public class OnvifCamera {

    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
     * camera's toString, so concurrent calls can produce garbled text.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final String address;
    private Properties properties;
    private final long timestamp;

    public OnvifCamera(String address) {
        this.address = address;
        this.properties = new Properties();
        // The timestamp is taken once, when the camera is constructed, and never changes
        // afterwards.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Get the discovery timestamp.
     *
     * @return Timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the discovered device address.
     *
     * @return Address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get all properties discovered.
     *
     * @return Properties.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Get a discovered property value.
     *
     * @param name Property name.
     * @return Property value.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * A null argument makes toString and getProperty throw NullPointerException.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
       // The properties are appended only when at least one exists, e.g. "address=... @2020-01-01
       // 10:00:00".
       return "address="+address+" @"+df.format(new Date(timestamp))+((properties.size()>0)?" "+properties:"");
    }
}
