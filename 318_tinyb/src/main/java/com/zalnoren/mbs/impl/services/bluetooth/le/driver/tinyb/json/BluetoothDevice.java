package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import java.util.List;
import java.util.Map;

/**
 * Remote device operations. The boolean results report whether the backend accepted the request.
 */
public interface BluetoothDevice {
    boolean disconnect() throws BluetoothException;
    
    boolean connect() throws BluetoothException;
    
    /**
     * uuid identifies the profile to connect. The device must already be known to the adapter.
     */
    boolean connectProfile(String uuid) throws BluetoothException;
    
    boolean disconnectProfile(String uuid) throws BluetoothException;
    
    boolean pair() throws BluetoothException;
    
    /**
     * Removes the device from its adapter, including pairing information.
     */
    boolean remove() throws BluetoothException;
    
    boolean cancelPairing() throws BluetoothException;

    /**
     * Hardware MAC address of the device
     * @return 
     */
    String getAddress();

    /**
     * Possible values: public, static random
     * @return 
     */
    String getAddressType();

    /**
     * @return Bluetooth friendly name
     */
    String getName();

    /**
     * A name alias for the device that can be changed
     * @param alias  A name alias for the device that can be changed
     */
    void setAlias(String alias) throws BluetoothException;

    /**
     * A trusted device may connect without further authorization.
     */
    void setTrusted(boolean trusted) throws BluetoothException;

    /**
     * A blocked device has its connections rejected.
     */
    void setBlocked(boolean blocked) throws BluetoothException;
    
    /**
     * @return A name alias for the device that can be changed
     */
    String getAlias();

    /**
     * @return Class of device
     */
    long getBluetoothClass();

    /**
     * @return External appearance of the device
     */
    int getAppearance();

    /**
     * @return Icon identifier for the device
     */
    String getIcon();

    /**
     * @return Indicates if the remote device is paired
     */
    boolean getPaired();

 
    /**
     * Whether a link to the device is currently up.
     */
    boolean getConnected();

    /**
     * @return Trusted device flag (When true, alows remote master role to access automatically)
     */
    boolean getTrusted();

    /**
     * @return blocked flag
     */
    boolean getBlocked();

    /**
     * @return Remote device uses Bluetooth 2.0 or before
     */
    boolean getLegacyPairing();

    /**
     * @return local device identifier
     */
    String getModalias();

    /**
     * @return Advertised received signal strength (-127-+20)
     */
    short getRSSI();

    /**
     * @return Advertised transmit power level (-127-+126)
     */
    short getTxPower();

    /**
     * @return Manufacturer ID to manufacturer data dictionary
     */
    Map<Integer, byte[]> getManufacturerData();

    /**
     * @return Service UUID to service data dictionary
     */
    Map<String, byte[]> getServiceData();

    /**
     * @return List of 16-bit UUIDs that represents the connectable services
     */
    String[] getUUIDs();

    /**
     * @return True if remote services already resolved
     */
    boolean getServicesResolved();

    /**
     * Raw flags taken from the last advertisement.
     */
    byte[] getAdvertisingFlags();

    /**
     * Advertising data keyed by AD type.
     */
    Map<Short, byte[]> getAdvertisingData();

    /**
     * @return The adapter the device belongs to
     */
    BluetoothAdapter getAdapter();
    
    /**
     * Only complete once getServicesResolved reports true.
     */
    List<BluetoothGattService> getServices() throws BluetoothException;
    
    /**
     * Delivers DEVICE_* events, including DEVICE_AUTHENTICATION_EVENT.
     */
    void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> notification) throws BluetoothException;
    
    void disableNotifications() throws BluetoothException;
 
    /**
     * Re-binds this object to the backend after reconnection.
     */
    void revive() throws BluetoothException;
}
