/*
 * Reports driver elements as already satisfied and makes every driver lifecycle call a no-op:
 * install, uninstall, update, start and stop return without acting, and setPeripheralAdminSpi
 * ignores its argument. Version queries echo each element's required version, so a caller
 * comparing installed against required versions always sees a match. Elements always report as
 * started, every descriptor reports a driver available, and no update is ever reported.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.installer.noagent;

import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.spi.DriverInstaller;
import com.zalnoren.mbs.services.peripheral.spi.PeripheralAdminSpi;

import java.util.HashMap;
import java.util.Map;

public class InstallerNoAgentImpl implements DriverInstaller {

    //the version returned for each element is its required version
    //(see getDriverElementVersion); elements without one are left out.
    //returns null when no element has a version.
    public Map getDriverElementsVersions(DriverElementInfo[] dEls) {
        Map retMap = new HashMap();
        // A null array throws NullPointerException, while an empty array yields null; for two
        // elements where only one has a required version such as "1.0", the map holds one entry
        // keyed by that element's UID.
        for (int i = 0; i < dEls.length; i++) {
            String rtVersion = getDriverElementVersion(dEls[i]);
            if (rtVersion != null)
                retMap.put(dEls[i].getUID(), rtVersion);
        }
        return retMap.isEmpty() ? null : retMap;
    }

    public String getDriverElementVersion(DriverElementInfo element) {
        // A null element throws NullPointerException here, and a null required version makes
        // getDriverElementsVersions skip the element.
        return element.getRequiredVersion();
    }

    /**
     * Always reports the element as started.
     */
    public Boolean isDriverElementStarted(DriverElementInfo element) {
        return Boolean.TRUE;
    }

    public void setPeripheralAdminSpi(PeripheralAdminSpi peripheralAdminSpi) {
    }

    /**
     * None of these lifecycle methods read the descriptor or throw, so callers see success for any
     * descriptor, null included.
     */
    public void installDriver(PeripheralDescriptor descriptor) throws DriverException {
    }

    public void uninstallDriver(PeripheralDescriptor descriptor) throws DriverException {
    }

    public void updateDriver(PeripheralDescriptor descriptor) throws DriverException {
    }

    public void startDriver(PeripheralDescriptor descriptor) throws DriverException {
    }

    public void stopDriver(PeripheralDescriptor descriptor) throws DriverException {
    }

    public boolean isDriverUpdateAvailable(PeripheralDescriptor descriptor) throws DriverException {
        return false;
    }

    public boolean isDriverAvailable(PeripheralDescriptor descriptor) throws DriverException {
        return true;
    }

}
