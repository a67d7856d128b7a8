/*
 * Represents one KNX device as a home device object, built from a KnxDeviceConfig and sharing the
 * KnxProtocolAdapter with its parent and children. A device without a parent is a root: it offers
 * the datapoint configuration object and a polling interval, and decides its online state by
 * opening and closing a point-to-point connection. Children copy the root's online flag. Device
 * classes are held as wrappers. A map from group address to the device classes that use it is
 * rebuilt when classes are set, and is updated step by step as class providers come and go.
 * Incoming write and response frames are routed through that map. Received frames advance a tick
 * timestamp, so a ping can skip the connection when the device was heard from recently.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.knx.KnxManufacturer;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClass;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link KnxDevice}.
 */
public final class KnxDeviceImpl
                        implements KnxDevice 
{

    /*
     ******************   debug constants   *******************
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KnxDeviceImpl.class);

    
    /*
     ************************   constants   *******************
     */
    private static final long DEF_PING_INTERVAL = 60 * 1000L;
    /**
     * Read through knxAdapter.getTimeoutProperty, with DEF_PING_INTERVAL (one minute) as the
     * fallback; the result becomes both the root's polling interval and the base for pingInterval.
     */
    private static final String PROP_PING_INTERVAL = "mbssh.hdm.knx.pingInterval";
    
    
    /*
     ****************************   fields   *******************
     */    
    private final KnxDeviceImpl parent; 
    private final String uid;
    /**
     * UIDs of child devices, resolved through knxAdapter.getKnxDevice whenever they are visited;
     * null when there are none, and grown by addChild.
     */
    private String[] children;
    final KnxProtocolAdapter knxAdapter;
    /**
     * Entries whose device class is null have no matching provider yet.
     */
    private KnxDeviceClassWrapper[] knxDeviceClasses;
    /**
     * Created lazily, only on a root, and kept afterwards so every call to getDeviceClassObjects
     * hands out the same object.
     */
    private DatapointConfigImpl datapointConfig;
    /**
     * Maps a group address to every resolved device class that uses it. A key exists only while
     * its list is non-empty, because the removal handler drops emptied lists.
     */
    private final Map<Integer, List<KnxDeviceClass>> addressToDeviceClassList;      
    // constant information about the device
    private final String name;
    /**
     * Individual address; a value of zero or below means the device has none, and ping0 then
     * reports it as reachable without contacting it.
     */
    private final int address;
    /** Null if the device has no individual address. */    
    private final String addressString;
    /**
     * The value -1 makes getVendor return null without a manufacturer lookup.
     */
    private final int vendorId;
    // configurable
    KnxDeviceConfig deviceConfig;
    // constant once fetched
    private Map<String, String> properties;
    // dynamic information
    private long timestamp;
    /**
     * True only while getStatus runs. During that time ping returns null and setOnline leaves
     * isOnline alone, so getStatus's own result wins.
     */
    private boolean isGettingStatus;
    private boolean isOnline;    
    // configuration
    private final long pollingStatusInterval;
    /**
     * How long a recorded access counts as proof of life before ping0 opens a new connection.
     */
    private final long pingInterval;
    final boolean isExternal ;
    
    
    public KnxDeviceImpl(KnxProtocolAdapter knxAdapter, KnxDeviceImpl parent, KnxDeviceConfig deviceConfig, boolean isExternal) {
        this.knxAdapter = knxAdapter;
        this.deviceConfig = deviceConfig;
        this.isExternal = isExternal ;
        this.parent = parent;
        this.uid = deviceConfig.getDeviceId();
        this.name = deviceConfig.getDeviceName();
        this.address = deviceConfig.getDeviceAddress();
        this.vendorId = deviceConfig.getDeviceVendor();
            
        this.addressToDeviceClassList = new HashMap<Integer, List<KnxDeviceClass>>();        
    
        // The configured polling period, used by getDefaultPollingInterval and as the base for
        // pingInterval.
        this.pollingStatusInterval = knxAdapter.getTimeoutProperty(PROP_PING_INTERVAL, DEF_PING_INTERVAL);
        // The formatted address text is used only in log messages. It stays null for devices
        // without an individual address, which ping0 never logs about.
        this.addressString = (address <= 0) ? null : toIndividualAddressString(address);
        // Half the polling interval, but never below half the default. For example, 120000 gives
        // 60000, while 10000 falls under the default and gives 30000.
        this.pingInterval = pollingStatusInterval >= DEF_PING_INTERVAL ? pollingStatusInterval / 2L : DEF_PING_INTERVAL / 2L;
    }    

    
    public KnxProtocolAdapter getKnxProtocolAdapter() {
        return knxAdapter;
    }
    
    public String toString() {
        return uid; 
    }    
    
    /**
     * Identity is the uid alone, which matches hashCode, so two objects built from configs with
     * the same id are interchangeable in sets and maps.
     */
    public boolean equals(Object object) {
        if (!(object instanceof KnxDeviceImpl)) return false;
        
        KnxDeviceImpl another = (KnxDeviceImpl) object;
        return this.uid.equals(another.uid);
    }
    
    public int hashCode() {
        return uid.hashCode();
    }
    
    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getDeviceClassObjects()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public DeviceClassObjectSpi[] getDeviceClassObjects() { 
        // The result stays null, and the method returns null rather than an empty array, for a
        // child whose wrappers are all unresolved.
        List<DeviceClassObjectSpi> result = null; 

        if (parent == null) { //singleton datapoint configuration is offered by the root               
            //instantiate the datapoint configuration only once 
            //to keep the equality of the KnxDatapointSpi objects.
            result = new ArrayList<DeviceClassObjectSpi>
                                (knxDeviceClasses == null ? 1 : knxDeviceClasses.length + 1);
            // A new instance on each call would break equality of the datapoint objects it hands
            // out, so it is built once.
            if (datapointConfig == null) {
                datapointConfig = new DatapointConfigImpl(this);
            }           
            result.add(datapointConfig);
        }
                
        if (knxDeviceClasses != null) {
            for (int i = 0; i < knxDeviceClasses.length; i++) {
                if (knxDeviceClasses[i].deviceClass != null) {
                    if (result == null) {
                        // Reached only on a child, where no list exists yet; the capacity counts
                        // the wrappers still to be visited.
                        result = new ArrayList<DeviceClassObjectSpi>(knxDeviceClasses.length - i);
                    }
                    
                    result.add(knxDeviceClasses[i].deviceClass);
                }
            }
        }        
        
        return result != null ? 
                    result.toArray(new DeviceClassObjectSpi[0]) : null;
    }
    
    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getChildUIDs()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public String[] getChildUIDs() {
        // Returns the internal array itself, so callers see later replacements made by setChildren
        // or addChild only if they fetch it again.
        return children;        
    }

    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getDefaultPollingInterval(byte)
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public long getDefaultPollingInterval(byte pollingProperty) {
        // Only a root asked for polling property 1 gets a period; every other case returns 0.
        return (parent == null && pollingProperty == 1) ?
                pollingStatusInterval : 0L;
    }


    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getError()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public HomeDeviceError getError() {
        // isOnline starts false, so a new device reports ERROR_NOT_ACCESSIBLE until a status check
        // or setOnline marks it online.
        return isOnline ? null : KnxProtocolAdapter.ERROR_NOT_ACCESSIBLE;
    }


    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getName()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public String getName() {
        return name;
    }


    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getParentUID()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public String getParentUID() {
        return (parent != null) ? parent.getUID() : null;
    }


    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getProperties()
     * Called using the adapter lock held => implementation code of this method should not acquire
     * a lock.
     */
    public Map<String, String> getProperties() {
        // Built once and cached, so later changes to deviceConfig are not reflected. The map is
        // then read-only.
        if (properties == null) {
            properties = new HashMap<String, String>(); 
            
            properties.put("knx.uid", uid);
            // The config adds its own entries next to knx.uid in the same map.
            deviceConfig.fillDeviceProperties(properties);            
            if (properties.size() > 0) {
                properties = Collections.unmodifiableMap(properties);
            } else {
                properties  = Collections.EMPTY_MAP;
            }            
        }
        return properties;
    }
    

    /**
     * 
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#getStatus()
     */
    public synchronized int getStatus() {
        // The flag blocks concurrent setOnline changes and makes ping return null until the
        // finally block clears it, even if ping0 throws.
        isGettingStatus = true;
        try {
            // A child trusts the parent's cached flag without any bus traffic; only a root
            // actually pings.
            isOnline = (parent != null) ?
                       parent.isOnline :
                       ping0();

            // Only a root with children notifies the adapter here, passing false as the last
            // argument. The status thread passes true for the same call.
            if (parent == null && children != null) {  
                knxAdapter.notifyHomeDeviceStatusChanged(this, isOnline, false);
            }
            // 2 = online, 1 = offline
            return isOnline ? 2 : 1;
        } finally {            
            isGettingStatus = false;                
        }
    }


    /**
     * Returns true only when the online flag actually changed. The timestamp is updated first,
     * even while getStatus is running, so frame activity is never lost.
     */
    boolean setOnline(boolean isOnline) {
        if (isOnline) {
            setLastAccessed();
        } else {
            // Clearing the timestamp makes the next ping0 see a large gap and open a real
            // connection instead of trusting old activity.
            timestamp = 0;
        }
        
        // While getStatus is computing the flag, a change from elsewhere is not stored, and false
        // is returned as if nothing changed.
        if (isGettingStatus) {
            return false;
        }
        
        if (isOnline != this.isOnline) {
            this.isOnline = isOnline;
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * 
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceObjectSpi#ping()     
     */
    public Boolean ping() {
        // Null means no result is available because a status check is already in progress; the
        // status thread then sends no notification.
        if (isGettingStatus) {
            return null;
        } else {
            return ping0() ? Boolean.TRUE : Boolean.FALSE;
        }  
    }
    
    
    private boolean ping0() {
        if (address <= 0) {
            return true;
        }

        // Locks the same monitor as the synchronized getStatus; the lock is reentrant, so
        // getStatus can call this method while holding it.
        synchronized (this) {
            // Without a connected data link the device counts as offline, and the timestamp is not
            // touched.
            DataLink driver = knxAdapter.getConnectedDataLink(this);
            if (driver == null ) {
                LOGGER.debug("[KNX][Adapter][Device][Ping] Cannot open connection to address {}, no connected link available.", addressString);
                return false;
            }
            
            // Example: with pingInterval 30000 and a last access 10000 ms ago, diff is 10000, so
            // the device is reported online without a connection.
            long diff = Time.getTick() - timestamp;
            if (diff < pingInterval) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[KNX][Adapter][Device][Ping] Skip new connection to address {}, last access {} ms ago.", addressString, String.valueOf(diff));
                }
                
                return true; //still valid 
            }
            
            P2PConnectedService service = knxAdapter.getPingService(driver);
            long now = Time.getTick();
            try {                    
                LOGGER.debug("[KNX][Adapter][Device][Ping] Trying to open connection to address {}, link {}.", addressString, driver);
                service.openConnection(address);
                LOGGER.debug("[KNX][Adapter][Device][Ping] Successful connection to address {}.", addressString);
                // A successful connection counts as access and starts a new skip window for later
                // pings.
                setLastAccessed();
                return true;
            } catch (Exception e) {
                // The connection failed, but setLastAccessed ran meanwhile because a frame from
                // the device arrived, so the device is still treated as online.
                if (timestamp >= now) {                    
                    LOGGER.debug("[KNX][Adapter][Device][Ping] Unsuccessful connection to address {}, but another frame from this address received meanwhile.", addressString);
                    return true; //still valid, there was another frame meanwhile                    
                } else {
                    LOGGER.warn("[KNX][Adapter][Device][Ping] Unsuccessful connection to address {}.", addressString, e);
                    return false; //unsuccessful connection request=> no response
                }
            } finally {
                try {
                    // The connection is always closed, after success or failure. A
                    // RuntimeException here is logged so it does not replace the return value
                    // already chosen.
                    service.closeConnection(address);
                } catch (RuntimeException e) {
                    LOGGER.error("[KNX][Adapter][Device][Ping] Unexpected error closing connection to address {}.", addressString, e);
                }
            }            
        }
    }

    
    public long getLastAccessed() {
        return timestamp;
    }

    
    /**
     * Called using the {@link KnxProtocolAdapter#lock} held =>
     * implementation code of this method should not acquire a lock.   
     */    
    public void setLastAccessed() {
        // The timestamp only moves forward, so a late call with an older tick cannot undo a newer
        // access.
        long timestamp = Time.getTick();        
        if (this.timestamp < timestamp) {
            this.timestamp = timestamp;
        }
    }

    
    public String getType() {
        return null; 
    }


    public String getUID() {
        return uid;
    }

    
    public int getAddress() {
        return address;
    }
    
    
    public String getVendor() {
        // Null is returned both when vendorId is -1 and when no manufacturer is known for the id.
        KnxManufacturer vendor = vendorId != -1 ? 
                                     KnxManufacturer.getManufacturer(vendorId) :
                                     null;
        return vendor != null ? vendor.getName() : null;
    }
    
    
    public String getVersion() {
        return deviceConfig.getDeviceVersion(); 
    }
    
    
    public void updateProperties(Map<String, String> properties) {
    }    

    
    /**
     * Replaces the wrappers and rebuilds the address map for this device and its children, without
     * notifying the adapter.
     */
    void setDeviceClasses(KnxDeviceClassWrapper[] knxDeviceClasses) {
        this.knxDeviceClasses = knxDeviceClasses;
        updateAddressToDeviceClasses(false);
    }    
    
    
    /**
     * Rebuilds the map from scratch, so a class that uses several addresses appears in the list of
     * each one. The same rebuild then runs on each child.
     */
    void updateAddressToDeviceClasses(boolean notifyAdapter) {
        addressToDeviceClassList.clear();

        if (knxDeviceClasses != null) {
            for (KnxDeviceClassWrapper knxDeviceClass : knxDeviceClasses) {
                // Wrappers without a resolved class have no addresses yet and are skipped.
                if (knxDeviceClass.deviceClass != null) {
                    Set<Integer> addresses = knxDeviceClass.deviceClass.getAddresses();
                    for (Integer address : addresses) {
                        List<KnxDeviceClass> deviceClasses = addressToDeviceClassList.get(address);
                        if (deviceClasses == null) {
                            deviceClasses = new ArrayList<KnxDeviceClass>(1);
                            addressToDeviceClassList.put(address, deviceClasses);
                        }
                        deviceClasses.add(knxDeviceClass.deviceClass);
                    }
                }
            }
        }

        if (notifyAdapter) {
            // Passes the live key set of the rebuilt map to the adapter's group address cache.
            knxAdapter.addDeviceToGroupAddressCache(getAddresses(), this);
        }        
        
        if (children != null) {
            for (String child : children) {
                // Children are looked up by UID each time; a UID the adapter no longer knows is
                // skipped.
                KnxDeviceImpl childDevice = (KnxDeviceImpl) knxAdapter.getKnxDevice(child);
                if (childDevice != null) {
                    childDevice.updateAddressToDeviceClasses(notifyAdapter);
                }
            }
        }
    }
    
    
    int getChildrenCount() {
        return children != null ? children.length : 0;   
    }
    
    
    void setChildren(String[] children) {
        this.children = children;        
    }
    
    
    /**
     * Grows the array by copying into a new one with one more slot, so an array handed out earlier
     * by getChildUIDs is never changed. Duplicates are not checked.
     */
    void addChild(String child) {
        if (children == null) {
            children = new String[]{child};
        } else {
            String[] newChildren = new String[children.length + 1];
            System.arraycopy(children, 0, newChildren, 0, children.length);
            newChildren[children.length] = child;
            children = newChildren;
        }
    }
    
        
    /**
     * Drops the wrappers and the address map of this device only; children and the children array
     * are left unchanged.
     */
    void handleDeviceRemoved() {
        knxDeviceClasses = null;
        addressToDeviceClassList.clear();        
    }
    
    
    Set<Integer> getAddresses() {
        // A live view: it changes whenever the map is rebuilt or updated by the provider handlers.
        return addressToDeviceClassList.keySet();
    }

    
    /*
     ***********************************   event handling implementation   ************************ 
     */
    
    /**
     * Called using the {@link KnxProtocolAdapter#lock} held =>
     * implementation code of this method should not acquire a lock.
     * 
     * @param address
     * @param eventFrame
     * @param timestamp when the frame was received
     */
    void handleResponseEvent(Integer address, L_Data_cEMI eventFrame, long timestamp) throws Exception  {
        final List<KnxDeviceClass> deviceClasses = addressToDeviceClassList.get(address);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Adapter][Device][Response] Group address {} is used in KNX Device Classes \"{}\"", 
                    KnxProtocolAdapter.toGroupAddressString(address), deviceClasses);
        }
        
        // Each class gets the frame separately. An exception from one class is logged, and the
        // remaining classes still receive the frame.
        for (KnxDeviceClass deviceClass : deviceClasses) {
            try {
                deviceClass.handleResponseEvent(eventFrame, timestamp);
            } catch (Exception e) {
                // With three placeholders and four arguments, SLF4J treats the trailing exception
                // as the throwable and logs its stack trace.
                LOGGER.error("[KNX][Adapter][Device][Response] Problem while handling RESPONSE event \"{}\"\n for Knx Device \"{}\"\n for Knx Device Class \"{}\"!", 
                                new Object[] {eventFrame, this, deviceClass, e});
            }
        }
    }
    
    
    /**
     * Called using the {@link KnxProtocolAdapter#lock} held =>
     * implementation code of this method should not acquire a lock.
     * 
     * @param address
     * @param eventFrame
     * @param timestamp when the frame was received
     */
    void handleWriteEvent(Integer address, L_Data_cEMI eventFrame, long timestamp) throws Exception  {
        final List<KnxDeviceClass> deviceClasses = addressToDeviceClassList.get(address);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Adapter][Device][Write] Group address {} is used in KNX Device Classes \"{}\"", 
                    KnxProtocolAdapter.toGroupAddressString(address), deviceClasses);
        }
        
        // Same delivery as for response frames: a failing class is logged and the others still get
        // the frame.
        for (KnxDeviceClass deviceClass : deviceClasses) {
            try {
                deviceClass.handleWriteEvent(eventFrame, timestamp);
            } catch (Exception e) {
                LOGGER.error("[KNX][Adapter][Device][Write] Problem while handling WRITE event \"{}\"\n for Knx Device \"{}\"\n for Knx Device Class \"{}\"!", 
                        new Object[] {eventFrame, this, deviceClass, e});
            }
        }
    }    
    
    /**
     * Called using the {@link KnxProtocolAdapter#lock} held =>
     * implementation code of this method should not acquire a lock.
     * 
     * @param address
     * @param eventFrame
     * @param timestamp when the frame was received
     */
    void handleReadEvent(int address, L_Data_cEMI eventFrame, long timestamp) throws Exception  {
        // read events are ignored
    }    

    
    public HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
        return knxAdapter.getHomeDeviceAdminSpi();        
    }
    
    
    /**
     * Wraps an IOException in HomeDeviceException with code 5. The IllegalArgumentException that
     * writeKnx throws for a foreign datapoint passes through unchanged.
     */
    public boolean writeToKnx(Datapoint datapoint) throws HomeDeviceException {
        try {
            return writeKnx(datapoint);
        } catch (IOException e) {
            throw new HomeDeviceException(e.getMessage(), 5,
                             e);
        }
    }
    
    
    /**
     * Only DatapointImpl instances are accepted; the write is done by the datapoint itself, with
     * this device passed in.
     */
    public boolean writeKnx(Datapoint datapoint) throws IOException {
        if (datapoint instanceof DatapointImpl) {
            return ((DatapointImpl) datapoint).writeToKnx(this);
        } else {
            throw new IllegalArgumentException("Invalid datapoint: " + datapoint);
        }
    }
    
    
    /**
     * Same wrapping as writeToKnx, with code 5 for an IOException.
     */
    public boolean readFromKnx(Datapoint datapoint) throws HomeDeviceException {
        try {
            return readKnx(datapoint);
        } catch (IOException e) {
            throw new HomeDeviceException(e.getMessage(), 5,
                      e);
        }
    }
    
    
    /**
     * Only DatapointImpl instances are accepted; the read is done by the datapoint itself, with
     * this device passed in.
     */
    public boolean readKnx(Datapoint datapoint) throws IOException {
        if (datapoint instanceof DatapointImpl) {
            return ((DatapointImpl) datapoint).readFromKnx(this);
        } else {
            throw new IllegalArgumentException("Invalid datapoint: " + datapoint);
        }
    }    
    

    /**
     * Resolves each wrapper of this device that has no provider yet and matches the new provider,
     * then adds the new class to the address map. Children are not visited here.
     */
    void handleDeviceClassProviderAdded(KnxDeviceClassProvider deviceClassProvider) {
        if (knxDeviceClasses != null) {
            for (KnxDeviceClassWrapper knxDeviceClass : knxDeviceClasses) {
                if (knxDeviceClass.provider == null) {
                    if (knxDeviceClass.matchProvider(deviceClassProvider)) {                    
                        knxDeviceClass.createDeviceClass(this, deviceClassProvider);
                        
                        KnxDeviceClass deviceClass = knxDeviceClass.deviceClass;
                        // createDeviceClass may leave the class unset, and then nothing is mapped
                        // or announced.
                        if (deviceClass != null) { 
                            Set<Integer> deviceClassAddresses = deviceClass.getAddresses();
                            List<Integer> newAddresses = null;                                          
                                           
                            for (Integer address : deviceClassAddresses) {
                                List<KnxDeviceClass> deviceClassList = addressToDeviceClassList.get(address);
                                // Example: a class that uses addresses 1 and 2, where 1 is already
                                // mapped by another class, yields newAddresses [2].
                                if (deviceClassList == null) {
                                    if (newAddresses == null) {
                                        newAddresses = new ArrayList<Integer>(2);
                                    }
                                    newAddresses.add(address);
                                    
                                    deviceClassList = new ArrayList<KnxDeviceClass>(1);
                                    addressToDeviceClassList.put(address, deviceClassList);
                                }
                                deviceClassList.add(deviceClass);
                            }            

                            // newAddresses stays null when every address of the class was already
                            // mapped.
                            knxAdapter.notifyDeviceClassAdded(this, deviceClass, newAddresses);
                        }                        
                    }
                }
            }
        }
    }


    /**
     * Matches wrappers by provider identity. Each wrapper is cleared before unmapping, so
     * getDeviceClassObjects no longer lists its class.
     */
    void handleDeviceClassProviderRemoved(KnxDeviceClassProvider deviceClassProvider) {
        if (knxDeviceClasses != null) {            
            for (KnxDeviceClassWrapper knxDeviceClass : knxDeviceClasses) {
                if (knxDeviceClass.provider == deviceClassProvider) {                                        
                    KnxDeviceClass deviceClass = knxDeviceClass.deviceClass;                    
                    knxDeviceClass.deviceClass = null;
                    knxDeviceClass.provider = null;
                    
                    if (deviceClass != null) {
                        Set<Integer> deviceClassAddresses = deviceClass.getAddresses();
                        List<Integer> oldAddresses = null;
                        for (Integer address : deviceClassAddresses) {
                            List<KnxDeviceClass> deviceClassList = addressToDeviceClassList.get(address);
                            if (deviceClassList != null) {
                                if (deviceClassList.remove(deviceClass)) {
                                    // An address leaves the map only when its last class is
                                    // removed. Example: addresses 1 and 2, with 1 still used by
                                    // another class, yields oldAddresses [2].
                                    if (deviceClassList.size() == 0) {
                                        if (oldAddresses == null) {
                                            oldAddresses = new ArrayList<Integer>(deviceClassAddresses.size());
                                        }
                                        oldAddresses.add(address);
                                        addressToDeviceClassList.remove(address);
                                    }
                                }
                            }
                        }            
    
                        // oldAddresses is null when every address of the class is still used by
                        // another class.
                        knxAdapter.notifyDeviceClassRemoved(this, deviceClass, oldAddresses);
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns the first resolved wrapper whose class name equals the argument; unresolved wrappers
     * are skipped. If nothing matches, including when there are no wrappers, it throws
     * IllegalArgumentException.
     */
    KnxDeviceClassWrapper getDeviceClassWrapper(String deviceClass) {
        if (knxDeviceClasses != null) {
            for (int i = 0; i < knxDeviceClasses.length; i++) {
                if (knxDeviceClasses[i].deviceClass != null &&
                        deviceClass.equals(knxDeviceClasses[i].deviceClass.getDeviceClass())) {
                    return knxDeviceClasses[i]; 
                }
            }
        }
        throw new IllegalArgumentException("Cannot find device class object: " + deviceClass);
    }

    
    /**
     * Swaps the info by reference identity (==) on every datapoint of every wrapper, then repeats
     * the same swap in each child.
     */
    void setDatapointInfo(DatapointInfo oldInfo, DatapointInfo newInfo) {
        if (knxDeviceClasses != null) {         
            for (int i = 0; i < knxDeviceClasses.length; i++) {
                if (knxDeviceClasses[i].datapoints != null) {
                    for (Map.Entry<String, Datapoint> entry : knxDeviceClasses[i].datapoints.entrySet()) {
                        // Entries that match are cast to DatapointImpl before the new info is set.
                        if (entry.getValue() != null &&
                                entry.getValue().getDatapointInfo() == oldInfo) {
                            ((DatapointImpl) entry.getValue()).setDatapointInfo(newInfo);
                        } 
                    }
                }
            }
        }
        
        if (children != null) { 
            for (String child : children) {
                KnxDeviceImpl childDevice = (KnxDeviceImpl) knxAdapter.getKnxDevice(child);
                if (childDevice != null) {
                    childDevice.setDatapointInfo(oldInfo, newInfo);
                }
            }
        }
    }


    /*
     *********************************   utility implementation  ***********************************
     */
    
    private static String toIndividualAddressString(final int address) {
        return KnxUtil.toString(address, 3, '.', false);
    }

}
