/*
 * Holds the persistable name, description, timestamp, additional information and key-value data of
 * an extended functional item on top of its base class. The constructor sets the timestamp once,
 * for items that isItemJustCreated reports as new. The name and description setters check the
 * EXTENDED_FI_PERM WRITE permission before writing. The itemData methods do no such check. Every
 * change is reported through propertyChanged with the new and old values.
 */
package com.hg.osgi.fwk.utils.fim.services.abs;

import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.services.FunctionalItemWithName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the abstract class that could be parent to different
 * ExtendedFunctionalItem's implementations
 */

public abstract class AbstractExtendedFunctionalItemWithName extends AbstractExtendedFunctionalItem implements FunctionalItemWithName {
   
    /** Functional Item name property */
    @PropertyOption(name="itemName", isPersistable=true)
    private String itemName;
    
    /** Functional Item description property */
    @PropertyOption(name="itemDescription", isPersistable=true)
    private String itemDescription;
    
    /** Functional Item timestamp property */
    @PropertyOption(name="itemTimestamp", isPersistable=true)
    private long itemTimestamp;

    /** Functional Item additional information key-value property */
    @PropertyOption(name="itemAdditionalInformation", isPersistable=true)
    private Map<String, String> itemAdditionalInformation;
    
    /**
     * <code>itemData</code> is used for storing some key-value information
     * pushed by the user
     */
    @PropertyOption(name="itemData", isPersistable=true)
    private Map<String, String> itemData;
        
    /**
     * Instantiates a new abstract extended functional item with properties.
     *
     * @param uid the UID of the fim
     * @param properties the properties of the fim
     * @param factory the factory of the fim
     */
    protected AbstractExtendedFunctionalItemWithName(final String uid,
            final Map<String, ?> properties,
            final ExtendedFunctionalItemFactory<?> factory) {

        // The base constructor runs first, so isItemJustCreated and getUID work here. For items
        // that are not new, itemTimestamp is not set here.
        super(uid, properties, factory);
        if (isItemJustCreated()) {
            try {
                // The value is converted with toString before parsing, so a Long or the String
                // "12345" both give 12345. When properties is null or has no itemTimestamp key,
                // the current time in milliseconds is used.
                this.itemTimestamp = properties != null
                        && properties.containsKey("itemTimestamp")
                        ? Long.parseLong(properties.get("itemTimestamp").toString())
                        : getCurrentTimestamp();
            } catch (NumberFormatException e) {
                // Reached when the itemTimestamp value does not parse, e.g. "abc". The value is
                // logged and the clock is used below.
                if (properties != null) {
                    logWarn("Property {} has as value {} in fim {}. Default value is set.",
                            "itemTimestamp",
                            properties.get("itemTimestamp"),
                            getUID());
                } else {
                    logWarn("No properties in fim {}. Default value is set to {}.",
                            getUID(),
                            "itemTimestamp");
                }
                this.itemTimestamp = getCurrentTimestamp();
            }
        }
    }

    /**
     * Get the name of the Functional Item
     * 
     * @return name if present otherwise null
     */
    @Override
    public String getItemName() {
        return this.itemName;
    }

    /**
     * Sets the suggested name of the Functional Item.
     * 
     * @param newName the suggested name of the Functional Item
     * @throws SecurityException
     *             if the used does not have EXTENDED_FI_PERM with WRITE
     *             action
     */
    @Override
    public void setItemName(String newName) {
        logInfo("setItemName({})", newName);
        // The permission check comes before the write, so a SecurityException leaves the old name
        // and sends no notification.
        checkFIPermission("EXTENDED_FI_PERM", "WRITE");
        String oldValue = this.itemName;
        this.itemName = newName;
        propertyChanged("itemName", this.itemName, oldValue, false);
    }

    /**
     * Get the description of the Functional Item
     * 
     * @return description if present otherwise null
     */
    @Override
    public String getItemDescription() {
        return this.itemDescription;
    }

    /**
     * Sets the suggested description of the Functional Item. Setting
     * <code>null</code> removes the previous description.
     * 
     * @param newDescription the suggested description of the Functional Item
     * @throws SecurityException
     *             if the used does not have EXTENDED_FI_PERM with WRITE
     *             action
     */
    @Override
    public void setItemDescription(String newDescription) {
        logInfo("setItemDescription({})", newDescription);
        checkFIPermission("EXTENDED_FI_PERM", "WRITE");
        String oldValue = this.itemDescription;
        this.itemDescription = newDescription;
        propertyChanged("itemDescription", 
        		this.itemDescription, oldValue, false);
    }

    /**
     * Returns the value of <code>itemTimestamp</code>
     * 
     * @return the value of <code>itemTimestamp</code>
     */
    @Override
    public long getItemTimestamp() {
        return this.itemTimestamp;
    }

    /**
     * Get item additional info
     * @see FunctionalItemWithName#getItemAdditionalInformation()
     */
    @Override
    public Map<String, String> getItemAdditionalInformation() {
        // Returns the field itself, which may be null, since nothing in this class assigns it.
        return this.itemAdditionalInformation;
    }

    /**
     * Return the current time stamp
     * 
     * @return the current time stamp
     */
    private long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the live map, not a copy. It is null until updateItemData first stores data.
     */
    @Override
    public Map<String, String> getItemData() {
        return this.itemData;
    }

    @Override
    public String getItemDataByKey(final String key) {
        return this.itemData != null ? this.itemData.get(key) : null;
    }

    @Override
    public void removeItemDataByKey(final List<String> list) {
        
        // With no keys or no stored data, nothing is removed and no event is sent.
        if (list == null || list.isEmpty() || this.itemData == null) {
            return;
        }
        
        // The live map is changed in place, so this copy supplies the old value for
        // propertyChanged.
        final Map<String, String> oldValue = new HashMap<String, String>(this.itemData);
        for (final String key : list) {
            this.itemData.remove(key);
        }
        
        // Absent keys change nothing, e.g. removing ["x"] from {a=1} leaves an equal map and sends
        // no event.
        if (!this.itemData.equals(oldValue)) {
            propertyChanged("itemData", this.itemData, oldValue, true);
        }
    }

    @Override
    public void updateItemData(final Map<String, String> map) {

        if (map == null) {
            return;
        }
        
        // The old value is a snapshot because putAll changes the live map. It stays null when no
        // data was stored.
        final Map<String, String> oldValue = this.itemData != null ? new HashMap<String, String>(this.itemData):null;
        
        // The event is skipped only when the given map equals all current data. With {a=1,b=2}
        // stored, passing {a=1} adds nothing but still notifies.
        if (!map.equals(oldValue)) {
            if (this.itemData == null) {
                // The first update copies the map, so later changes to the caller's map do not
                // reach itemData.
                this.itemData = new HashMap<String, String>(map);
            } else {
                // Existing keys are overwritten and the others kept, e.g. {a=1} updated with
                // {a=2,b=3} becomes {a=2,b=3}.
                this.itemData.putAll(map);
            }
            propertyChanged("itemData", this.itemData, oldValue, true);
        }
    }
}
