/*
 * Calls DeviceClassUtils.loadClass so that SecurityUtil.doPrivileged can load a device class by
 * name from a given bundle, passing through the bundle, name and log and ignoring the type and
 * extra arguments.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.framework.Bundle;

class PD implements PrivilegedDispatcher {

    public Object dispatchPrivileged(int type, Object bundle, Object deviceClassName, Object log, Object extra)
            throws Exception {
        return DeviceClassUtils.loadClass((Bundle) bundle, (String) deviceClassName, (Log) log);
    }
}
