package com.zalnoren.mbs.services.hdm.spi;

/**
 * A device class object some of whose properties the home device manager stores, and gives back after a restart.
 */
public interface PersistableDeviceClassObject {

    /**
     * @return the names of the properties to store
     */
    String[] getPersistentPropertyNames();
}
