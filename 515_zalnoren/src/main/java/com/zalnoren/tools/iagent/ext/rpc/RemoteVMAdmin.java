package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;
import java.util.Map;

/**
 * Remote access to VM addon configuration. Every method is declared to return Object, so callers
 * must cast. readConfigurable, writeConfigurable, isAddonEnabled and setAddonEnabled document an
 * Object[] with a Boolean success flag at index 0. listConfigurables documents a String array
 * instead. Every locator Map may be null. A setAddonEnabled change only applies after the next VM
 * restart, and writeConfigurable's result says whether a reboot is needed.
 */
public interface RemoteVMAdmin extends RemoteServiceIDProvider {

    /**
     * Lists the configurable properties
     * 
     * @return a String array containing the configurable properties
     */
    public Object listConfigurables(Map options);

    /**
     * Reads all configurables stored in the specified addon.
     * 
     * @param addonId
     *            name of the addon to read
     * @param locator
     *            object used to define resource location- may be null
     * 
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean)
     *         <li>[1] result - a Dictionary with the configurables
     *         </ul>
     */
    public Object readConfigurable(String addonId, Map locator);

    /**
     * Writes the given configurables to the specified addon.
     * 
     * @param name
     *            name of the addon to write
     * @param data
     *            the configurables to write
     * @param locator
     *            object used to define resource location- may be null
     * 
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean) - true if writing succeeded
     *         <li>[1] result - true if rebooting is needed (boolean)
     *         </ul>
     */
    public Object writeConfigurable(String name, InputStream data, Map locator);

    /**
     * Checks whether the selected VM addon is installed.
     * 
     * @param addon
     *            the addon to check
     * @param locator
     *            object used to define resource location- may be null
     * 
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean) - check result, true if the addon is
     *         installed else false
     *         <li>[1] result [ignored]
     *         <li>[2] error (optional) - if addon not supported or in the
     *         degraded mode
     *         </ul>
     */
    public Object isAddonEnabled(String addon, Map locator);

    /**
     * Enables/disables the selected VM addon. Setting a addon state has effect
     * once the VM is next restarted.
     * 
     * @param addon
     *            the addon to enable/disable
     * @param enable
     *            if true enable it, else disable the addon
     * @param locator
     *            object used to define resource location- may be null
     * @see #isAddonEnabled(String, Map)
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean) - enabling/disabling addon was successful
     *         <li>[1] error (optional) - if addon not supported
     *         </ul>
     */
    public Object setAddonEnabled(String addon, boolean enable, Map locator);

}
