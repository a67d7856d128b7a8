/*
 * Keeps one shared static object pool for each of three configuration structures: retry, property
 * and operation. Callers borrow an instance through a get method and hand it back through the
 * release overload for its type. For property and operation objects, release first calls
 * releaseByPool on the object and only then returns it to its pool. close clears all three pools
 * at once.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import com.zalnoren.util.pool.ObjectPool;

/**
 * <code>ConfigurationPools</code> is pools storage for the used internal structures
 */
public class ConfigurationPools9 {

    /**
     * The <code>ConfigurationRetry</code> structures pool object
     */
    private static ObjectPool configurationRetryPool14 = new ObjectPool(ConfigurationRetryImpl9.class, 2, 2, 1);

    /**
     * The <code>DeviceClassObjectPropertyConfiguration</code> structures pool object
     */
    private static ObjectPool deviceClassObjectPropertyConfigurationPool9 = new ObjectPool(DeviceClassObjectPropertyConfigurationImpl9.class, 2, 2, 1);

    /**
     * The <code>DeviceClassObjectOperationConfiguration</code> structures pool object
     */
    private static ObjectPool deviceClassObjectOperationConfigurationPool9 = new ObjectPool(DeviceClassObjectOperationConfigurationImpl9.class, 2, 2, 1);

    public static ConfigurationRetryImpl9 getConfigurationRetry() {
        // The cast holds because this pool was built with ConfigurationRetryImpl9.class.
        return (ConfigurationRetryImpl9) configurationRetryPool14.getObject();
    }

    /**
     * Unlike the other two release overloads, this one makes no releaseByPool call before
     * returning the object.
     */
    public static void release(ConfigurationRetryImpl9 configurationRetryData14) {
        configurationRetryPool14.releaseObject(configurationRetryData14);
    }

    public static DeviceClassObjectPropertyConfigurationImpl9 getDeviceClassObjectPropertyConfiguration() {
        return (DeviceClassObjectPropertyConfigurationImpl9) deviceClassObjectPropertyConfigurationPool9.getObject();
    }

    public static DeviceClassObjectOperationConfigurationImpl9 getDeviceClassObjectOperationConfiguration() {
        return (DeviceClassObjectOperationConfigurationImpl9) deviceClassObjectOperationConfigurationPool9.getObject();
    }

    public static void release(DeviceClassObjectPropertyConfigurationImpl9 dcoPropertyConfiguration) {
        // releaseByPool runs before the object goes back to the pool, so another caller cannot
        // borrow it while this call is still working on it.
        dcoPropertyConfiguration.releaseByPool();
        deviceClassObjectPropertyConfigurationPool9.releaseObject(dcoPropertyConfiguration);
    }

    public static void release(DeviceClassObjectOperationConfigurationImpl9 dcoOperationConfiguration) {
        dcoOperationConfiguration.releaseByPool();
        deviceClassObjectOperationConfigurationPool9.releaseObject(dcoOperationConfiguration);
    }

    /**
     * All three pools are static, so this clears them for every user of the class.
     */
    public static void close() {
        configurationRetryPool14.clear();
        deviceClassObjectPropertyConfigurationPool9.clear();
        deviceClassObjectOperationConfigurationPool9.clear();
    }
}
