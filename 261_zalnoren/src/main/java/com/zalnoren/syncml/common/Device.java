package com.zalnoren.syncml.common;

import com.zalnoren.syncml.common.elements.Item;

import java.util.Hashtable;

/**
 * The Device class contains information about the current device.
 * Here is stored information about the Extensions,
 * Bearer elements, Device identifiers, Manufacturers,Models, DM Version and Lang.
 * The device properties can be changed by the user and can be exchanged regardless of the engine.
 *
 */
public class Device
{
    /** The key of the Ext property. */
    private static final String ITEM_EXT = "Ext";
    
    /** The key of the Bearer property. */
    private static final String ITEM_BEARER = "Bearer";
    
    /** Contains the device unique identifier. */
    private static final String DEVID = "DevId";
    
    /** Contains the manufacturer's name. */
    private static final String MAN = "Man";
    
    /** Specifies the device's model name. */
    private static final String MOD = "Mod";
    
    /** Specifies the OMA Device Management protocol version. */
    private static final String DMV = "DmV";
    
    /** Specifies the name of the default language in use on the device. */
    private static final String LANG = "Lang";
    
    /**
     * Holds both String values and Item arrays under the key constants; getters cast by key, so
     * each key must keep one value type.
     */
    Hashtable props = new Hashtable();

    /**
     * Constructor
     */
    public Device() 
    {
        // The no-argument constructor starts the five string properties as empty strings, so their
        // getters return "" instead of null. Ext and Bearer stay absent, so their getters return
        // null.
        this.props.put(DEVID, "");
        this.props.put(MAN, "");
        this.props.put(MOD, "");
        this.props.put(DMV, "");
        this.props.put(LANG, "");
    }
    /**
     * This constructor creates a {@link Device} object with initialized 
     * device ext,
     * bearer and other properties.
     * 
     * @param ext contains Extension element 
     * @param bearer contains Bearer element 
     * @param devid specifies DevID element
     * @param man specifies MAN element
     * @param mod specifies Mod element
     * @param dmv specifies DmV element
     * @param lang specifies Lang element
     */
    public Device(Item[] ext, Item[] bearer, String devid, String man, String mod, String dmv, String lang)
    {        
        // Only non-null arguments are stored, so any null argument leaves its key absent and its
        // getter returns null. Unlike the no-argument constructor, no "" defaults are put in
        // first.
        if (ext != null) {
            this.setExt(ext);
        }
        if (bearer != null) {
            this.setBearer(bearer);
        }
        if (devid != null) {
            this.setDevId(devid);
        }
        if (man != null) {
            this.setMan(man);
        }
        if (mod != null) {
            this.setMod(mod);
        }
        if (dmv != null) {
            this.setDmV(dmv);
        }
        if (lang != null) {
            this.setLang(lang);
        }        
    }
    /**
     * Sets the Manufacturer-Specific Extensions
     * 
     * @param ext The Ext property.
     */
    private void setExt(Item[] ext) {
        // Never reached from the constructor, which filters null first; a null would remove the
        // key, which is also required because Hashtable rejects null values.
        if (ext == null) {
            props.remove(ITEM_EXT);
            return;
        }       
        props.put(ITEM_EXT, ext);
    }
    /**
     * Sets the Bearer elements
     * 
     * @param bearer The Bearer property.
     */
    private void setBearer(Item[] bearer) {
        // Same rule as setExt: a null value is removed, never stored.
        if (bearer == null) {
            props.remove(ITEM_BEARER);
            return;
        }       
        props.put(ITEM_BEARER, bearer);
    }
    /**
     * The Device ID is the unique ID of the device
     * 
     * @param devid The DevId property.
     */
    private void setDevId(String devid) {
        // Same rule: a null value is removed, never stored.
        if (devid == null) {
            props.remove(DEVID);
            return;
        }       
        props.put(DEVID, devid);
    }
    /**
     * Sets the name of a device's manufacturer
     * 
     * @param man The Man property.
     */
    private void setMan(String man) {
        // Same rule: a null value is removed, never stored.
        if (man == null) {
            props.remove(MAN);
            return;
        }       
        props.put(MAN, man);
    }
    /**
     * The Mod property specifies the model name of a device.
     * 
     * @param mod The Mod property.
     */
    private void setMod(String mod) {
        // Same rule: a null value is removed, never stored.
        if (mod == null) {
            props.remove(MOD);
            return;
        }       
        props.put(MOD, mod);
    }
    /**
     * The DmV property specifies the version of the OMA Device Management specification 
     * supported by a device
     * 
     * @param dmv The DmV property.
     */
    private void setDmV(String dmv) {
        // Same rule: a null value is removed, never stored.
        if (dmv == null) {
            props.remove(DMV);
            return;
        }       
        props.put(DMV, dmv);
    }
    /**
     * The Lang property specifies the default language of a device's user interface
     * 
     * @param lang The Lang property.
     */
    private void setLang(String lang) {
        // Same rule: a null value is removed, never stored.
        if (lang == null) {
            props.remove(LANG);
            return;
        }       
        props.put(LANG, lang);
    }
    /**
     * Get the value of the device unique identifier
     * 
     * @return The value of the device unique identifier
     */
    public String getDevId() throws Exception
    {
    	// Returns null when the key is absent, which happens only for an object built by the
    	// seven-argument constructor with a null devid.
    	return (String)props.get(DEVID);
    }
    /**
     * Get the value of the Manufacturer's name
     * 
     * @return The value of the Manufacturer's name
     */
    public String getMan() throws Exception
    {
    	return (String)props.get(MAN);
    }
    /**
     * Get the value of the device's model name
     * 
     * @return The value of the device's model name
     */
    public String getMod() throws Exception
    {
    	return (String)props.get(MOD);
    }
    /**
     * Get the value of the default language in use on the device
     * 
     * @return The value of the default language in use on the device
     */
    public String getLang() throws Exception
    {
    	return (String)props.get(LANG);
    }
    /**
     * Get the version of the OMA Device Management protocol
     * 
     * @return the version of the OMA Device Management 
     */
    public String getDmV() throws Exception
    {
    	return (String)props.get(DMV);
    }
    /**
     * Get the value of the manufacturer-specific extension element
     * 
     * @return The value of the manufacturer-specific extension element
     */
    public Item [] getExt() throws Exception
    {
    	// Returns the stored array itself, so changes to its elements show up in this Device.
    	return (Item[])props.get(ITEM_EXT);
    }
    /**
     * Get the value of the Bearer elements
     * 
     * @return The value of the Bearer elements
     */
    public Item [] getBearer() throws Exception
    {
    	return (Item [])props.get(ITEM_BEARER);
    }
    /**
     * The method allows to receive all properties of the device.
     * The information is packed into a {@link Hashtable} object.
     * 
     * @return the properties {@link Hashtable}. 
     * @throws Exception Cannot get the properties.
     */
    public Hashtable getDeviceProperties() throws Exception {
      // Returns the live table, not a copy; any put or remove by the caller changes this Device
      // and can break the value types the getters cast to.
      return this.props;
    }

}
