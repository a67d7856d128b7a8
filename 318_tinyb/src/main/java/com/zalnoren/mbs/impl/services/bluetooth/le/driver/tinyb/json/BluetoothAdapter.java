package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import java.util.List;

/**
 * Adapter operations exposed by the JSON-RPC Bluetooth layer. Methods that talk to the backend
 * declare BluetoothException; plain getters do not.
 */
public interface BluetoothAdapter {
    /**
     * Values reported by getAddressType.
     */
    public static final String ADDRESS_TYPE_PUBLIC = "public";
    public static final String ADDRESS_TYPE_RANDOM = "random";
    
    /**
     * Accepted values for setIOCapabilities. The strings are passed as they stand, so the spelling
     * and case must be kept.
     */
    public static final String DISPLAY_ONLY     = "DisplayOnly";
    public static final String DISPLAY_YES_NO   = "DisplayYesNo";
    public static final String KEYBOARD_ONLY    = "KeyboardOnly";
    public static final String NO_INPUT_NO_OUTPUT = "NoInputNoOutput";
    public static final String KEYBOARD_DISPLAY = "KeyboardDisplay";
    
    /**
     * Trigger discovery process
     * @return true on success, false otherwise
     * @throws BluetoothException 
     */
    boolean startDiscovery() throws BluetoothException;
    
    /**
     * Counterpart of startDiscovery. The boolean result reports whether the request succeeded.
     */
    boolean stopDiscovery() throws BluetoothException;
    
    /**
     * Devices currently known to this adapter, found by discovery or already paired.
     */
    List<BluetoothDevice> getDevices() throws BluetoothException;
    
    /**
     * Narrows discovery. rssi and pathloss are thresholds, transport selects the link type (see
     * TransportType), and duplicateData controls whether repeated advertisements are reported.
     */
    void setDiscoveryFilter(List<String> uuids, int rssi, int pathloss, int transport, boolean duplicateData) throws BluetoothException;
    
    /**
     * Returns the filter names the adapter supports, not the filter currently set.
     */
    String[] getDiscoveryFilters() throws BluetoothException;
    
    /**
     * @return Interface name (for example hci0)
     */
    String getInterfaceName();
    
    /**
     * @return MAC address
     */
    String getAddress();
    
    /**
     * Type of address (possible values: public, static random)
     * @return 
     */
    String getAddressType();
    
    /**
     * @return Name of the adapter
     */
    String getName();
    
    /**
     * Socket friendly name that can be updated. When reset  it will fallback to Name
     * @return 
     */
    String getAlias();

    void setAlias(String alias) throws BluetoothException;
    
    /**
     * The Bluetooth class of device
     * @return 
     */
    long getBluetoothClass();
    
    /**
     * Switch an adapter on or off. This will also trigger the pairable and discoverable modes
     * @param powered
     * @throws BluetoothException
     */
    void setPowered(boolean powered) throws BluetoothException;
    
    /**
     * @return true if the adapter is powered on or false for off
     */
    boolean getPowered();
    
    /**
     * This property changes the discoverable state of an adapter.
     * When the property Powered is on the Discoverable property will be enabled as well.
     * When the timeout is configured to 0 Discoverable will not be disabled again.
     * @param discoverable
     * @throws BluetoothException 
     */
    void setDiscoverable(boolean discoverable) throws BluetoothException;
    /**
     * The discoverable state of the adapter and whether remote master devices can discover it or not.
     * @return 
     */
    boolean getDiscoverable();
    
    /**
     * @param timeout Discoverable timeout in seconds (0 means no timeout)
     * @throws BluetoothException 
     */
    void setDiscoverableTimout(long timeout) throws BluetoothException;
    
    /**
     * @return Discoverable timeout in seconds(0 means no timeout)
     */
    long getDiscoverableTimeout();
    
    /**
     * This property changes the pairable state of an adapter.
     * @param pairable
     * @throws BluetoothException 
     */
    void setPairable(boolean pairable) throws BluetoothException;
    
    /**
     * State of the adapter pairable mode. Remote master devices are able to pair with this adapter
     * @return 
     */
    boolean getPairable();
    
    /**
     * @param timeout the pairable timeout in seconds (0 means no timeout)
     * @throws BluetoothException 
     */
    void setPairableTimeout(long timeout) throws BluetoothException;
    
    /**
     * @return pairable timeout in seconds (0 means no timeout)
     */
    long getPairableTimeout();
   
    /**
     * Possible values: DisplayOnly, DisplayYesNo, KeyboardOnly, NoInputNoOutput, KeyboardDisplay
     * default: DisplayYesNo
     * @param capabilities
     * @throws BluetoothException 
     */
    void setIOCapabilities(String capabilities) throws BluetoothException;

    /**
     * @return local device identifier
     */
    String getModalias();

    /**
     * List of 16-bit UUIDs that represents the available local services.
     * @return 
     */
    String[] getUUIDs();
    
    /**
     * Adapter discovering state.
     * @return 
     */
    boolean getDiscovering();

    
    /**
     * Registers a callback that receives adapter events (the ADAPTER_* types in BluetoothEvent).
     */
    void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> notification) throws BluetoothException;
    
    /**
     * Stops the callback registered through enableNotifications.
     */
    void disableNotifications() throws BluetoothException;
 
    /**
     * Re-binds this object to the backend, for example after the connection has been
     * re-established.
     */
    void revive() throws BluetoothException;
}
