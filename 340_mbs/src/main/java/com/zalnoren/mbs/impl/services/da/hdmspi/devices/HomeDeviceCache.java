/*
 * Keeps a per-device copy of the name, vendor, version, type, properties and status that an
 * adapter's HomeDeviceSpi reports, and refreshes them on a background worker. Callers and timer
 * callbacks set request bits in refreshMask through addRefreshMask, which starts a worker thread
 * (run) when none is running. The worker clears each bit as it fetches that value from the
 * adapter, passes it to HDMSpiDeviceManager, and loops until no bits remain. The MASK_INITIALIZE
 * bit, which refresh sets, makes the worker register polling timers and notify the manager once,
 * until open() resets that. An online status can be held as pending until setSpiStatusOnline
 * applies it; cacheLock guards the request and lifecycle state, and the manager's lock is taken
 * around the adapter-update flags.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.common.timer.TimerThreadListener;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.Map;
import java.util.Set;

/**
 * Runs as the refresh worker through Runnable and receives polling callbacks through
 * TimerThreadListener; both paths feed the same refreshMask, so a timer tick during a running pass
 * only adds bits for that worker to pick up.
 */
public class HomeDeviceCache
	implements Runnable, TimerThreadListener
{
	/**
	 * Request bits, one per value the worker can fetch, OR-ed into refreshMask and timerMask;
	 * MASK_INITIALIZE requests the one-time polling setup and manager callback rather than a
	 * value.
	 */
	private static final int MASK_NAME = 1;
    private static final int MASK_VENDOR = 2;
    private static final int MASK_VERSION = 4;
    private static final int MASK_TYPE = 8;
    private static final int MASK_PROPS = 16;
    private static final int MASK_STATUS = 32;
    private static final int MASK_INITIALIZE = 64;
    /**
     * All seven bits, 1+2+4+8+16+32+64 = 127; also the mask of the single shared polling listener.
     */
    private static final int MASK_ALL = 127;
    /**
     * 95 is 127 minus MASK_STATUS (32): every value fetch plus initialization, but no status read.
     */
    private static final int MASK_ALL_NO_STATUS = 95;
    
    /**
     * Supplies the shared lock, the thread executor, the timer manager and the setters that
     * publish fetched values.
     */
    private HDMSpiDeviceManager spiDeviceManager;
    private HomeDeviceSpiImpl deviceSpiImpl;
    
    private String spiName;
    /**
     * Each is...UpdatedByAdapter flag is set when the adapter writes that value (isSetSpiByHDM
     * false) and is reset by the worker just before it reads the value again.
     */
    private boolean isNameUpdatedByAdapter;
    private String spiVendor;
    private boolean isVendorUpdatedByAdapter;
    private String spiVersion;
    private boolean isVersionUpdatedByAdapter;
    private String spiType;
    private boolean isTypeUpdatedByAdapter;
    /**
     * Stays INITIALIZING until a status is stored through setSpiStatusInternal.
     */
    private StatusInternal spiStatus = StatusInternal.INITIALIZING;
	/**
	 * Pending online state: set when an online status must wait for a device refresh;
	 * nextSpiStatusOnline holds the latest such status and may be null, in which case
	 * StatusInternal.ONLINE is applied.
	 */
	private boolean isNextSpiStatusOnline = false;
	private StatusInternal nextSpiStatusOnline = null;
    private boolean isStatusUpdatedByAdapter;
    private DAPropertyArray<String> spiProperties;
    /**
     * Mirrors the error of the last stored status as filtered by setPersistenceError, or the value
     * given to a constructor before any status is stored.
     */
    private StatusErrorInternal persistenceError;
    private boolean isPropertiesUpdatedByAdapter;
    private Set<String> spiTags;
    private DAPropertyArray<Object> spiAttributes;
    
    private boolean isInitialized = false;
    /**
     * Value bits still to fetch, written only under cacheLock; the worker clears each bit as it
     * handles it.
     */
    private int refreshMask;
    /**
     * Timer bits registered with the TimerManager: either MASK_ALL for one shared listener or a
     * set of single value bits, one listener each.
     */
    private int timerMask;
    /**
     * True when no worker thread is running; addRefreshMask sets it false before starting one and
     * the worker sets it true just before returning.
     */
    private boolean isStopped;
    /**
     * A closed cache ignores refresh requests and holds no timers.
     */
    private boolean isClosed;
    /**
     * refresh takes the manager's lock first and then this one inside addRefreshMask.
     */
    private Object cacheLock = new Object();
    
    /**
     * Builds a cache for a live device: open, not initialized, no persistence error, and no worker
     * until the first refresh request.
     */
    public HomeDeviceCache(HDMSpiDeviceManager spiDeviceManagerParam, HomeDeviceSpiImpl deviceSpiImplParam,
                    String spiNameParam, String spiVendorParam, String spiVersionParam, String spiTypeParam, 
                    DAPropertyArray<String> spiPropertiesParam, Set<String> spiTagsParam, DAPropertyArray<Object> spiAttributesParam)
    {
        this(spiNameParam, spiVendorParam, spiVersionParam, spiTypeParam, spiPropertiesParam, spiTagsParam, spiAttributesParam);
        spiDeviceManager = spiDeviceManagerParam;
        deviceSpiImpl = deviceSpiImplParam;
        isClosed = false;
        persistenceError = null;
    }
    
    /**
     * Builds a cache for a new device implementation from an earlier cache: properties go through
     * getCopy, tags and attributes are passed as they are, and status, pending online state,
     * persistence error and manager carry over; adapter-update flags, request bits and
     * initialization start fresh.
     */
    public HomeDeviceCache(HomeDeviceSpiImpl deviceSpiImplParam, HomeDeviceCache existingCache)
    {
        this(existingCache.spiName, existingCache.spiVendor, existingCache.spiVersion, existingCache.spiType, (existingCache.spiProperties == null) ? null : existingCache.spiProperties.getCopy(), 
             existingCache.spiTags, existingCache.spiAttributes);
        spiStatus = existingCache.spiStatus;
        isNextSpiStatusOnline = existingCache.isNextSpiStatusOnline;
        nextSpiStatusOnline = existingCache.nextSpiStatusOnline;
        spiDeviceManager = existingCache.spiDeviceManager;
        deviceSpiImpl = deviceSpiImplParam;
        isClosed = false;
        persistenceError = existingCache.persistenceError;
    }
    
    /**
     * Builds a closed cache with no device implementation, holding stored values and a persistence
     * error; addRefreshMask ignores requests until open() is called, and setHomeDeviceSpiImpl can
     * attach a device later.
     */
    public HomeDeviceCache(HDMSpiDeviceManager spiDeviceManagerParam, String spiNameParam, String spiVendorParam, 
                    String spiVersionParam, String spiTypeParam, DAPropertyArray<String> spiPropertiesParam,
                    Set<String> spiTagsParam, DAPropertyArray<Object> spiAttributesParam, StatusErrorInternal persistenceErrorParam)
    {
        this(spiNameParam, spiVendorParam, spiVersionParam, spiTypeParam, spiPropertiesParam, spiTagsParam, spiAttributesParam);
        spiDeviceManager = spiDeviceManagerParam;
        deviceSpiImpl = null;
        isClosed = true;
        persistenceError = persistenceErrorParam;
    }
    
    /**
     * Shared field setup; isStopped starts true so the first accepted request starts a worker.
     */
    private HomeDeviceCache(String spiNameParam, String spiVendorParam, String spiVersionParam, 
                            String spiTypeParam, DAPropertyArray<String> spiPropertiesParam, 
                            Set<String> spiTagsParam, DAPropertyArray<Object> spiAttributesParam)
    {
        refreshMask = 0;
        timerMask = 0;
        isStopped = true;
        spiName = spiNameParam;
        spiVendor = spiVendorParam;
        spiVersion = spiVersionParam;
        spiType = spiTypeParam;
        spiProperties = spiPropertiesParam;
        spiTags = spiTagsParam;
        spiAttributes = spiAttributesParam;
    }
    
    /**
     * Attaches the device implementation that the worker, the log messages and the status logic
     * read from.
     */
    public void setHomeDeviceSpiImpl(HomeDeviceSpiImpl deviceSpiImplParam)
    {
        deviceSpiImpl = deviceSpiImplParam;
    }
    
    public boolean isInitialized()
    {
        return isInitialized;
    }
    
    public String getSpiName()
    {
        return spiName;
    }
    
    public String getSpiVendor()
    {
        return spiVendor;
    }
    
    public String getSpiVersion()
    {
        return spiVersion;
    }
    
    public String getSpiType()
    {
        return spiType;
    }
    
    public DAPropertyArray<String> getSpiProperties()
    {
        return spiProperties;
    }
    
    public Set<String> getSpiTags()
    {
        return spiTags;
    }
    
    public DAPropertyArray<Object> getSpiAttributes()
    {
        return spiAttributes;
    }
    
    public void setSpiAttributes(DAPropertyArray<Object> spiAttributesParam)
    {
        spiAttributes = spiAttributesParam;
    }
    
    public StatusInternal getSpiStatus()
    {
        return spiStatus;
    }

	public boolean isNextSpiStatusOnline()
	{
		return isNextSpiStatusOnline;
	}

	public StatusInternal getNextSpiStatusOnline()
	{
		return nextSpiStatusOnline;
	}

    /**
     * Returns true only when the stored name changes, and null clears it. For example, with
     * spiName "A", setName("A", true) returns false, and setName(null, true) returns true and
     * leaves null. The adapter flag is set on every adapter call, even if the value is unchanged.
     */
    public boolean setName(String name, boolean isSetSpiByHDM)
    {
        if (!isSetSpiByHDM) {
            isNameUpdatedByAdapter = true;
        }
        
        if (name == null) {
            if (spiName == null) {
                return false;
            }
            spiName = null;
            return true;
        }
        
        if (name.equals(spiName)) {
            return false;
        }
        spiName = name;
        return true;
    }
    
    /**
     * Queues a name fetch and starts the worker if none is running.
     */
    public void refreshName()
    {
        addRefreshMask(MASK_NAME);
    }
    
    /**
     * Same rules as setName, for the vendor.
     */
    public boolean setVendor(String vendor, boolean isSetSpiByHDM)
    {
        if (!isSetSpiByHDM) {
            isVendorUpdatedByAdapter = true;
        }
        
        if (vendor == null) {
            if (spiVendor == null) {
                return false;
            }
            spiVendor = null;
            return true;
        }
        
        if (vendor.equals(spiVendor)) {
            return false;
        }
        spiVendor = vendor;
        return true;
    }
    
    public void refreshVendor()
    {
        addRefreshMask(MASK_VENDOR);
    }
    
    /**
     * Same rules as setName, for the version.
     */
    public boolean setVersion(String version, boolean isSetSpiByHDM)
    {
        if (!isSetSpiByHDM) {
            isVersionUpdatedByAdapter = true;
        }
        
        if (version == null) {
            if (spiVersion == null) {
                return false;
            }
            spiVersion = null;
            return true;
        }
        
        if (version.equals(spiVersion)) {
            return false;
        }
        spiVersion = version;
        return true;
    }
    
    public void refreshVersion()
    {
        addRefreshMask(MASK_VERSION);
    }
    
    /**
     * Same rules as setName, for the type.
     */
    public boolean setType(String type, boolean isSetSpiByHDM)
    {
        if (!isSetSpiByHDM) {
            isTypeUpdatedByAdapter = true;
        }
        
        if (type == null) {
            if (spiType == null) {
                return false;
            }
            spiType = null;
            return true;
        }
        
        if (type.equals(spiType)) {
            return false;
        }
        spiType = type;
        return true;
    }
    
    public void refreshType()
    {
        addRefreshMask(MASK_TYPE);
    }
    
    /**
     * Unlike the string setters, returns true when nothing changes (both null or equal arrays) and
     * false when the stored array is replaced or cleared.
     */
    public boolean setSpiProperties(DAPropertyArray<String> properties, boolean isSetSpiByHDM)
    {
        if (!isSetSpiByHDM) {
            isPropertiesUpdatedByAdapter = true;
        }
        
        if (properties == null) {
            if (this.spiProperties == null) {
                return true;
            }
            this.spiProperties = null;
            return false;
        }
        
        if (properties.equals(this.spiProperties)) {
            return true;
        }
        this.spiProperties = properties;
        return false;
    }
    
    /**
     * Stores a status unless it is an online status that must wait. Online while already online is
     * stored at once. Online from a non-online state with hasToRefresh becomes pending: the first
     * such call applies it at once if isDCOSpiOnline already reports the device online, and later
     * calls only replace the pending status. Online without hasToRefresh is stored directly, and
     * any other status first marks the device implementation not online; both direct paths drop
     * any pending online status.
     */
    public void setSpiStatus(StatusInternal status, boolean hasToRefresh, boolean isSetSpiByHDM)
    {
        // isSetSpiByHDM only selects the log wording and whether the adapter flag is set.
        if (isSetSpiByHDM) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("The Device Access" + (hasToRefresh ? " will" : "") +
                                       " set HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                                       "' status " + Utility.getStatusString(status) +
                                       " of adapter '" + deviceSpiImpl.getAdapterName() +
                                       (hasToRefresh ? "' after device refresh" : "'"));
            }
        } else {
            isStatusUpdatedByAdapter = true;
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("The adapter" + (hasToRefresh ? " will" : "") +
                                       " set HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
                                       "' status " + Utility.getStatusString(status) +
                                       " of adapter '" + deviceSpiImpl.getAdapterName() +
                                       (hasToRefresh ? "' after device refresh" : "'"));
            }
        }
        
        if (status.getCode() == StatusCodeInternal.ONLINE) {
            if (spiStatus.getCode() == StatusCodeInternal.ONLINE) {
				setSpiStatusInternal(status);
                return;
            }
            if (hasToRefresh) {
				nextSpiStatusOnline = status;
                // Already pending: keep waiting with the newer status instead of checking the
                // device again.
                if (isNextSpiStatusOnline) {
					return;
				}
                isNextSpiStatusOnline = true;
                // If the device is not yet reported online, the status stays pending until
                // setSpiStatusOnline is called.
                if (HDMSpiDeviceManager.isDCOSpiOnline(deviceSpiImpl)) {
					setSpiStatusOnline();
				}
				return;
            }
        } else {
            deviceSpiImpl.setDCONotOnline();
        }
		// Reached for every non-online status and for an online status without hasToRefresh.
		isNextSpiStatusOnline = false;
		nextSpiStatusOnline = null;
		setSpiStatusInternal(status);
    }
    
	/**
	 * Every stored status also recomputes the persistence error from that status's error.
	 */
	private void setSpiStatusInternal(StatusInternal status)
	{
		spiStatus = status;
		setPersistenceError(status.getError());
	}

	/**
	 * Applies the pending online status, or StatusInternal.ONLINE when none was recorded, and
	 * clears the pending state, completing a wait begun in setSpiStatus.
	 */
	public void setSpiStatusOnline()
	{
		setSpiStatusInternal(nextSpiStatusOnline != null ? nextSpiStatusOnline : StatusInternal.ONLINE);
		isNextSpiStatusOnline = false;
		nextSpiStatusOnline = null;
	}
    
    /**
     * Merges another cache's values into this one through the manager's internal setters, with
     * false as the last argument. Name, vendor, version and type are applied only when non-null,
     * so missing values never erase current ones; properties and status are always applied.
     */
    public void copySpiProperties(HomeDeviceCache addingCache)
    {
        if (addingCache.spiName != null) {
            HDMSpiDeviceManager.setDeviceSpiNameInternal(deviceSpiImpl, this, addingCache.spiName, false);
        }
        
        if (addingCache.spiVendor != null) {
            HDMSpiDeviceManager.setDeviceSpiVendorInternal(deviceSpiImpl, this, addingCache.spiVendor, false);
        }
        
        if (addingCache.spiVersion != null) {
            HDMSpiDeviceManager.setDeviceSpiVersionInternal(deviceSpiImpl, this, addingCache.spiVersion, false);
        }
        
        if (addingCache.spiType != null) {
            HDMSpiDeviceManager.setDeviceSpiTypeInternal(deviceSpiImpl, this, addingCache.spiType, false);
        }
        
        HDMSpiDeviceManager.setDeviceSpiPropertiesInternal(deviceSpiImpl, this, addingCache.spiProperties, false);
		// A pending online state in the source is replayed as its pending status, passing this
		// cache's isInitialized, while a settled status passes false in that position.
		if (addingCache.isNextSpiStatusOnline) {
			StatusInternal status =
				addingCache.nextSpiStatusOnline != null ? addingCache.nextSpiStatusOnline : StatusInternal.ONLINE;
			HDMSpiDeviceManager.setDeviceSpiStatusInternal(deviceSpiImpl, this, status, isInitialized, false);
		} else {
        	HDMSpiDeviceManager.setDeviceSpiStatusInternal(deviceSpiImpl, this, addingCache.spiStatus, false, false);
		}
    }
    
    /**
     * Under the manager's lock, requests every value and initialization, with or without status;
     * does nothing once the manager is closed.
     */
    public void refresh(boolean hasToSkipStatus)
    {
        synchronized(spiDeviceManager.getLock()) {
            if (spiDeviceManager.isClosed()) {
                return;
            }
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Start process to get properties of HomeDeviceSpi '" + 
                                       deviceSpiImpl.getSpiUID() + "' of adapter '" +
                                       deviceSpiImpl.getAdapterName() + "', the HomeDeviceCache is " + this);
            }
            if (hasToSkipStatus) {
                addRefreshMask(MASK_ALL_NO_STATUS);
            } else {
                addRefreshMask(MASK_ALL);
            }
        }
    }
    
    /**
     * Requests only a status read; unlike refresh it neither takes the manager's lock nor checks
     * whether the manager is closed, though a closed cache still drops the request.
     */
    public void refreshStatus()
    {
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Start process to refresh status of HomeDeviceSpi '" + 
                                   deviceSpiImpl.getSpiUID() + "' of adapter '" +
                                   deviceSpiImpl.getAdapterName() + "', the HomeDeviceCache is " + this);
        }
        addRefreshMask(MASK_STATUS);
    }
    
    /**
     * Drops pending requests and unregisters every listener recorded in timerMask; a running
     * worker then finds no bits left and stops at its next check.
     */
    public void close()
    {
        synchronized(cacheLock) {
            isClosed = true;
            refreshMask = 0;
            if (timerMask != 0) {
                TimerManager timerManager = spiDeviceManager.getTimerManager();
                // MASK_ALL is tested first because a shared listener is registered under that one
                // mask, while per-value listeners each need their own bit to be removed.
                if (hasTimerMask(MASK_ALL)) {
                    timerManager.removeListener(this, MASK_ALL);
                } else {
                    if (hasTimerMask(MASK_STATUS)) {
                        timerManager.removeListener(this, MASK_STATUS);
                    }
                    if (hasTimerMask(MASK_NAME)) {
                        timerManager.removeListener(this, MASK_NAME);
                    }
                    if (hasTimerMask(MASK_VENDOR)) {
                        timerManager.removeListener(this, MASK_VENDOR);
                    }
                    if (hasTimerMask(MASK_VERSION)) {
                        timerManager.removeListener(this, MASK_VERSION);
                    }
                    if (hasTimerMask(MASK_TYPE)) {
                        timerManager.removeListener(this, MASK_TYPE);
                    }
                    if (hasTimerMask(MASK_PROPS)) {
                        timerManager.removeListener(this, MASK_PROPS);
                    }
                }
                timerMask = 0;
            }
        }
    }
    
    /**
     * Reopens the cache and clears isInitialized, so the next MASK_INITIALIZE request sets up
     * polling and notifies the manager again; it does not request a refresh itself.
     */
    public void open()
    {
        synchronized(cacheLock) {
            isClosed = false;
            isInitialized = false;
        }
    }
    
    /**
     * Requests to a closed cache are dropped. Because isStopped is set false inside the lock
     * before the thread is started, concurrent callers start at most one worker.
     */
    private void addRefreshMask(int mask)
    {
        synchronized(cacheLock) {
            if (isClosed) {
                return;
            }
            refreshMask |= mask;
            if (isStopped) {
                isStopped = false;
                spiDeviceManager.getDeviceManager().executeThread(this, "Refresh HomeDeviceSpi " + deviceSpiImpl.getSpiUID());
            }
        }
    }
    
    /**
     * Tests and clears one request bit under cacheLock; callers pass single bits, so the XOR
     * removes exactly that bit. Example: with refreshMask 33 (status and name), hasRefreshMask(1)
     * returns true and leaves 32.
     */
    private boolean hasRefreshMask(int mask)
    {
        synchronized(cacheLock) {
            if ((refreshMask & mask) != 0) {
                refreshMask ^= mask;
                return true;
            }
            return false;
        }
    }
    
    /**
     * Records the bit and registers this cache as a timer listener under that mask, which close
     * later uses to remove it; it is called only under cacheLock from setPolling.
     */
    private void addTimerMask(int mask, long interval)
    {
        timerMask |= mask;
        spiDeviceManager.getTimerManager().addNotifyListener(this, 
                                                             5, 
                                                             1, 
                                                             interval, 
                                                             mask);
    }
    
    /**
     * Unlike hasRefreshMask, it needs every bit of the mask to be set and takes no lock itself;
     * close calls it under cacheLock.
     */
    private boolean hasTimerMask(int mask)
    {
        if ((timerMask & mask) == mask) {
            timerMask ^= mask;
            return true;
        }
        return false;
    }
    
    //implementation of TimerThreadListener
    public void timerThread(int mask)
    {
        // A per-value listener passes its own bit, which is queued as is. The shared MASK_ALL
        // listener is expanded into the bits whose intervals are positive, leaving out
        // MASK_INITIALIZE; for example, intervals of 30 for status and name and 0 for the rest
        // give 32|1 = 33.
        if (mask != MASK_ALL) {
            addRefreshMask(mask);
            return;
        }
        HomeDeviceSpi deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
        // No adapter device is attached, so nothing is queued.
        if (deviceSpi == null) {
            return;
        }
        mask = 0;
        if (deviceSpi.getDefaultPollingInterval((byte) 1) > 0) {
            mask = MASK_STATUS;
        }
        if (deviceSpi.getDefaultPollingInterval((byte) 2) > 0) {
            mask |= MASK_NAME;
        }
        if (deviceSpi.getDefaultPollingInterval((byte) 3) > 0) {
            mask |= MASK_VENDOR;
        }
        if (deviceSpi.getDefaultPollingInterval((byte) 4) > 0) {
            mask |= MASK_VERSION;
        }
        if (deviceSpi.getDefaultPollingInterval((byte) 5) > 0) {
            mask |= MASK_TYPE;
        }
        if (deviceSpi.getDefaultPollingInterval((byte) 6) > 0) {
            mask |= MASK_PROPS;
        }
        
        addRefreshMask(mask);
    }
    
    //implementation of Runnable
    /*
     * Gets the properties from the adapter and passes them to the device manager.
     *
     */
    public void run()
    {
        HomeDeviceSpi deviceSpi;
        // Each pass handles whatever bits are set, in a fixed order: name, vendor, version, type,
        // properties, status, then initialization, so the initialization callback comes after the
        // values fetched in the same pass are published.
        while (true) {
            deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
            // With no adapter device, pending requests are dropped and the worker stops; a later
            // request starts a new one.
            if (deviceSpi == null) {
                synchronized(cacheLock) {
                    refreshMask = 0;
                    isStopped = true;
                }
                return;
            }
            Object lock = spiDeviceManager.getLock();
            
            processSpiName(deviceSpi, lock);
            processSpiVendor(deviceSpi, lock);
            processSpiVersion(deviceSpi, lock);
            processSpiType(deviceSpi, lock);
            processSpiProperties(deviceSpi, lock);
            processSpiStatus(deviceSpi, lock);
            
            // Initialization happens at most once per open(): the flag is switched under
            // cacheLock, and polling and the manager callback run outside it. A cache closed
            // meanwhile stops the worker and sets isStopped, so a request after open() starts a
            // new worker.
            if (hasRefreshMask(MASK_INITIALIZE)) {
                boolean isNotInitialized;
                synchronized(cacheLock) {
                    if (isClosed) {
                        isStopped = true;
                        return;
                    }
                    isNotInitialized = !isInitialized;
                    if (isNotInitialized) {
                        isInitialized = true;
                    }
                }
                if (isNotInitialized) {
                    setPolling(deviceSpi);
                    spiDeviceManager.deviceCacheInitialized(deviceSpiImpl, this);
                }
            }
            
            // The final check and the isStopped update share cacheLock, so a request that arrives
            // after the last hasRefreshMask is either seen here, causing another pass, or finds
            // isStopped true and starts a new worker.
            synchronized(cacheLock) {
                if (refreshMask != 0) {
                    continue;
                }
                isStopped = true;
            }
            return;
        }
    }
    
    /**
     * Reads the name from the adapter and publishes it, repeating while the manager's
     * setDeviceSpiName returns true. The adapter flag is cleared under the manager's lock before
     * each read, so an adapter setName during the read sets it again. A null name ends the fetch
     * without publishing and leaves the cached name unchanged.
     */
    private void processSpiName(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_NAME)) {
            String name;
            do {
                synchronized (lock) {
                    isNameUpdatedByAdapter = false;
                }
                name = deviceSpi.getName();
                if (name == null) {
                    return;
                }
            } while (spiDeviceManager.setDeviceSpiName(deviceSpiImpl, this, name, true));
        }
    }
    
    /**
     * Same loop as processSpiName, for the vendor.
     */
    private void processSpiVendor(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_VENDOR)) {
            String vendor;
            do {
                synchronized (lock) {
                    isVendorUpdatedByAdapter = false;
                }
                vendor = deviceSpi.getVendor();
                if (vendor == null) {
                    return;
                }
            } while (spiDeviceManager.setDeviceSpiVendor(deviceSpiImpl, this, vendor, true));
        }
    }
    
    /**
     * Same loop as processSpiName, for the version.
     */
    private void processSpiVersion(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_VERSION)) {
            String version;
            do {
                synchronized (lock) {
                    isVersionUpdatedByAdapter = false;
                }
                version = deviceSpi.getVersion();
                if (version == null) {
                    return;
                }
            } while (spiDeviceManager.setDeviceSpiVersion(deviceSpiImpl, this, version, true));
        }
    }
    
    /**
     * Same loop as processSpiName, for the type.
     */
    private void processSpiType(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_TYPE)) {
            String type;
            do {
                synchronized (lock) {
                    isTypeUpdatedByAdapter = false;
                }
                type = deviceSpi.getType();
                if (type == null) {
                    return;
                }
            } while (spiDeviceManager.setDeviceSpiType(deviceSpiImpl, this, type, true));
        }
    }
    
    /**
     * Unlike the string fetches, a null map is also passed to the manager; the loop repeats while
     * setDeviceSpiProperties returns true.
     */
    private void processSpiProperties(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_PROPS)) {
            Map<String, String> properties;
            do {
                synchronized (lock) {
                    isPropertiesUpdatedByAdapter = false;
                }
                properties = deviceSpi.getProperties();
            } while (spiDeviceManager.setDeviceSpiProperties(deviceSpiImpl, this, properties, false, false, true));
        }
    }
    
    /**
     * Reads the status code and error together on each pass and repeats while setDeviceSpiStatus
     * returns true; the !isInitialized argument stays true until run has switched isInitialized.
     */
    private void processSpiStatus(HomeDeviceSpi deviceSpi, Object lock)
    {
        if (hasRefreshMask(MASK_STATUS)) {
            int status;
            HomeDeviceError error;
            do {
                synchronized(lock) {
                    isStatusUpdatedByAdapter = false;
                }
                status = deviceSpi.getStatus();
                error = deviceSpi.getError();
                if (HDMSpiLog.getDebugDevices()) {
                    HDMSpiLog.debugDevices("The HomeDeviceCache gets " + 
                                           "status " + HDMSpiUtility.getStatusString(status, error) +
                                           " for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + 
                                           "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
                }
            } while (spiDeviceManager.setDeviceSpiStatus(deviceSpiImpl, this, status, error, !isInitialized, true));
        }
    }

    /**
     * Each of these reports whether the adapter wrote the value since the worker last began
     * reading it.
     */
    public boolean isNameUpdatedByAdapter()
    {
        return isNameUpdatedByAdapter;
    }
    
    public boolean isVendorUpdatedByAdapter()
    {
        return isVendorUpdatedByAdapter;
    }
    
    public boolean isVersionUpdatedByAdapter()
    {
        return isVersionUpdatedByAdapter;
    }
    
    public boolean isTypeUpdatedByAdapter()
    {
        return isTypeUpdatedByAdapter;
    }
    
    public boolean isPropertiesUpdatedByAdapter()
    {
        return isPropertiesUpdatedByAdapter;
    }
    
    public boolean isStatusUpdatedByAdapter()
    {
        return isStatusUpdatedByAdapter;
    }
    
    /**
     * Marks the status as written by the adapter without changing it.
     */
    public void statusUpdatedByAdapter()
    {
        isStatusUpdatedByAdapter = true;
    }
    
    /**
     * Reads six default polling intervals; indexes 1 to 6 map to status, name, vendor, version,
     * type and properties. If all positive intervals are equal, one shared MASK_ALL listener is
     * registered; if they differ, one listener per positive interval; if none is positive, no
     * timer.
     */
    private void setPolling(HomeDeviceSpi deviceSpi)
    {
        long[] intervals = { deviceSpi.getDefaultPollingInterval((byte) 1),
                             deviceSpi.getDefaultPollingInterval((byte) 2),
                             deviceSpi.getDefaultPollingInterval((byte) 3),
                             deviceSpi.getDefaultPollingInterval((byte) 4),
                             deviceSpi.getDefaultPollingInterval((byte) 5),
                             deviceSpi.getDefaultPollingInterval((byte) 6) };
        
        // common interval of all polled values, 0 if none is polled, -1 if they differ
        long common = (intervals[0] < 0) ? 0 : intervals[0];
        // Each later positive interval either sets the common value when none is set yet or turns
        // it to -1 on a mismatch, and once -1 it stays -1. Example: {10, 10, 0, 0, 0, 0} keeps 10;
        // {10, 20, 0, 0, 0, 0} gives -1; {0, 20, 20, 0, 0, 0} gives 20.
        common = ((intervals[1] > 0) && (intervals[1] != common))
               ? ((common == 0) ? intervals[1] : -1) : common;
        common = ((intervals[2] > 0) && (intervals[2] != common))
               ? ((common == 0) ? intervals[2] : -1) : common;
        common = ((intervals[3] > 0) && (intervals[3] != common))
               ? ((common == 0) ? intervals[3] : -1) : common;
        common = ((intervals[4] > 0) && (intervals[4] != common))
               ? ((common == 0) ? intervals[4] : -1) : common;
        common = ((intervals[5] > 0) && (intervals[5] != common))
               ? ((common == 0) ? intervals[5] : -1) : common;
        // A cache closed while the intervals were being read registers no timers.
        synchronized(cacheLock) {
            if (isClosed) {
                return;
            }
            timerMask = 0;
            if (common == 0) {
                return;
            }
            if (common > 0) {
                addTimerMask(MASK_ALL, common);
                return;
            }
            if (intervals[0] > 0) {
                addTimerMask(MASK_STATUS, intervals[0]);
            }
            if (intervals[1] > 0) {
                addTimerMask(MASK_NAME, intervals[1]);
            }
            if (intervals[2] > 0) {
                addTimerMask(MASK_VENDOR, intervals[2]);
            }
            if (intervals[3] > 0) {
                addTimerMask(MASK_VERSION, intervals[3]);
            }
            if (intervals[4] > 0) {
                addTimerMask(MASK_TYPE, intervals[4]);
            }
            if (intervals[5] > 0) {
                addTimerMask(MASK_PROPS, intervals[5]);
            }
        }
    }
    
    /**
     * Any other error, or none, clears the persistence error, so it follows the latest stored
     * status.
     */
    private void setPersistenceError(StatusErrorInternal statusErrorParam)
    {
        // only the predefined error code 9 is kept
        if ((statusErrorParam != null) && statusErrorParam.isPredefinedCode() &&
            (statusErrorParam.getCode() == 9)) {
            persistenceError = statusErrorParam;
        } else {
            persistenceError = null;
        }
    }
    
    /**
     * Holds the constructor's value until the first status is stored.
     */
    public StatusErrorInternal getPersistenceError()
    {
        return persistenceError;
    }
}
