package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.InternalException;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.services.fim.util.TypeUtil;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Device class object SPI cache.
 * <p>
 * Keeps the values of the device class object properties. The cache is updated by the protocol adapter
 * or internally by the polling mechanism, and the changes are reported through the device manager.
 * <p>
 * A cache of DCO SPI is identified by its HomeDeviceSpi, DCO SPI and properties.
 */
public class DeviceClassObjectSpiCache {
    /**
     * The home device SPI implementation which contains this cache.
     */
    private HomeDeviceSpiImpl deviceSpiImpl;

    /**
     * The device class object SPI implementation which contains this cache.
     */
    private DeviceClassObjectSpiImpl dcoSpiImpl;

    /**
     * The cached properties of the device class object.
     */
    private ArrayList<CacheProperty> cacheProperties;

    /**
     * Whether the initial refresh of the device class object has already been started.
     */
    private boolean isInitializationStarted;
    /**
     * The device class object SPI has been initialized - the flag is set when all properties
     * have been initialized.
     */
    private boolean isInitialized;

    /**
     * Whether the device class object is in online status.
     */
    private boolean isStatusOnline;

    /**
     * Defines whether this DCO is FIM annotated.
     * If it is true the check for property value changed uses TypeUtil.deepEquals.
     * Otherwise the isDifferent method is called to compare the old and new values.
     */
    private boolean isFIMAnnotated;

    /**
     * Polling cache for properties which polling interval is equal to that one of device class object.
     */
    private PollingCache pollingCache;

    /**
     * Polling properties for polling interval different from the polling interval of device class object.
     */
    private HashMap<String, PollingProperty> pollingProperties;

    /**
     * The lock for updating the cache.
     */
    private Object cacheLock;

    /**
     * Creates new device class object SPI cache.
     * 
     * @param deviceSpiImpl     the home device SPI implementation
     * @param dcoSpiImpl the implementation of the device class object SPI
     * @param cacheProperties   the cache properties. The cache properties must not be null.
     * @param pollingInterval   the device class object polling interval
     * @param isFIMAnnotated  true when the device class object is FIM annotated
     */
    public DeviceClassObjectSpiCache(HomeDeviceSpiImpl deviceSpiImpl, DeviceClassObjectSpiImpl dcoSpiImpl, ArrayList<CacheProperty> cacheProperties, long pollingInterval, boolean isFIMAnnotated) {
        this.deviceSpiImpl = deviceSpiImpl;
        this.dcoSpiImpl = dcoSpiImpl;
        this.cacheProperties = cacheProperties;
        this.isInitializationStarted = false;
        this.isInitialized = false;
        this.isStatusOnline = false;
        this.isFIMAnnotated = isFIMAnnotated;
        this.cacheLock = new Object();

        this.pollingCache = null;

        int cachePropertysCount = cacheProperties.size();

        // Load factor 1 with the property count as capacity avoids rehashing, since there is never
        // more than one entry per property.
        pollingProperties = new HashMap(cachePropertysCount, 1);

        for (int i = 0; i < cachePropertysCount; i++) {
            CacheProperty cacheProperty = cacheProperties.get(i);
            long propertyPollingInterval = cacheProperty.getPollingInterval();
            // Interval 0 means the adapter updates the value; negative intervals other than the
            // object's own interval are not polled at all.
            if (propertyPollingInterval != 0) {
                // Properties sharing the object's interval share one PollingCache, created lazily
                // so an object without such properties has none.
                if (propertyPollingInterval == pollingInterval) {
                    if (this.pollingCache == null) {
                        this.pollingCache = new PollingCache(this, pollingInterval, cacheLock);
                    }
                    pollingCache.addProperty(cacheProperty);
                } else if (propertyPollingInterval > 0) {
                    // Every other positive interval gets its own PollingProperty, keyed by
                    // property name.
                    PollingProperty pollingThread = new PollingProperty(this, cacheProperty, cacheLock);
                    pollingProperties.put(cacheProperty.getName(), pollingThread);
                }
            }
        }
    }

    /**
     * Sets {@link HomeDeviceSpiImpl home device SPI} information.
     * 
     * @param deviceSpiImpl  the home device SPI implementation
     * @param dcoSpiImpl the device class object SPI implementation
     */
    public void setHomeDeviceSpiImpl(HomeDeviceSpiImpl deviceSpiImpl, DeviceClassObjectSpiImpl dcoSpiImpl) {
        this.deviceSpiImpl = deviceSpiImpl;
        this.dcoSpiImpl = dcoSpiImpl;
    }

    /**
     * Returns {@link HomeDeviceSpiImpl home device SPI}.
     * 
     * @return   the home device SPI implementation
     */
    public HomeDeviceSpiImpl getHomeDeviceSpiImpl() {
        return deviceSpiImpl;
    }

    /**
     * Returns whether the device class object SPI was initialized.
     * 
     * @return  true if the device class object SPI was initialized and false otherwise
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Determines whether the device class object is online.
     * 
     * @return true if the device class object is in online status and false otherwise
     */
    public boolean isStatusOnline() {
        if (HDMSpiLog.getDebugDCOCache() && !isStatusOnline) {
            HDMSpiLog.debugDCOCache("The device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is not online");
        }
        return isStatusOnline;
    }

    /**
     * Sets a status of the device class object and its properties as not online.
     */
    public void setStatusNotOnline() {
        synchronized (cacheLock) {
            if (HDMSpiLog.getDebugDCOCache()) {
                HDMSpiLog.debugDCOCache("The device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is set to not online");
            }
            this.isStatusOnline = false;

            // Each property is marked not online under the lock, so a poll cannot mark the object
            // online in between.
            for (int i = cacheProperties.size(); i-- > 0;) {
                cacheProperties.get(i).setSpiStatusNotOnline();
            }
        }
    }

    /**
     * Return all cache properties.
     * 
     * @return all cache properties.
     */
    public ArrayList<CacheProperty> getCacheProperties() {
        return cacheProperties;
    }

    /**
     * Sets new polling interval.
     * <p>
     * Polling interval can be 0, which means no polling is performed - the property value must be updated by
     * the adapter.
     * 
     * @param interval       the interval for polling
     * @param propertyName  the name of the property to change the interval or null if the whole device class object must change its interval.
     * @return false if the device class object has no cached property with name propertyName and true otherwise.
     */
    public boolean setPollingInterval(long interval, String propertyName) {
        if (propertyName == null) {
            if (interval == 0) {
                //the polling on the device class object and on all properties will not work anymore
                stopPollingMechanism();
                return true;
            } else {
                //all properties are moved to the polling cache with the new interval
                synchronized (cacheLock) {
                    // The shared cache is stopped before its interval changes and restarted at the
                    // end, so no poll runs with a mix of old and new settings.
                    if (pollingCache != null) {
                        pollingCache.stopPolling();
                        pollingCache.setPollingInterval(interval);
                    }

                    for (Iterator<PollingProperty> iterator = pollingProperties.values().iterator(); iterator.hasNext();) {
                        PollingProperty pollingProperty = iterator.next();
                        pollingProperty.stopPolling();
                    }
                    // The per-property pollers are dropped; their properties are moved into the
                    // shared cache below.
                    pollingProperties.clear();

                    for (int i = cacheProperties.size(); i-- > 0;) {
                        CacheProperty cacheProperty = cacheProperties.get(i);
                        if (pollingCache == null) {
                            pollingCache = new PollingCache(this, interval, cacheLock);
                        }
                        pollingCache.addProperty(cacheProperty);

                        // in order DCO cache property to return desired polling interval
                        cacheProperty.setPollingInterval(interval);
                    }

                    // The polling cache is null only when there are no cached properties.
                    if (pollingCache != null) {
                        pollingCache.restartPolling(interval);
                    }
                }

                return true;
            }
        }

        int propertyIndex = Utility.indexOf(cacheProperties, propertyName);

        if (propertyIndex == -1) {
            return false;
        } else {
            synchronized (cacheLock) {
                CacheProperty cacheProperty = cacheProperties.get(propertyIndex);
                // An unchanged interval returns before touching the pollers, so a running poll is
                // not restarted.
                if (cacheProperty.getPollingInterval() == interval) {
                    //the interval is unchanged and there is nothing to do
                    return true;
                }

                //store the new polling interval in the property
                cacheProperty.setPollingInterval(interval);

                if (pollingCache != null) {
                    // The property leaves the shared cache in both cases below: it stops polling
                    // or gets its own poller.
                    pollingCache.removeProperty(cacheProperty);
                }

                if (interval == 0) {
                    //allow no polling for this property
                    PollingProperty pollingProperty = pollingProperties.remove(propertyName);
                    if (pollingProperty != null) {
                        pollingProperty.stopPolling();
                    }
                    return true;
                } else {
                    //reuse the polling property holding this property or create such one
                    PollingProperty pollingProperty = pollingProperties.get(propertyName);
                    if (pollingProperty == null) {
                        pollingProperty = new PollingProperty(this, cacheProperty, cacheLock);
                        pollingProperties.put(propertyName, pollingProperty);
                    }

                    pollingProperty.restartPolling(interval);
                    return true;
                }
            }
        }
    }

    /**
     * Gets the polling interval for property.
     * 
     * @param propertyName  the name of the property to return its polling interval
     * @return the polling interval for property or 0 if there is no such cached property.
     */
    public long getPollingInterval(String propertyName) {
        int propertyIndex = Utility.indexOf(cacheProperties, propertyName);
        if (propertyIndex != -1) {
            return cacheProperties.get(propertyIndex).getPollingInterval();
        } else {
            return 0;
        }
    }

    /**
     * Stops the polling mechanism for the device class object and its properties.
     */
    public void stopPollingMechanism() {
        synchronized (cacheLock) {
            // Setting the field to null also makes process and updateAndSendEvent drop results of
            // polls that are still running.
            if (pollingCache != null) {
                pollingCache.stopPolling();
                pollingCache = null;
            }

            for (Iterator<PollingProperty> iterator = pollingProperties.values().iterator(); iterator.hasNext();) {
                PollingProperty pollingProperty = iterator.next();
                pollingProperty.stopPolling();
            }
            pollingProperties.clear();
        }
    }

    /**
     * Performs checking whether polling thread must be stopped, because the home device or the device class object is removed.
     * 
     * @return false if the polling thread must stop and true otherwise
     */
    public boolean hasToUsePollingThread() {
        // Removal of the home device is checked first; either removal stops the polling thread.
        if (deviceSpiImpl.isRemoved()) {
            if (HDMSpiLog.getDebugDCOCache()) {
                HDMSpiLog.debugDCOCache("The polling mechanism is stopped, because the HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' is removed for device class object '" + dcoSpiImpl.getDeviceClass() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            }
            return false;
        }
        if (dcoSpiImpl.isRemoved()) {
            if (HDMSpiLog.getDebugDCOCache()) {
                HDMSpiLog.debugDCOCache("The polling mechanism is stopped, because the device class object '" + dcoSpiImpl.getDeviceClass() + "' is removed for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            }
            return false;
        }

        return true;
    }

    /**
     * Gets the cache property with the specified name.
     * @param propertyName  the name of the property to return
     * @return     the cache property with specified name or null if there is no property with this name.
     */
    public CacheProperty getCacheProperty(String propertyName) {
        synchronized (cacheLock) {
            int propertiesCount = cacheProperties.size();
            for (int i = 0; i < propertiesCount; i++) {
                CacheProperty cacheProperty = cacheProperties.get(i);
                if (cacheProperty.getName().equals(propertyName)) {
                    return cacheProperty;
                }
            }
            return null;
        }
    }

    /**
     * Clears the pending state of all properties.
     */
    public void removePropertiesPendingState() {
        synchronized (cacheLock) {
            int propertiesCount = cacheProperties.size();
            for (int i = 0; i < propertiesCount; i++) {
                CacheProperty cacheProperty = cacheProperties.get(i);
                cacheProperty.setPending(false);
            }
        }
    }

    public void logBeginPolling(CacheProperty cacheProperty) {
        if (HDMSpiLog.getDebugDCOCache()) {
            if (cacheProperty == null) {
                HDMSpiLog.debugDCOCache("Polling thread begin processing the properties of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            } else {
                HDMSpiLog.debugDCOCache("Polling thread begin processing the property '" + cacheProperty.getName() + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            }
        }
    }

    public void logFinishPolling(CacheProperty cacheProperty) {
        if (HDMSpiLog.getDebugDCOCache()) {
            if (cacheProperty == null) {
                HDMSpiLog.debugDCOCache("Polling thread finish processing the properties of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            } else {
                HDMSpiLog.debugDCOCache("Polling thread finish processing the property '" + cacheProperty.getName() + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            }
        }
    }

    private void logGetSpiValue(CacheProperty cacheProperty, Object value) {
        if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("Polling thread get property '" + cacheProperty.getName() + "' with value '" + value + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
        }
    }

    private void logPropertyUpdatedByAdapter(CacheProperty cacheProperty) {
        if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("Polling thread detects that the adapter has updated the property '" + cacheProperty.getName() + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "'. The polling thread will get the property value again from the DeviceClassObjectSpi");
        }
    }

    public void logWaitPolling(CacheProperty cacheProperty, long time) {
        if (HDMSpiLog.getDebugDCOCache()) {
            if (cacheProperty == null) {
                HDMSpiLog.debugDCOCache("Polling thread will process the properties after " + time + " ms of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            } else {
                HDMSpiLog.debugDCOCache("Polling thread will process the property '" + cacheProperty.getName() + "' after " + time + " ms of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            }
        }
    }

    public static void logError(Throwable exception) {
        HDMSpiLog.errorDCOCache(exception.getMessage(), exception);
    }

    /**
     * Refresh SPI cache for a specified device class object property name.
     * <p>
     * If <code>propertyName</code> is null then all properties of the device class object are refreshed. An initial refresh
     * is skipped if the initialization has already been started, and a non-initial refresh is skipped if the
     * initialization has not been started yet.
     * 
     * @param propertyName   the name of the device class property to refresh or null to refresh the whole device class object.
     * @param isInitialRefresh whether this is the initial refresh of the device class object.
     */
    public void refresh(String propertyName, boolean isInitialRefresh) {
        HDMSpiDeviceManager spiDeviceManager = deviceSpiImpl.getSpiDeviceManager();
        DeviceManager deviceManager = spiDeviceManager.getDeviceManager();
        boolean hasApiImplementation;
        synchronized (spiDeviceManager.getLock()) {
            if (spiDeviceManager.isClosed()) {
                return;
            }
            hasApiImplementation = deviceManager.hasApiImplementation(dcoSpiImpl);
        }
        if (propertyName == null) {
            boolean isDCOInitialized = false;
            synchronized (cacheLock) {
                if (isInitialRefresh) {
                    if (isInitializationStarted) {
                        if (HDMSpiLog.getDebugDCOCache()) {
                            HDMSpiLog.debugDCOCache("The device class object refresh request will be skipped, because it is initial refresh of already initialized device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
                        }
                        return;
                    }
                } else {
                    if (!isInitializationStarted) {
                        if (HDMSpiLog.getDebugDCOCache()) {
                            HDMSpiLog.debugDCOCache("The device class object refresh request will be skipped, because it is not initial refresh of not initialized device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
                        }
                        return;
                    }
                }
                // The flag is set before anything else runs, so of two concurrent initial
                // refreshes only the first goes ahead.
                isInitializationStarted = true;
                if (hasApiImplementation) {
                    for (int i = cacheProperties.size(); i-- > 0;) {
                        CacheProperty cacheProperty = cacheProperties.get(i);
                        // Properties with their own polling interval stay with their
                        // PollingProperty; all others are put in the polling cache so one forced
                        // poll reads them all.
                        if (!pollingProperties.containsKey(cacheProperty.getName())) {
                            if (pollingCache == null) {
                                //no need of continuous polling
                                pollingCache = new PollingCache(this, 0, cacheLock);
                            }

                            if (pollingCache.indexOf(cacheProperty) == -1) {
                                pollingCache.addProperty(cacheProperty);
                            }
                        }
                    }
                    //force polling of the properties in the polling cache
                    if (pollingCache != null) {
                        pollingCache.forcePolling();
                    }

                    //force polling of the properties with own polling interval
                    for (Iterator<PollingProperty> iterator = pollingProperties.values().iterator(); iterator.hasNext();) {
                        PollingProperty pollingProperty = iterator.next();
                        pollingProperty.forcePolling();
                    }
                } else {
                    //refresh is skipped if there is no API implementation for DCO SPI
                    if (HDMSpiLog.getDebugDCOCache()) {
                        HDMSpiLog.debugDCOCache("The device class object refresh request will be skipped, because there is no API implementation for device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
                    }
                    // isDCOInitialized is true only on the first change to initialized, so
                    // dcoInitialized is reported once.
                    if (!isInitialized) {
                        isDCOInitialized = true;
                    }
                    //without API implementation the device class object is marked initialized
                    isInitialized = true;
                    //mark all the properties as initialized
                    for (int i = cacheProperties.size(); i-- > 0;) {
                        cacheProperties.get(i).setInitialized(true);
                    }

                    isStatusOnline = deviceSpiImpl.getCache().isNextSpiStatusOnline();
                    if (HDMSpiLog.getDebugDCOCache()) {
                        HDMSpiLog.debugDCOCache("The device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is set to " + (isStatusOnline ? "" : "not ") + "online");
                    }
                }
            }
            // With an API implementation, initialization and online status are reported later by
            // the polling threads through updateAndSendEvent.
            if (!hasApiImplementation) {
                cacheUpdated(deviceManager, isDCOInitialized);
            }
        } else {
            //find the property and send it to its polling thread
            int propertyIndex = Utility.indexOf(cacheProperties, propertyName);
            if (propertyIndex == -1) {
                //ignore refresh for a property which is not cached
                if (HDMSpiLog.getDebugDCOCache()) {
                    HDMSpiLog.debugDCOCache("The HomeDeviceAdmin doesn't support polling for property '" + propertyName + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' and the refresh is skipped");
                }
            } else {
                if (!hasApiImplementation) {
                    //refresh of DCO SPI property is skipped if there is no API implementation for DCO SPI
                    if (HDMSpiLog.getDebugDCOCache()) {
                        HDMSpiLog.debugDCOCache("The polling refresh request for property '" + propertyName + "' will be skipped, because there is no API implementation for device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
                    }
                } else {
                    CacheProperty cacheProperty = cacheProperties.get(propertyIndex);

                    synchronized (cacheLock) {
                        PollingProperty pollingProperty = null;
                        // A property in the shared polling cache is moved to its own
                        // PollingProperty, so it can be polled alone; an existing PollingProperty
                        // is reused.
                        if (pollingCache == null || !pollingCache.removeProperty(cacheProperty)) {
                            pollingProperty = pollingProperties.get(propertyName);
                        }

                        //if there is already PollingProperty, then it will be reused.
                        if (pollingProperty == null) {
                            pollingProperty = new PollingProperty(this, cacheProperty, cacheLock);
                            pollingProperties.put(propertyName, pollingProperty);
                        }

                        pollingProperty.forcePolling();
                    }
                }
            }
        }
    }

    public void removePollingCache(PollingCache removingCache) {
        // Only the current cache is cleared; a cache that was already replaced does not clear its
        // successor.
        if (removingCache == pollingCache) {
            pollingCache = null;
        }
    }

    public void removePollingProperty(PollingProperty pollingProperty) {
        String propertyName = pollingProperty.getProperty().getName();
        Object removingValue = pollingProperties.get(propertyName);
        // The entry is removed only if it still maps to this poller, so a newer poller for the
        // same property is kept.
        if (removingValue == pollingProperty) {
            pollingProperties.remove(propertyName);
        }
    }

    /**
     * Processes the property in the polling thread.
     * <p>
     * The property value is read from the device class object SPI and the cache is updated. The value is
     * read again while the adapter updates the property meanwhile.
     * 
     * @param cacheProperty   the property to process
     * @param isPollingCache true when the property to process is in the polling cache or false when it is in the polling properties
     */
    public void process(CacheProperty cacheProperty, boolean isPollingCache) {
        logBeginPolling(cacheProperty);
        DeviceManager deviceManager = deviceSpiImpl.getDeviceManager();
        // The loop runs again only when updateAndSendEvent returns false, meaning the adapter
        // updated the property while its value was being read.
        while (true) {
            synchronized (cacheLock) {
                if (isPollingCache) {
                    if (pollingCache == null || pollingCache.indexOf(cacheProperty) == -1) {
                        logFinishPolling(cacheProperty);
                        return;
                    }
                } else {
                    if (pollingProperties.get(cacheProperty.getName()) == null) {
                        logFinishPolling(cacheProperty);
                        return;
                    }
                }

                // The flag is cleared under the lock before reading, so an adapter update during
                // the read sets it again and the read is repeated.
                cacheProperty.clearUpdatedFlag();
            }

            boolean isSpiStatusOnline = deviceSpiImpl.getCache().isNextSpiStatusOnline();
            Object value;
            Throwable exception;
            try {
                value = deviceManager.getDCOSpiValue(dcoSpiImpl, cacheProperty.getName());
                exception = null;
            } catch (InternalException ex) {
                if (HDMSpiLog.getDebugDCOCache()) {
                    HDMSpiLog.debugDCOCache("The property '" + cacheProperty.getName() + "' cannot be read of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'', ex);
                }
                logFinishPolling(cacheProperty);
                return;

            } catch (Throwable ex) {
                value = null;
                exception = ex;
            }
            // the SPI status is online only if it stayed online during the reading of the value
            isSpiStatusOnline = isSpiStatusOnline && deviceSpiImpl.getCache().isNextSpiStatusOnline();

            logGetSpiValue(cacheProperty, value);
            if (updateAndSendEvent(cacheProperty, value, cacheProperty.isPending(), exception, false, isPollingCache, isSpiStatusOnline, false)) {
                logFinishPolling(cacheProperty);
                return;
            }
            logPropertyUpdatedByAdapter(cacheProperty);
        }
    }

    /**
     * Updates a property in the cache.
     * 
     * @param propertyName           the name of the property to update
     * @param value                  the value of the property
     * @param isPending         whether the value of the property is appeared as a result of asynchronous call
     * @param hasToForceEvent   the value of the property is sent whenever the cache value is set even it is the
     *                          same to the old cache value.
     * @return true if the property to update was not found in the cache and false otherwise.
     */
    public boolean update(String propertyName, Object value, boolean isPending, boolean hasToForceEvent) {
        return update(propertyName, value, isPending, hasToForceEvent, null);
    }

    /**
     * Updates the device class object property with Exception.
     * <p>
     * The same semantic as for the method {@link #update(String, Object, boolean, boolean)}.
     * 
     * @param propertyName   the name of the property to update
     * @param throwable  the exception to deliver
     */
    public void update(String propertyName, Throwable throwable) {
        update(propertyName, null, false, false, throwable);
    }

    /**
     * Updates a property in the cache
     * @param propertyName           the name of the property to update
     * @param value                  the value of the property
     * @param isPending         whether the value of the property is appeared as a result of asynchronous call
     * @param hasToForceEvent   the value of the property is sent whenever the cache value is set even it is the
     *                          same to the old cache value.
     * @param exception exception to update with or null if the value is expected
     * @return true if the property to update was not found in the cache and false otherwise.
     */
    private boolean update(String propertyName, Object value, boolean isPending, boolean hasToForceEvent, Throwable exception) {
        int propertyIndex = Utility.indexOf(cacheProperties, propertyName);
        if (propertyIndex == -1) {
            return true;
        }
        CacheProperty cacheProperty = cacheProperties.get(propertyIndex);

        updateAndSendEvent(cacheProperty, value, isPending, exception, true, false, true, hasToForceEvent);

        return false;
    }

    /**
     * Updates the device class object property and send the corresponding DeviceManager events for it.
     * 
     * @param cacheProperty                  the property to update
     * @param value                  the value of the property
     * @param isPending         whether the value of the property is appeared as a result of asynchronous call
     * @param exception the exception to update with or null if the value is expected
     * @param isUpdatingByAdapter whether the cache is updated by protocol adapter or by the polling
     * @param isPollingCache whether the property is polled by the polling cache or by a polling property
     * @param isSpiStatusOnline  is the SPI status of the device class object property is online
     * @param hasToForceEvent   the value of the property is sent whenever the cache value is set even it is the
     *                          same to the old cache value.
     * 
     * @return false if the property was updated by the adapter meanwhile and its value must be read again, true otherwise
     */
    public boolean updateAndSendEvent(CacheProperty cacheProperty, Object value, boolean isPending, Throwable exception, boolean isUpdatingByAdapter, boolean isPollingCache, boolean isSpiStatusOnline, boolean hasToForceEvent) {
        HDMSpiDeviceManager spiDeviceManager = deviceSpiImpl.getSpiDeviceManager();
        DeviceManager deviceManager = spiDeviceManager.getDeviceManager();

        DeviceClassObjectInternal dcoInternal = dcoSpiImpl.getDeviceClassObjectInternal();
        String propertyName = cacheProperty.getName();
        // check whether the change of the property must be modified by the hooks
        value = (exception == null && dcoInternal != null ? deviceManager.modifyPropertyHook(dcoInternal, propertyName, value) : value);

        boolean isDCOInitialized = false;
        boolean isDefault = false;
        Object oldValue = null;
        boolean isUpdated;

        synchronized (spiDeviceManager.getLock()) {
            if (spiDeviceManager.isClosed()) {
                // Returning true after close stops the polling loop in process instead of
                // retrying.
                return true;
            }
            // The polling thread read its value before the adapter wrote a newer one; returning
            // false makes the poller read again instead of overwriting the adapter's value with a
            // stale one.
            if (!isUpdatingByAdapter && cacheProperty.isUpdatedByAdapter()) {
                return false;
            }

            synchronized (cacheLock) {
                // Only the polling thread must still own the property; if it was moved to another
                // poller or polling was stopped, the result is dropped.
                if (!isUpdatingByAdapter) {
                    if (isPollingCache) {
                        if (pollingCache == null || pollingCache.indexOf(cacheProperty) == -1) {
                            return true;
                        }
                    } else {
                        if (pollingProperties.get(propertyName) == null) {
                            return true;
                        }
                    }
                }

                boolean isPropertyInitialized = cacheProperty.isInitialized();
                boolean hasInitialValue = cacheProperty.hasInitialValue();

                // A default value read by polling does not replace a known initial value, so a
                // persistent value survives until the device reports a real one.
                if (exception == null && !isUpdatingByAdapter && dcoSpiImpl.isDefaultValue(propertyName)) {
                    if (!cacheProperty.isDefault() && hasInitialValue) {
                        // ignore default state of the property if the initial value is already defined
                        value = cacheProperty.getValue();
                    } else {
                        isDefault = true;
                    }
                }

                oldValue = cacheProperty.getValue();

                isUpdated = update(cacheProperty, value, isDefault, isPending, exception, isPropertyInitialized, hasInitialValue, isUpdatingByAdapter, isSpiStatusOnline, hasToForceEvent);

                if (!isPropertyInitialized) {
                    cacheProperty.setInitialized(true);
                    isDCOInitialized = propertyInitialized();
                    // isInitialized becomes true only when the last uninitialized property is set,
                    // since propertyInitialized checks all of them.
                    isInitialized = isDCOInitialized;
                    // a persistent property of an accepted device is stored on its initialization
                    if (cacheProperty.isPersistent() && deviceSpiImpl.isAccepted()) {
                        spiDeviceManager.getStorage().storeDeviceProperty(deviceSpiImpl, dcoSpiImpl, cacheProperty);
                    }

                }

                // The object is online only if the device's next SPI status is online and every
                // property is online.
                isStatusOnline = deviceSpiImpl.getCache().isNextSpiStatusOnline() && propertySpiStatusOnline();

                if (HDMSpiLog.getDebugDCOCache()) {
                    HDMSpiLog.debugDCOCache("The property '" + propertyName + "' is updated and the device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is set to " + (isStatusOnline ? "" : "not ") + "online");
                }
            }

            // Change events and storage happen only for accepted devices with an internal object,
            // and only while the device manager lock is held, so they do not run after the manager
            // is closed.
            if (isUpdated && dcoInternal != null && deviceSpiImpl.isAccepted()) {
                deviceManager.dcoPropertyChanged(dcoInternal, propertyName, value, oldValue, isDefault, isPending);

                if (cacheProperty.isPersistent()) {
                    spiDeviceManager.getStorage().storeDeviceProperty(deviceSpiImpl, dcoSpiImpl, cacheProperty);
                }
            }

            if (exception != null) {
                spiDeviceManager.sourceDCOPropertyExceptionOccurred(dcoSpiImpl, propertyName, exception);
            } else {
                spiDeviceManager.sourceDCOPropertyChanged(dcoSpiImpl, propertyName, value);
            }
        }

        // This runs outside both locks because configureDevice and dcoInitialized call back into
        // the device.
        cacheUpdated(deviceManager, isDCOInitialized);

        if (!isDCOInitialized && isUpdatingByAdapter && !isUpdated && HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("The protocol adapter changes property '" + propertyName + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' with value '" + value + "', but the cache value is the same and event will not be sent");
        }

        return true;
    }

    /**
     * Configures the device after a cache update and reports the initialization and online status of the device class object.
     * 
     * @param deviceManager the device manager
     * @param isDCOInitialized whether the device class object has been initialized during this update
     */
    private void cacheUpdated(DeviceManager deviceManager, boolean isDCOInitialized) {
        deviceManager.configureDevice(deviceSpiImpl);
        if (isDCOInitialized) {
            if (HDMSpiLog.getDebugDCOCache()) {
                HDMSpiLog.debugDCOCache("The device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is initialized");
            }
            deviceSpiImpl.dcoInitialized(dcoSpiImpl, true);
        }
        if (isStatusOnline) {
            if (HDMSpiLog.getDebugDCOCache()) {
                HDMSpiLog.debugDCOCache("The device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is online");
            }
            deviceSpiImpl.dcoOnline();
        }
    }

    /**
     * Sets the data of the cache property and determines whether a change event has to be sent.
     * 
     * @return true if the property change has to be reported and false otherwise
     */
    private boolean update(CacheProperty cacheProperty, Object value, boolean isDefault, boolean isPending, Throwable exception, boolean isPropertyInitialized, boolean hasPropertyInitialValue, boolean isUpdatingByAdapter, boolean isSPIStatusOnline, boolean hasToForceEvent) {
        if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("The property '" + cacheProperty.getName() + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is updated by " + (isUpdatingByAdapter ? "protocol adapter" : "Device Access") + " with value '" + value + "' and it is " + (isDefault ? "" : "not ") + "default and " + (isPending ? "" : "not ") + "pending", exception);
        }

        Object oldValue = cacheProperty.getValue();
        // if the exception is set then the old value is kept
        value = (exception == null ? value : oldValue);

        cacheProperty.setData(value, isDefault, isPending, exception, isUpdatingByAdapter, isSPIStatusOnline);

        if (exception != null) {
            // An exception is never reported as a value change; it is reported separately through
            // sourceDCOPropertyExceptionOccurred.
            return false;
        }

        // all events are sent when DACore.hasToSendAllEvents is set or when the event is forced
        if (DACore.hasToSendAllEvents || hasToForceEvent) {
            return true;
        } else {
            // fire the update event only when the property is initialized already or when it is persistent and has initial value and when its value is different from last stored value
            return (isPropertyInitialized || (hasPropertyInitialValue && cacheProperty.isPersistent())) && (isFIMAnnotated ? !TypeUtil.deepEquals(oldValue, value) : isDifferent(cacheProperty.getName(), dcoSpiImpl, oldValue, value));
        }
    }

    private boolean propertySpiStatusOnline() {
        int propertiesCount = cacheProperties.size();
        for (int i = 0; i < propertiesCount; i++) {
            CacheProperty cacheProperty = cacheProperties.get(i);
            if (!cacheProperty.isSpiStatusOnline()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether all properties are initialized.
     * 
     * @return true if all properties are initialized and false otherwise
     */
    private boolean propertyInitialized() {
        int propertiesCount = cacheProperties.size();
        for (int i = 0; i < propertiesCount; i++) {
            CacheProperty cacheProperty = cacheProperties.get(i);
            if (!cacheProperty.isInitialized()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a property from the cache into the properties unless it holds an error or a null value.
     * @param dcDataManager the data manager of the adapter
     * @param cacheProperty the cache property
     * @param properties    the properties the value is put into
     */
    private void putCacheProperty(DeviceClassDataManagerCore dcDataManager, CacheProperty cacheProperty, Map<String, Object> properties) {
        Object value;
        synchronized (cacheLock) {
            Throwable exception = cacheProperty.getThrowable();
            // Properties holding an error are skipped, and null values are not put either.
            if (exception != null) {
                return;
            }
            value = cacheProperty.getValue();
        }

        if (value != null) {
            Utility.putDCOProperty(dcDataManager, properties, dcoSpiImpl.getDeviceClass(), cacheProperty.getName(), value);
        }
    }

    /**
     * Puts the cache properties into the properties.
     * @param dcDataManager the data manager of the adapter
     * @param properties    the properties are put there
     */
    public void putCacheProperties(DeviceClassDataManagerCore dcDataManager, Map<String, Object> properties) {
        for (CacheProperty cacheProperty : cacheProperties) {
            putCacheProperty(dcDataManager, cacheProperty, properties);
        }
    }

    /**
     * Gets the property value corresponding by the specified name.
     * 
     * @param propertyName the name of the property to get
     * @return the value of the property or null if the property is not cached
     * @throws HomeDeviceInternalException when the property holds an error or the property is not initialized yet
     */
    public Object get(String propertyName) throws HomeDeviceInternalException {

        int propertyIndex = Utility.indexOf(cacheProperties, propertyName);

        if (propertyIndex != -1) {

            CacheProperty cacheProperty = cacheProperties.get(propertyIndex);
            Object value;
            synchronized (cacheLock) {
                Throwable exception = cacheProperty.getThrowable();
                if (exception != null) {
                    if (exception instanceof HomeDeviceException) {
                        HomeDeviceException deviceException = (HomeDeviceException) exception;
                        throw HDMSpiUtility.createDeviceInternalException(deviceException);
                    } else {
                        throw new HomeDeviceInternalException(exception.getMessage(), 2, exception);
                    }
                }

                // A persistent property with an initial value can be read before its first poll or
                // update; any other uninitialized property throws.
                if (!cacheProperty.isInitialized() && !(cacheProperty.isPersistent() && cacheProperty.hasInitialValue())) {
                    throw new HomeDeviceInternalException("Cache not initialized yet", 7, null);
                }
                value = cacheProperty.getValue();
            }
            return value;
        } else {
            // Reading a property that is not cached is logged as an internal error and returns
            // null instead of throwing.
            HDMSpiLog.errorDCOCache("Internal error - the property '" + propertyName + "' of device class object '" + dcoSpiImpl.getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is not supported but get method invoke cache", new Exception("internal error"));
            return null;
        }
    }

    /**
     * Determines whether are different two objects.
     * 
     * @param property   the name of the property or null when the compared values are elements of a map, list or collection
     * @param propertyObject the object containing the property. This is a device class object when the property is a
     * device class object property otherwise it is the object this property belongs
     * @param value1         the value 1
     * @param value2         the value 2
     * @return         true if the values are different and false otherwise.
     */
    private boolean isDifferent(String property, Object propertyObject, Object value1, Object value2) {
        if (value1 == null) {
            return (value2 != null);
        }

        if (value2 == null) {
            return true;
        }

        Class class1 = value1.getClass();

        // getClass never returns a primitive type, so this branch is not reached; boxed values are
        // handled by equals in the last branch.
        if (class1.isPrimitive()) {
            return !value1.equals(value2);
        } else if (value1 instanceof Class) {
            // Class objects are compared by identity; each Class instance is unique within its
            // class loader.
            return value1 != value2; //no need of comparison by equals
        } else if (!(value1 instanceof Boolean || value1 instanceof Byte
                || value1 instanceof Character || value1 instanceof Short
                || value1 instanceof Integer || value1 instanceof Long
                || value1 instanceof Float || value1 instanceof Double
                || value1 instanceof String)) {

            if (value1 instanceof Map) {
                if (!(value2 instanceof Map)) {
                    return true;
                } else {
                    Map<?,?> map1 = (Map<?,?>) value1;
                    Map<?,?> map2 = (Map<?,?>) value2;
                    if (map1.size() != map2.size()) {
                        return true;
                    } else {
                        for (Iterator entries1 = map1.entrySet().iterator(); entries1.hasNext();) {
                            Map.Entry entry1 = (Map.Entry) entries1.next();
                            // the values are compared with isDifferent instead of equals
                            if (isDifferent(null, null, entry1.getValue(), map2.get(entry1.getKey()))) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            } else if (value1 instanceof List) {
                if (!(value2 instanceof List)) {
                    return true;
                } else {
                    List<?> list1 = (List<?>) value1;
                    List<?> list2 = (List<?>) value2;
                    int valuesCount = list1.size();
                    if (valuesCount != list2.size()) {
                        return true;
                    } else {
                        for (int i = 0; i < valuesCount; i++) {
                            if (isDifferent(null, null, list1.get(i), list2.get(i))) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            } else if (value1 instanceof Collection) {
                if (!(value2 instanceof Collection)) {
                    return true;
                } else {
                    Collection<?> collection1 = (Collection<?>) value1;
                    Collection<?> collection2 = (Collection<?>) value2;
                    if (collection1.size() != collection2.size()) {
                        return true;
                    } else {
                        //each element of the first collection must be present in the second one regardless of the order
                        for (Iterator<?> iter1 = collection1.iterator(); iter1.hasNext();) {
                            boolean found = false;
                            Object value11 = iter1.next();
                            for (Iterator<?> iter2 = collection2.iterator(); iter2.hasNext();) {
                                Object value22 = iter2.next();
                                // The match is searched with isDifferent rather than contains, so
                                // elements that are equal by value but not by equals still match.
                                // Duplicates are not counted: [a, a, b] and [a, b, b] have the
                                // same size and every element of the first is found in the second,
                                // so they are reported as equal.
                                if (!isDifferent(null, null, value11, value22)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
            // Maps, lists and collections all returned above, so only arrays and beans reach this
            // point.
            Class class2 = value2.getClass();

            if (class1.isArray()) {
                if (!class2.isArray()) {
                    return true;
                } else {
                    Class classComponent1 = class1.getComponentType();
                    // An element array is accepted when the second array's component type can hold
                    // the first's; for example a String[] compared with an Object[] passes this
                    // check, while an Object[] compared with a String[] is reported as different
                    // without looking at the elements.
                    if (class2.getComponentType().isAssignableFrom(classComponent1)) {
                        if (value1 instanceof boolean[]) {
                            return isDifferent((boolean[]) value1, (boolean[]) value2);
                        } else if (value1 instanceof byte[]) {
                            return isDifferent((byte[]) value1, (byte[]) value2);
                        } else if (value1 instanceof char[]) {
                            return isDifferent((char[]) value1, (char[]) value2);
                        } else if (value1 instanceof short[]) {
                            return isDifferent((short[]) value1, (short[]) value2);
                        } else if (value1 instanceof int[]) {
                            return isDifferent((int[]) value1, (int[]) value2);
                        } else if (value1 instanceof long[]) {
                            return isDifferent((long[]) value1, (long[]) value2);
                        } else if (value1 instanceof float[]) {
                            return isDifferent((float[]) value1, (float[]) value2);
                        } else if (value1 instanceof double[]) {
                            return isDifferent((double[]) value1, (double[]) value2);
                        }

                        // Every primitive array type returned above, so any array that reaches
                        // this cast has reference elements; the property and owner are passed on
                        // so each element is compared against the declared type of the property.
                        Object[] array1 = (Object[]) value1;
                        Object[] array2 = (Object[]) value2;
                        if (array1.length != array2.length) {
                            return true;
                        } else {
                            for (int i = 0; i < array1.length; i++) {
                                if (isDifferent(property, propertyObject, array1[i], array2[i])) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                return isDifferentBean(property, propertyObject, class1, class2, value1, value2);
            }
        } else {
            // Boxed primitives and strings are compared by equals, so an Integer 1 and a Long 1
            // count as different.
            return !value1.equals(value2);
        }
    }

    private boolean isDifferentBean(String property, Object propertyObject, Class class1, Class class2, Object value1, Object value2) {
        if (propertyObject != null) {
            Class clazz; //the class where the getter method is looked for
            String methodName;
            if (propertyObject == dcoSpiImpl) {
                //device class object property is looked in the DCInterface by its getter
                clazz = dcoSpiImpl.getDCInterface();
                // The getter name is built from the property name, for example "level" becomes
                // "getLevel"; an empty property name would fail on charAt(0).
                methodName = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
            } else {
                clazz = propertyObject.getClass();
                // For nested beans the property value is the name of the getter found on the
                // enclosing object, for example "getLevel", so it is used as the method name
                // unchanged.
                methodName = property;
            }

            //get the declared type of the Java Bean property
            Class returnClass;
            try {
                returnClass = clazz.getMethod(methodName, (Class[]) null).getReturnType();
                if (returnClass.isArray()) {
                    // For array properties the elements are compared, so the declared element type
                    // is used instead of the array type.
                    returnClass = returnClass.getComponentType();
                }
            } catch (Throwable ex) {
                HDMSpiLog.errorDCOCache(ex.getMessage(), ex);
                // When the declared type cannot be found the values are reported as different, so
                // a change event is sent rather than lost.
                return true;
            }

            if (!returnClass.isAssignableFrom(class1)) {
                return true;
            }
            // From here the comparison uses only the getters of the declared type, not those of
            // the runtime class of the first value.
            class1 = returnClass;
        }
        if (!class1.isAssignableFrom(class2)) {
            return true;
        }

        Method[] methods = class1.getMethods();

        //compare the values of all getter methods
        try {
            for (int i = 0; i < methods.length; i++) {
                String method = methods[i].getName();
                // Only public no-argument getters with a result are compared; getClass is excluded
                // because the classes were already checked and it would recurse into Class values.
                if (method.startsWith("get") && methods[i].getParameterTypes().length == 0 && methods[i].getReturnType() != void.class && !method.equals("getClass")) {

                    Method methodO1 = methods[i];
                    // This lookup succeeds because class2 is assignable to class1 and so has every
                    // public method of class1.
                    Method methodO2 = class2.getMethod(methods[i].getName(), (Class[]) null);
                    if (isDifferent(method,
                            value1, methodO1.invoke(value1, (Class[]) null),
                            methodO2.invoke(value2, (Class[]) null))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ex) {
            HDMSpiLog.errorDCOCache(ex.getMessage(), ex);
            //don't throw because of this
            return true;
        }
    }

    private static boolean isDifferent(boolean[] array1, boolean[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(byte[] array1, byte[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(char[] array1, char[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(short[] array1, short[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(int[] array1, int[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(long[] array1, long[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(float[] array1, float[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isDifferent(double[] array1, double[] array2) {
        if (array1.length != array2.length) {
            return true;
        } else {
            for (int i = 0; i < array1.length; i++) {
                if (array1[i] != array2[i]) {
                    return true;
                }
            }
            return false;
        }
    }
}
