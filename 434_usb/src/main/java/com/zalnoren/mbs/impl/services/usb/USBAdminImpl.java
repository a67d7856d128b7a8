/*
 * Hands out the UsbServices object on demand and caches it until close. getUsbServices creates it
 * through MyUsbHostManager, by way of AccessController.doPrivileged when Activator.security is
 * set. close releases it and clears the cache.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.services.usb.USBAdmin;

import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.usb.UsbException;
import javax.usb.UsbServices;

public class USBAdminImpl implements USBAdmin {
    private UsbServices services = null;
    PA pa = null;
    
    public USBAdminImpl() {
        if (Activator.security) {
            pa = new PA();
        }
    }

    public UsbServices getUsbServices() throws UsbException {
        // Cached after the first non-null result; while it is null, every call tries creation
        // again.
        if (services == null) {
            if (Activator.security) {
                try {
                    services = (UsbServices) AccessController.doPrivileged(pa);
                } catch (PrivilegedActionException pea) {
                    Throwable t = pea.getCause();
                    if (t instanceof UsbException) throw (UsbException) t;
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    // A cause of any other type is dropped, so services stays null and null is
                    // returned.
                    if (t instanceof Error) throw (Error) t;
                }
            } else {
                services = createUsbServices();
            }
        }

        return services;
    }

    public void close() {
        if (services == null) {
            return;
        }

        MyUsbHostManager.closeUsbServices();
        // Clearing the cache makes the next getUsbServices call create a fresh object.
        services = null;
    }

    static UsbServices createUsbServices() throws UsbException {
        UsbServices services = MyUsbHostManager.getUsbServices();
        return services;
    }
}
