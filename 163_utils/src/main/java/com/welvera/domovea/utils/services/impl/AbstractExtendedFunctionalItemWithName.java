/*
 * Adds a name, description, creation timestamp, version and two string maps to an extended
 * functional item, each kept in a persistable annotated field. Every mutator compares the new
 * value with the stored one and calls propertyChanged with the new value, a snapshot of the old
 * one and true only when something differs, so no-op updates raise no event. The name, description
 * and version setters first check write permission. The timestamp is fixed once in the
 * constructor, and getPropertiesToBackup reads the annotated fields back by reflection. Version
 * upgrade and downgrade always throw unless a subclass overrides them.
 */
package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.welvera.domovea.utils.services.Versionable;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Abstract extended FunctionalItem implementation with name. <br>
 *
 */
public abstract class AbstractExtendedFunctionalItemWithName extends AbstractExtendedFunctionalItem
        implements FunctionalItemWithName, Versionable {

    /** The item name. */
    @PropertyOption(name = "itemName", isPersistable = true)
    private String itemName;

    /** The item description. */
    @PropertyOption(name = "itemDescription", isPersistable = true)
    private String itemDescription;

    /** The item timestamp. */
    @PropertyOption(name = "itemTimestamp", isPersistable = true)
    private long itemTimestamp;

    /** The item additional information. */
    @PropertyOption(name = "itemAdditionalInformation", isPersistable = true)
    private Map<String, String> itemAdditionalInformation;

    /** The item data. */
    @PropertyOption(name = "itemData", isPersistable = true)
    private Map<String, String> itemData;

    /** The current version of this FI. */
    @PropertyOption(name = "itemVersion", isPersistable = true)
    private int itemVersion;

    /**
     * Instantiates a new abstract extended functional item with name.
     *
     * @param uid the uid
     * @param properties the properties
     * @param factory the {@link ExtendedFunctionalItemFactory}
     */
    protected AbstractExtendedFunctionalItemWithName(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> factory) {
        super(uid, properties, factory);
        // The timestamp is set only when the parent reports the item as just created; otherwise
        // the value restored by the parent is kept. A supplied itemTimestamp property is parsed
        // from its string form, so "12345" becomes 12345, and a non-numeric value throws
        // NumberFormatException; without it the current epoch milliseconds are used.
        if (isItemJustCreated()) {
            itemTimestamp = (properties != null)
                    && properties.containsKey("itemTimestamp") ? Long.parseLong(properties.get("itemTimestamp")
                            .toString()) : getCurrentTimestamp();
        }
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String newName) {
        logInfo("setItemName({})", newName);
        // Permission is checked before the comparison, so a caller without write access fails even
        // when the name would not change.
        checkFIPermission("EXTENDED_FI_PERM", "WRITE");
        if (!Objects.equals(newName, itemName)) {
            String oldValue = itemName;
            // The stored and reported value is whatever trunkStringProperty returns, not
            // necessarily newName itself.
            itemName = StringUtils.trunkStringProperty(newName);
            propertyChanged("itemName", itemName, oldValue, true);
        }
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String newDescription) {
        logInfo("setItemDescription({})", newDescription);
        checkFIPermission("EXTENDED_FI_PERM", "WRITE");
        if (!Objects.equals(newDescription, itemDescription)) {
            String oldValue = itemDescription;
            // The event carries the value returned by trunkProperty with a limit of 200, not the
            // raw argument.
            itemDescription = StringUtils.trunkProperty(newDescription, 200);
            propertyChanged("itemDescription", itemDescription, oldValue, true);
        }
    }

    public long getItemTimestamp() {
        return itemTimestamp;
    }

    public Map<String, String> getItemAdditionalInformation() {
        return itemAdditionalInformation;
    }

    private long getCurrentTimestamp() {
        return Instant.now().toEpochMilli();
    }

    public Map<String, String> getItemData() {
        return itemData;
    }

    public String getItemDataByKey(String key) {
        return itemData != null ? itemData.get(key) : null;
    }

    public void removeItemDataByKey(List<String> list) {
        // A null or empty list, or no data yet, leaves everything unchanged and raises no event.
        if ((list == null) || list.isEmpty() || (itemData == null)) {
            return;
        }
        // Snapshots the map before removing so the event can report the old content, and fires
        // only if at least one key existed: with data {a=1, b=2} and keys [b, c], data becomes
        // {a=1} and one event is raised; keys [c] alone raise none.
        Map<String, String> oldValue = new HashMap<>(itemData);
        for (String key : list) {
            itemData.remove(key);
        }
        if (!itemData.equals(oldValue)) {
            propertyChanged("itemData", itemData, oldValue, true);
        }
    }

    /**
     * A null map is ignored. If no data exists yet, a copy of the given map becomes the data.
     * Otherwise entries are merged, and an equal map skips the event.
     */
    public void updateItemData(Map<String, String> map) {
        if (map == null) {
            return;
        }
        // When no data exists the old value is null, so the first non-null map always differs and
        // the event reports null as the old value.
        Map<String, String> oldValue = (itemData != null) ? new HashMap<>(itemData) : null;
        if (!map.equals(oldValue)) {
            if (itemData == null) {
                // The first map is copied, so later changes to the caller's map do not reach the
                // stored data.
                itemData = new HashMap<>(map);
            } else {
                // Existing keys absent from the argument are kept; keys present in it overwrite
                // the stored values.
                itemData.putAll(map);
            }
            propertyChanged("itemData", itemData, oldValue, true);
        }
    }

    /**
     * Collects the values of all persistable {@link PropertyOption} fields, keyed by their property name, plus the
     * FunctionalItem system properties <code>name</code> and <code>tags</code>.
     */
    @Override
    public Map<String, Object> getPropertiesToBackup() {
        Map<String, Object> properties = new HashMap<>();

        List<Field> fields = getAllPersistablePropertyOptionFields();
        for (Field field : fields) {
            PropertyOption property = field.getAnnotation(PropertyOption.class);
            // Fields without the annotation fall back to their Java field name as key.
            String propertyKey = property != null ? property.name() : field.getName();
            Object propertyValue = getFieldValue(field);
            properties.put(propertyKey, propertyValue);
        }

        // Put after the loop, so these two entries replace any field value stored under the key
        // name or tags.
        properties.put("name", getName());
        properties.put("tags", getTags());
        return properties;
    }

    public void addAdditionalInformation(String key, String value) {
        // The snapshot is taken before the map is created, so the first added entry reports null
        // as the old value.
        Map<String, String> oldValue = itemAdditionalInformation != null ? new HashMap<>(itemAdditionalInformation) : null;
        if (itemAdditionalInformation == null) {
            itemAdditionalInformation = new HashMap<>();
        }
        // No event when the key already maps to the same value; a null value for an absent key
        // also counts as equal, so nothing is stored.
        if (!Objects.equals(itemAdditionalInformation.get(key), value)) {
            itemAdditionalInformation.put(key, value);
            propertyChanged("itemAdditionalInformation", itemAdditionalInformation, oldValue, true);
        }
    }

    public void removeAdditionalInformation(String key) {
        if (itemAdditionalInformation != null) {
            // The snapshot is taken first, but an event is raised only when the key is present.
            Map<String, String> oldValue = new HashMap<>(itemAdditionalInformation);
            if (itemAdditionalInformation.containsKey(key)) {
                itemAdditionalInformation.remove(key);
                propertyChanged("itemAdditionalInformation", itemAdditionalInformation, oldValue, true);
            }
        }
    }

    @Override
    public int getItemVersion() {
        return itemVersion;
    }

    @Override
    public void setItemVersion(int newItemVersion) {
        logInfo("setItemVersion({})", newItemVersion);
        // Same write check as the name and description setters, applied before comparing versions.
        checkFIPermission("EXTENDED_FI_PERM", "WRITE");
        if (newItemVersion != itemVersion) {
            int oldValue = itemVersion;
            itemVersion = newItemVersion;
            propertyChanged("itemVersion", itemVersion, oldValue, true);
        }
    }

    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
        // Always throws: a subclass that raises itemVersion must override this to migrate its
        // state to toVersion.
        throw new UpgradeDowngradeException("Impossible to upgrade to version [" + toVersion + "]. " + "This is a "
                + "development mistake. To fix it, implement upgradeVersion in class [" + this.getClass().getName()
                + "] and handle " + "version " + toVersion + " upgrade as expected.");

    }

    @Override
    public void downgradeVersion(int toVersion) throws UpgradeDowngradeException {
        // Always throws, so any downgrade fails unless a subclass overrides this method.
        throw new UpgradeDowngradeException("Downgrading is not possible at the moment. If you want to make "
                + "downgrade " + "possible, please implement downgradeVersion method in " + "class ["
                + this.getClass().getName() + "], and handle version " + toVersion + " upgrade as expected.");
    }

    /**
     * The default implementation only logs the event. In case children classes are interested in this event, they
     * have to override this method.
     */
    @Override
    public void afterSuccessfulDowngradeOrUpgrade() {
        logDebug("afterSuccessfulDowngradeOrUpgrade");
    }
}
