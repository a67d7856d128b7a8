package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.util.pool.ObjectPool;

/**
 * ConfigurationPools class is used to store and manage the pools of HDM Configuration Objects.
 */
public class ConfigurationPools {
    // ConfigurationRetry pool.
    private static ObjectPool configurationRetryPool;
    
    // HomeDeviceConfiguration objects pools.
    private static ObjectPool homeDeviceConfigurationPool;
    private static ObjectPool homeDeviceConfigurationDataPool;
    
    // DeviceClassObjectConfiguration pool.
    private static ObjectPool deviceClassObjectConfigurationPool;
    
    // DeviceClassObjectPropertyConfiguration pool.
    private static ObjectPool deviceClassObjectPropertyConfigurationPool;
    
    // DeviceClassObjectOperationConfiguration pool.
    private static ObjectPool deviceClassObjectOperationConfigurationPool;
    
    static {
        // The static block fills every pool field once when the class loads, so the get and
        // release methods never see a null pool unless init is skipped by reflection or class
        // loading fails.
        ConfigurationPools.init();
    }

    /**
     * Initializes all pools with predefined structural sizes.
     */
    public static void init() {
        // Each pool is built from the implementation class and three integer sizes; every
        // implementation class here has a public no-argument constructor, which the pool can use
        // to create fresh instances.
        configurationRetryPool = new ObjectPool(ConfigurationRetryImpl.class, 2, 2, 1);
        
        // The two home device configuration pools take 3 where the others take 2; the numbers are
        // passed to ObjectPool as they stand.
        homeDeviceConfigurationPool = new ObjectPool(HomeDeviceConfigurationImpl.class, 3, 3, 1);
        homeDeviceConfigurationDataPool = new ObjectPool(HomeDeviceConfigurationDataImpl.class, 3, 3, 1);
        deviceClassObjectConfigurationPool = new ObjectPool(DeviceClassObjectConfigurationImpl.class, 2, 2, 1);
        deviceClassObjectPropertyConfigurationPool = 
            new ObjectPool(DeviceClassObjectPropertyConfigurationImpl.class, 2, 2, 1);
        deviceClassObjectOperationConfigurationPool = 
            new ObjectPool(DeviceClassObjectOperationConfigurationImpl.class, 2, 2, 1);
    }

    /**
     * Gets a HomeDeviceConfiguration object from the pool and initializes it with the given configuration ID.
     * 
     * @param id The configuration ID.
     * @return HomeDeviceConfiguration object from the pool.
     */
    public static HomeDeviceConfigurationImpl getHomeDeviceConfiguration(ConfigurationIDImpl id) {
        // A pooled object may have been used before; release cleared it through releaseByPool, so
        // only the ID has to be set here.
        HomeDeviceConfigurationImpl configuration = 
            (HomeDeviceConfigurationImpl) homeDeviceConfigurationPool.getObject();
        configuration.init(id);
        
        return configuration;
    }
    
    /**
     * Gets an uninitialized HomeDeviceConfiguration object from the pool.
     * 
     * @return HomeDeviceConfiguration object from the pool.
     */
    public static HomeDeviceConfigurationImpl getHomeDeviceConfiguration() {
        // The returned object has no ID until init is called on it; getConfigurationID returns
        // null until then.
        return (HomeDeviceConfigurationImpl) homeDeviceConfigurationPool.getObject();
    }
    
    /**
     * Gets a HomeDeviceConfiguration object from the pool by a HomeDeviceConfigurationImpl one.
     * 
     * @param parent The configuration whose ID is taken over.
     * @return HomeDeviceConfiguration object from the pool.
     */
    public static HomeDeviceConfigurationImpl getHomeDeviceConfiguration(HomeDeviceConfigurationImpl parent) {
        HomeDeviceConfigurationImpl configuration = 
            (HomeDeviceConfigurationImpl) homeDeviceConfigurationPool.getObject();
        // The new configuration shares the parent's ID object itself, not a copy, so both point to
        // the same ConfigurationIDImpl.
        configuration.init(parent);
        
        return configuration;
    }

    /**
     * Gets a ConfigurationRetry object from the pool.
     * 
     * @return ConfigurationRetry object from the pool.
     */
    public static ConfigurationRetryImpl getConfigurationRetry() {
        return (ConfigurationRetryImpl) configurationRetryPool.getObject();
    }
    
    /**
     * Gets a HomeDeviceConfigurationData object from the pool.
     * 
     * @return HomeDeviceConfigurationData object from the pool.
     */
    public static HomeDeviceConfigurationDataImpl getHomeDeviceConfigurationData() {
        return (HomeDeviceConfigurationDataImpl) homeDeviceConfigurationDataPool.getObject();
    }
    
    /**
     * Gets a DeviceClassObjectConfiguration object from the pool.
     * 
     * @return DeviceClassObjectConfiguration object from the pool.
     */
    public static DeviceClassObjectConfigurationImpl getDeviceClassObjectConfiguration() {
        return (DeviceClassObjectConfigurationImpl) deviceClassObjectConfigurationPool.getObject();
    }
    
    /**
     * Gets a DeviceClassObjectPropertyConfiguration object from the pool.
     * 
     * @return DeviceClassObjectPropertyConfiguration object from the pool.
     */
    public static DeviceClassObjectPropertyConfigurationImpl getDeviceClassObjectPropertyConfiguration() {
        return (DeviceClassObjectPropertyConfigurationImpl) deviceClassObjectPropertyConfigurationPool.getObject();
    }
    
    /**
     * Gets a DeviceClassObjectOperationConfiguration object from the pool.
     * 
     * @return DeviceClassObjectOperationConfiguration object from the pool.
     */
    public static DeviceClassObjectOperationConfigurationImpl getDeviceClassObjectOperationConfiguration() {
        return (DeviceClassObjectOperationConfigurationImpl) deviceClassObjectOperationConfigurationPool.getObject();
    }
    
    /**
     * Releases the given ConfigurationRetry object and returns it to the pool.
     * 
     * @param configurationRetryData The ConfigurationRetry object to be released.
     */
    public static void release(ConfigurationRetryImpl configurationRetryData) {
        // ConfigurationRetryImpl has no releaseByPool, so its defaults are set back here before the
        // object goes back to the pool.
        configurationRetryData.setDefaultValues();
        configurationRetryPool.releaseObject(configurationRetryData);
    }
    
    /**
     * Releases the given HomeDeviceConfigurationImpl object and returns it to the pool.
     * 
     * @param configuration The HomeDeviceConfigurationImpl object to be released.
     */
    public static void release(HomeDeviceConfigurationImpl configuration) {
        // Fields are cleared before the object goes back to the pool, so another caller of
        // getObject can never receive it while it still holds children; releasing it twice returns
        // the same instance to the pool twice.
        configuration.releaseByPool();
        homeDeviceConfigurationPool.releaseObject(configuration);
    }
    
    /**
     * Releases the given HomeDeviceConfigurationDataImpl object and returns it to the pool.
     * 
     * @param configurationData The HomeDeviceConfigurationDataImpl object to be released.
     */
    public static void release(HomeDeviceConfigurationDataImpl configurationData) {
        // Same order as the other release methods: clear first, then hand back to the pool.
        configurationData.releaseByPool();
        homeDeviceConfigurationDataPool.releaseObject(configurationData);
    }
    
    /**
     * Releases the given DeviceClassObjectConfigurationImpl object and returns it to the pool.
     * 
     * @param dcoConfiguration The DeviceClassObjectConfigurationImpl object to be released.
     */
    public static void release(DeviceClassObjectConfigurationImpl dcoConfiguration) {
        // releaseByPool also releases every nested property and operation configuration, so those
        // must not be released again by the caller.
        dcoConfiguration.releaseByPool();
        deviceClassObjectConfigurationPool.releaseObject(dcoConfiguration);
    }
    
    /**
     * Releases the given DeviceClassObjectPropertyConfigurationImpl object and returns it to the pool.
     * 
     * @param dcoPropertyConfiguration The DeviceClassObjectPropertyConfigurationImpl object to be released.
     */
    public static void release(DeviceClassObjectPropertyConfigurationImpl dcoPropertyConfiguration) {
        dcoPropertyConfiguration.releaseByPool();
        deviceClassObjectPropertyConfigurationPool.releaseObject(dcoPropertyConfiguration);
    }
    
    /**
     * Releases the given DeviceClassObjectOperationConfigurationImpl object and returns it to the pool.
     * 
     * @param dcoOperationConfiguration The DeviceClassObjectOperationConfigurationImpl object to be released.
     */
    public static void release(DeviceClassObjectOperationConfigurationImpl dcoOperationConfiguration) {
        dcoOperationConfiguration.releaseByPool();
        deviceClassObjectOperationConfigurationPool.releaseObject(dcoOperationConfiguration);
    }
    
    /**
     * Clears the configuration and device class object pools (the ConfigurationRetry pool is left as is).
     */
    public static void close() {
        // The retry pool is not cleared here; objects released after close go back into pools that
        // still exist.
        homeDeviceConfigurationPool.clear();
        homeDeviceConfigurationDataPool.clear();
        deviceClassObjectConfigurationPool.clear();    
        deviceClassObjectPropertyConfigurationPool.clear();    
        deviceClassObjectOperationConfigurationPool.clear();    
    }
}
