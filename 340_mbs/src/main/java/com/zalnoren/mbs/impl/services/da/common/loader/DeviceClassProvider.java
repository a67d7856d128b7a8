package com.zalnoren.mbs.impl.services.da.common.loader;

import org.osgi.framework.Bundle;

/**
 * Specifies common methods implemented by HDM classes responsible for obtaining device class classes and device class objects.
 */
public interface DeviceClassProvider {

    /**
     * Loads the specified class as device class or device class object.
     *
     * @param dcClassName The full name of the device class or device class object.
     * @param dcClassLoader Class loader to be used for loading the class.
     * @param apiLoader The API loader related with the class.
     * @return The loaded class.
     * @throws ClassNotFoundException If the device class or device class object class can not be found or cannot be loaded for some
     *             reason.
     */
    public Class loadClass(String dcClassName, BundleDeviceClassLoader dcClassLoader, ApiLoader apiLoader) throws ClassNotFoundException;

    /**
     * Clears cache for the specified bundle.
     *
     * @param bundle The bundle to uninstall.
     * @param dcLoader The class loader.
     */
    public void clearBundleCache(Bundle bundle, DeviceClassLoader dcLoader);

    /**
     * Clears the cache. This method is called while HDM is stopped.
     *
     * @param dcLoader Data for device classes and device class objects.
     */
    public void clearCache(DeviceClassLoader dcLoader);
}
