/*
 * Builds the default installer from the component's configuration properties each time the
 * component is activated or its configuration is modified, and hands it out through
 * getDefaultInstaller. Each change replaces the whole installer object, so a reader sees either
 * the old installer or the new one, never a half-filled one.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallerManager;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Service;

/**
 * Holds the default installer, set in this component's configuration (configuration admin, pid
 * of this class): name, company, email, phoneNumber, mobilePhoneNumber and address.first,
 * address.second, address.postalCode, address.city, address.country. Without a name no installer
 * is set.
 */
@Component
@Service(InstallerManager.class)
public class InstallerManagerImpl implements InstallerManager {

    /**
     * volatile so that a caller on another thread sees the installer written by the latest
     * activate.
     */
    private volatile Installer defaultInstaller;

    @Activate
    @Modified
    protected void activate(final Map<String, Object> properties) {
        // Only a missing (null) name clears the installer, even when the other keys are set.
        if (properties.get("name") == null) {
            defaultInstaller = null;
            return;
        }
        // The installer and its address are filled completely before being published at the end of
        // the method.
        final Installer installer = new Installer();
        installer.setName(text(properties, "name"));
        installer.setCompany(text(properties, "company"));
        installer.setEmail(text(properties, "email"));
        installer.setPhoneNumber(text(properties, "phoneNumber"));
        installer.setMobilePhoneNumber(text(properties, "mobilePhoneNumber"));
        final Address address = new Address();
        address.setFirst(text(properties, "address.first"));
        address.setSecond(text(properties, "address.second"));
        address.setPostalCode(text(properties, "address.postalCode"));
        address.setCity(text(properties, "address.city"));
        address.setCountry(text(properties, "address.country"));
        installer.setAddress(address);
        defaultInstaller = installer;
    }

    @Override
    public Installer getDefaultInstaller() {
        return defaultInstaller;
    }

    /**
     * Converts any value type with toString, so a number 12 becomes "12"; a missing key gives
     * null.
     */
    private static String text(final Map<String, Object> properties, final String key) {
        final Object value = properties.get(key);
        return value == null ? null : value.toString();
    }
}
