/*
 * Picks, from an ordered list of device configurations, the first one whose device filter and item
 * filters fit a given device, and builds an implementation object from it. getMatchedConfiguration
 * returns null early when the device's recorded configuration UID is still in the list with the
 * same version. Otherwise it walks the list in order, skips entries that lack info, UID or
 * version, and tests each OSGi Filter against the device's properties. It then calls
 * getMatchedItemConfigurations, which gives each device item at most one item configuration and
 * rejects the whole configuration when any quantifier fails. The create and convert methods copy
 * the API objects into Impl objects, turning scalar, list and map values into plain Java objects
 * recursively, while pooled lists from the device's pool manager are cleared and released before
 * each method returns.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.AttributeValueImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationInfoImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.OperationConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.PropertyConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.Quantifier;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationThread;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;
import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;
import com.zalnoren.mbs.services.da.config.ScalarValue;
import com.zalnoren.mbs.services.da.config.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.Version;

/**
 * This class is responsible for finding the matched
 * {@link DeviceConfiguration}. In addition it handles the transformation of the
 * {@link DeviceConfiguration} variant to its {@link DeviceConfigurationImpl} variant.
 * 
 */
public final class DeviceConfigurationMatcher {

    /**
     * Only utility constructor for the DeviceConfigurationMatcher.
     */
    private DeviceConfigurationMatcher() {
    };

    /**
     * Checks if there is some DeviceConfiguration matching the specified device.
     * 
     * @param device the device to check for matched configuration.
     * @param oldConfigurationInfo the ConfigurationInfo of the current device configuration if it has ever been
     *                configured or <code>null</code> if the device has never been configured
     * @param configurations the device configurations from which to find a matched one.
     * @return the <code>DeviceConfiguration</code> that is matching this device or <code>null</code> if no device
     *         configuration matching exist.
     */
    public static DeviceConfigurationImpl getMatchedConfiguration(DeviceImpl device, ConfigurationInfo oldConfigurationInfo, List<DeviceConfiguration> configurations) {
        // A null or empty list gives the same null result as a list where nothing matches, so the
        // caller cannot tell these cases apart.
        if (configurations == null || configurations.isEmpty()) {
            return null;
        }

        // check if there is need for configuration at all, return null if not because the device is already well configured
        if (alreadyConfigured(oldConfigurationInfo, configurations)) {
            // No entry is examined here, not even to check that its filter still matches the
            // device; an unchanged UID and version are enough to skip configuring.
            return null;
        }

        // List order decides the winner: the first entry whose device filter and item quantifiers
        // all pass is returned, and later entries are never looked at, whatever priority they
        // carry.
        for (int i = 0, size = configurations.size(); i < size; i++) {
            DeviceConfiguration deviceConfiguration = configurations.get(i);

            ConfigurationInfo configurationInfo = deviceConfiguration.getInfo();
            // A malformed entry is only logged and skipped, so one bad configuration does not stop
            // the others from being tried.
            if (configurationInfo == null) {
                ConfigurationThread.logWarning("There is no ConfigurationInfo for a device configuration when matching configurations for device '" + device.getUID() + '\'', DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            String configUID = configurationInfo.getUID();
            if (configUID == null) {
                ConfigurationThread.logWarning("There is no configuration uid for a device configuration when matching configurations for device '" + device.getUID() + '\'', DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            Version configVersion = configurationInfo.getVersion();
            if (configVersion == null) {
                ConfigurationThread.logWarning("There is no configuration version for a device configuration '" + configUID + "' when matching configurations for device '" + device.getUID() + '\'', DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            Filter deviceFilter = deviceConfiguration.getFilter();
            // A null filter accepts every device. matchCase is the case-sensitive form of OSGi
            // filter matching, applied to a property view built from the device.
            if (deviceFilter == null || deviceFilter.matchCase(new DeviceMatchProperties(device))) {
                if (DAApiLog.getDebugDeviceConfig()) {
                    ConfigurationThread.logDebug("The device '" + device.getUID() + "' matched to the filter and now it's items will be matched. Configuration: " + configUID, DAApiLog.DEVICE_CONFIG);
                }

                // match the items
                Map<String, ItemConfigurationImpl> itemConfigurations = getMatchedItemConfigurations(device, configUID, deviceConfiguration.getItemConfigurations());
                // A null map means at least one item quantifier failed, so the loop falls through
                // to the next configuration. An empty map, which comes from a configuration with
                // no item configurations, still counts as a match.
                if (itemConfigurations != null) {
                    DeviceConfigurationImpl deviceConfigurationImpl = createDeviceConfiguration(deviceConfiguration, itemConfigurations);

                    ConfigurationThread.logInfo("The device '" + device.getUID() + "' will be configured with configuration '" + configUID + '\'', DAApiLog.DEVICE_CONFIG);
                    return deviceConfigurationImpl;
                }
            } else if (DAApiLog.getDebugDeviceConfig()) {
                ConfigurationThread.logDebug("The device '" + device.getUID() + " didn't match the configuration filter '" + deviceFilter + '\'', DAApiLog.DEVICE_CONFIG);
            }
        }

        return null;
    }

    /**
     * Returns true only when there is recorded info, its UID is found in the list, and the listed
     * version equals the recorded one. Example: recorded cfgA 1.0.0 while the list holds cfgA
     * 1.1.0 gives false, so the device is matched again; if cfgA is no longer listed at all, the
     * result is also false.
     */
    private static boolean alreadyConfigured(ConfigurationInfo oldConfigurationInfo, List<DeviceConfiguration> deviceConfigurations) {
        if (oldConfigurationInfo != null) {
            String oldConfigInfoUID = oldConfigurationInfo.getUID();
            DeviceConfiguration oldConfiguration = getConfigurationByUID(oldConfigInfoUID, deviceConfigurations);
            if (oldConfiguration != null) {
                // getInfo is non-null here, because getConfigurationByUID only returns an entry
                // whose info supplied the matching UID.
                Version oldConfigVersion = oldConfiguration.getInfo().getVersion();
                Version oldConfigurationInfoVersion = oldConfigurationInfo.getVersion();
                return oldConfigVersion.equals(oldConfigurationInfoVersion);
            }
        }
        return false;
    }

    /**
     * Linear search by UID. It returns null as soon as it reaches an entry without info, so
     * entries after such an entry are not searched.
     */
    private static DeviceConfiguration getConfigurationByUID(String oldConfigInfoUID, List<DeviceConfiguration> deviceConfigurations) {
        for (int i = 0, size = deviceConfigurations.size(); i < size; i++) {
            DeviceConfiguration deviceConfiguration = deviceConfigurations.get(i);
            ConfigurationInfo configurationInfo = deviceConfiguration.getInfo();
            if (configurationInfo == null) {
                return null;
            }
            if (oldConfigInfoUID.equals(configurationInfo.getUID())) {
                return deviceConfiguration;
            }
        }
        return null;
    }

    /**
     * Gets all matched item configurations for the given device in the given configuration.
     * 
     * @param device the device which items to match.
     * @param configurationUID the UID of the configuration the item configurations belong to.
     * @param itemConfigurations the item configurations of all device items of from the specified configuration (no
     *            matter if they match or not to this device)
     * @return map containing the UIDs of the matched items as keys and the matched item configurations as values.
     *         <em>null</em> if not all item configurations match to the device items based the quantifier-se.
     */
    private static Map<String, ItemConfigurationImpl> getMatchedItemConfigurations(DeviceImpl device, String configurationUID, List<ItemConfiguration> itemConfigurations) {
        // Nothing to match counts as success: the empty map is non-null, so the caller treats the
        // configuration as matched.
        if (itemConfigurations == null || itemConfigurations.isEmpty()) {
            // when there aren't items to configure this is also a match
            return CommonUtility.emptyMap();
        }

        // there are item configurations and there are device items
        CorePoolManager poolManager = device.getApiDeviceManager().getDA().getPoolManager();
        // Both this pool and the list taken from it below must be handed back through release
        // before the method returns, on the success path and the failure path alike.
        ArrayListPool listPool = poolManager.getArrayListPool();

        // The same item collection is scanned once for each item configuration, so its order
        // decides which items are tested first within each pass.
        Collection<FunctionalItemImpl> deviceItems = device.getDeviceItems().getItemsNotSynchronized(device.getDeviceManager());
        // Sized to the number of device items, since each item UID can appear as a key at most
        // once.
        Map<String, ItemConfigurationImpl> itemConfigs = new HashMap<String, ItemConfigurationImpl>(deviceItems.size());

        // A single pooled list is shared by all iterations. It must be empty at the start of each
        // item configuration, which is why it is cleared after a successful use and again before
        // release.
        ArrayList<FunctionalItemImpl> matchedItems = listPool.getList(10, false); // reused during the loop
        // Holds the UIDs claimed by earlier item configurations, so a device item gets only the
        // first configuration, in list order, that takes it. Example: with items a, b and c, if
        // the first configuration takes a and b, a second configuration whose filter fits b and c
        // only sees c, and is quantified on a count of 1.
        Set<String> alreadyConfigured = new HashSet<String>(16, 0.75f); // reused during the loop

        for (ItemConfiguration itemConfig : itemConfigurations) {
            // Item configurations that are null, or that lack a filter or a quantifier, are logged
            // and skipped. They neither fail the device configuration nor claim any items.
            if (itemConfig == null) {
                ConfigurationThread.logWarning("The device configuration'" + configurationUID + "' has 'null' item configuration", DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            ItemConfigurationFilter itemConfigFilter = itemConfig.getFilter();
            if (itemConfigFilter == null) {
                ConfigurationThread.logWarning("An item configuration of device configuration'" + configurationUID + "' has no ItemConfigurationFilter", DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            String quantifier = itemConfigFilter.getQuantifier();
            if (quantifier == null) {
                ConfigurationThread.logWarning("The ItemConfigurationFilter for a item configuration of device configuration'" + configurationUID + "' has no quantifier", DAApiLog.DEVICE_CONFIG, null);
                continue;
            }

            // find the matching device items to this ItemConfiguration
            for (FunctionalItemImpl deviceItem : deviceItems) {
                // Claimed items are left out of the count, so they do not add to this
                // configuration's quantifier total.
                if (alreadyConfigured.contains(deviceItem.getUID())) {
                    continue;
                }

                if (DAApiLog.getDebugDeviceConfig()) {
                    ConfigurationThread.logDebug("The device item '" + deviceItem.getUID() + "' will be matched to " + (itemConfigFilter.getFilter() == null ? "'null' item filter" : "'" + itemConfigFilter.getFilter() + '\''), DAApiLog.DEVICE_CONFIG);
                }

                // The item's own object class list is preferred; when it is null, a list built
                // from the item's runtime class is used instead.
                @SuppressWarnings("unchecked")
                List<String> itemClassNamesList = deviceItem.getObjectClass();
                if (itemClassNamesList == null) {
                    itemClassNamesList = CommonUtility.getFullClassesAsArrayList(deviceItem.getClass());
                }

                // An item with no class name list at all is never matched, so it adds nothing to
                // the quantifier count.
                if (itemClassNamesList == null) {
                    continue;
                }

                if (matchesDeviceItem(itemConfigFilter, deviceItem, itemClassNamesList)) {
                    if (DAApiLog.getDebugDeviceConfig()) {
                        ConfigurationThread.logDebug("The device item '" + deviceItem.getUID() + "' matched to the filter", DAApiLog.DEVICE_CONFIG);
                    }

                    matchedItems.add(deviceItem);
                } else if (DAApiLog.getDebugDeviceConfig()) {
                    ConfigurationThread.logDebug("The device item '" + deviceItem.getUID() + "' didn't match to the filter '" + itemConfigFilter.getFilter() + '\'', DAApiLog.DEVICE_CONFIG);
                }
            }

            // ensure that the quantifier value matches the number of matched items
            if (DAApiLog.getDebugDeviceConfig()) {
                ConfigurationThread.logDebug("Checking if Quantifier is correct", DAApiLog.DEVICE_CONFIG);
            }
            // The count covers only unclaimed items that passed this filter, and it is the only
            // number the quantifier is checked against.
            int size = matchedItems.size();

            // The quantifier string is parsed again for each item configuration; whether a count
            // of zero is accepted depends on the Quantifier.
            if (matchesQuantifier(quantifier, size)) {
                if (DAApiLog.getDebugDeviceConfig()) {
                    ConfigurationThread.logDebug("Quantifier matched", DAApiLog.DEVICE_CONFIG);
                }

                // When the quantifier accepts zero matches, there is nothing to create, and the
                // list is already empty, so the next pass starts clean.
                if (size == 0) {
                    continue;
                }

                // matched - create device items configurations
                itemConfigs.putAll(createDeviceItemConfigurations(itemConfig, alreadyConfigured, matchedItems, listPool));
                // putAll copies the new entries out, so the pooled list can be emptied and reused
                // for the next item configuration.
                matchedItems.clear();
            } else {
                // quantifier didn't match - return null so that the configuration can be skipped
                if (DAApiLog.getDebugDeviceConfig()) {
                    ConfigurationThread.logDebug("Quantifier didn't match", DAApiLog.DEVICE_CONFIG);
                }
                // A single failed quantifier rejects the whole device configuration. Entries built
                // so far are dropped together with the map, though UIDs already added to the
                // claimed set remain there until the method returns.
                itemConfigs = null;
                break;
            }
        }
        // On the break path the list may still hold matched items, so it is emptied here before
        // going back to the pool.
        matchedItems.clear();
        listPool.release(matchedItems);

        return itemConfigs;
    }

    private static boolean matchesQuantifier(String strQuantifier, int size) {
        Quantifier quantifier = new Quantifier(strQuantifier);
        return quantifier.matchQuantifier(size);
    }

    /**
     * Priority, data, info and retry are copied into new objects, but the item map is stored as
     * passed, without a copy, so the resulting object owns the map built by
     * getMatchedItemConfigurations.
     */
    private static DeviceConfigurationImpl createDeviceConfiguration(DeviceConfiguration deviceConfiguration, Map<String, ItemConfigurationImpl> itemConfigurations) {
        DeviceConfigurationImpl deviceConfigurationImpl = new DeviceConfigurationImpl();

        deviceConfigurationImpl.setPriority(deviceConfiguration.getPriority());
        deviceConfigurationImpl.setConfigurationData(createDeviceConfigurationData(deviceConfiguration.getData()));
        deviceConfigurationImpl.setConfigurationInfo(createDeviceConfigurationInfo(deviceConfiguration.getInfo()));
        deviceConfigurationImpl.setConfigurationRetry(createDeviceConfigRetry(deviceConfiguration.getRetry()));
        deviceConfigurationImpl.setItemConfigurations(itemConfigurations);

        return deviceConfigurationImpl;
    }

    private static ConfigurationInfoImpl createDeviceConfigurationInfo(ConfigurationInfo deviceConfigurationInfo) {
        // The info is never null here, because getMatchedConfiguration skipped every entry that
        // lacked info, UID or version before calling this.
        return new ConfigurationInfoImpl(deviceConfigurationInfo.getUID(), deviceConfigurationInfo.getVersion());
    }

    private static DeviceConfigurationDataImpl createDeviceConfigurationData(DeviceConfigurationData deviceConfigurationData) {
        // A configuration without data gives null data instead of an empty object.
        if (deviceConfigurationData == null) {
            return null;
        }
        DeviceConfigurationDataImpl deviceConfigurationDataImpl = new DeviceConfigurationDataImpl();
        deviceConfigurationDataImpl.setName(deviceConfigurationData.getName());
        deviceConfigurationDataImpl.setTags(deviceConfigurationData.getTags());
        // true selects the device-level list of ignored attribute names.
        deviceConfigurationDataImpl.setAttributes(createFunctionalItemAttributes(deviceConfigurationData.getAttributes(), true));

        return deviceConfigurationDataImpl;
    }

    /**
     * Copies attributes and drops reserved names, comparing them without regard to case. Device
     * level drops adapter.name, adapter.version, factory.uid, uid, name, tags and objectClass;
     * item level drops device.uid, uid, name, tags and objectClass. Example: at device level,
     * {"Name": x, "color": y} keeps only color.
     */
    private static Map<String, AttributeValueImpl> createFunctionalItemAttributes(Map<String, AttributeValue> attributes, boolean isDevice) {
        if (attributes == null) {
            return null;
        }

        Map<String, AttributeValueImpl> objectAttributes = new HashMap<String, AttributeValueImpl>(attributes.size());
        for (Map.Entry<String, AttributeValue> entry : attributes.entrySet()) {
            String attributeName = entry.getKey();
            if (isDevice) {
                if (attributeName.equalsIgnoreCase("adapter.name") || attributeName.equalsIgnoreCase("adapter.version") || attributeName.equalsIgnoreCase("factory.uid") || attributeName.equalsIgnoreCase("uid") || attributeName.equalsIgnoreCase("name") || attributeName.equalsIgnoreCase("tags") || attributeName.equalsIgnoreCase("objectClass")) {
                    if (DAApiLog.getDebugDeviceConfig()) {
                        ConfigurationThread.logDebug("The device configuration attribute '" + attributeName + "' is ignored", DAApiLog.DEVICE_CONFIG);
                    }
                    continue;
                }
            } else {
                if (attributeName.equalsIgnoreCase("device.uid") || attributeName.equalsIgnoreCase("uid") || attributeName.equalsIgnoreCase("name") || attributeName.equalsIgnoreCase("tags") || attributeName.equalsIgnoreCase("objectClass")) {
                    if (DAApiLog.getDebugDeviceConfig()) {
                        ConfigurationThread.logDebug("The device item configuration attribute '" + attributeName + "' is ignored", DAApiLog.DEVICE_CONFIG);
                    }
                    continue;
                }
            }

            AttributeValue attributeValue = entry.getValue();
            // Attributes whose value holder is null are dropped, not stored with a null value.
            if (attributeValue == null) {
                continue;
            }

            // Nested list and map values are converted recursively into ArrayList and HashMap
            // objects.
            Object objectValue = convertValue(attributeValue.getValue());

            // The declared classes are passed along unchanged next to the converted value.
            objectAttributes.put(attributeName, new AttributeValueImpl(objectValue, attributeValue.getClasses()));
        }

        return objectAttributes;
    }

    /**
     * Gives each matched item its own ItemConfigurationImpl, all built from the same
     * ItemConfiguration, so the items share no instance. It also adds each UID to the shared
     * claimed set, which is what makes later item configurations skip these items.
     */
    private static Map<String, ItemConfigurationImpl> createDeviceItemConfigurations(ItemConfiguration itemConfiguration, Set<String> alreadyConfigured, ArrayList<FunctionalItemImpl> deviceItems, ArrayListPool listPool) {
        int size = deviceItems.size();
        Map<String, ItemConfigurationImpl> itemConfigurationImpls = new HashMap<String, ItemConfigurationImpl>(size, 0.75f);
        for (FunctionalItemImpl deviceItem : deviceItems) {
            // Any UID already claimed, including one that appears twice in the list, gets no
            // second entry.
            if (alreadyConfigured.contains(deviceItem.getUID())) {
                continue;
            }

            ItemConfigurationImpl itemConfigurationImpl = createItemConfiguration(itemConfiguration, listPool);
            itemConfigurationImpls.put(deviceItem.getUID(), itemConfigurationImpl);
            alreadyConfigured.add(deviceItem.getUID());
        }

        return itemConfigurationImpls;
    }

    /**
     * The retry settings are copied field by field into a new implementation object. A
     * configuration without retry settings gives an object with count 0, interval 0 and no resume,
     * because the configuring, the fail manager and the storage read the retry object.
     */
    private static ConfigurationRetryImpl createDeviceConfigRetry(ConfigurationRetry configurationRetry) {
        // The object is created before the null check, so the result is never null and the
        // defaults stand in for a missing retry setting.
        ConfigurationRetryImpl configurationRetryImpl = new ConfigurationRetryImpl();
        if (configurationRetry == null) {
            return configurationRetryImpl;
        }

        configurationRetryImpl.setShouldResume(configurationRetry.shouldResume());
        configurationRetryImpl.setInterval(configurationRetry.getInterval());
        configurationRetryImpl.setCount(configurationRetry.getCount());

        return configurationRetryImpl;
    }

    /**
     * Only the item data is set. The filter and quantifier were used for matching and are not
     * carried into the result.
     */
    private static ItemConfigurationImpl createItemConfiguration(ItemConfiguration itemConfiguration, ArrayListPool listPool) {
        if (DAApiLog.getDebugDeviceConfig()) {
            ConfigurationThread.logDebug("Creating Item Configuration", DAApiLog.DEVICE_CONFIG);
        }
        ItemConfigurationImpl itemConfigurationImpl = new ItemConfigurationImpl();
        ItemConfigurationDataImpl itemConfigurationDataImpl = createItemConfigurationData(itemConfiguration.getData(), listPool);
        itemConfigurationImpl.setItemConfigurationData(itemConfigurationDataImpl);

        return itemConfigurationImpl;
    }

    private static ItemConfigurationDataImpl createItemConfigurationData(ItemConfigurationData itemConfigurationData, ArrayListPool listPool) {
        // Null data stays null, so the item configuration then holds no data object.
        if (itemConfigurationData == null) {
            return null;
        }

        ItemConfigurationDataImpl itemConfigurationDataImpl = new ItemConfigurationDataImpl();

        itemConfigurationDataImpl.setName(itemConfigurationData.getName());
        itemConfigurationDataImpl.setTags(itemConfigurationData.getTags());
        itemConfigurationDataImpl.setAttributes(createFunctionalItemAttributes(itemConfigurationData.getAttributes(), false));

        List<PropertyConfigurationData> propertyConfigurationsList = itemConfigurationData.getPropertyData();
        // A null or empty list means the setter is never called, so the property field keeps
        // whatever default ItemConfigurationDataImpl has.
        int propConfigurationsSize = (propertyConfigurationsList == null) ? 0 : propertyConfigurationsList.size();
        if (propConfigurationsSize > 0) {
            // The pooled list only gathers results for a moment: its contents go into an array,
            // and then it is cleared and released. Null source entries are dropped, so three
            // properties with one null give an array of two.
            ArrayList<PropertyConfigurationDataImpl> propertyConfigurationImplList = listPool.getList(propConfigurationsSize, true);
            for (int i = 0; i < propConfigurationsSize; i++) {
                PropertyConfigurationDataImpl propertyConfigurationDataImpl = createItemPropertyConfigurationData(propertyConfigurationsList.get(i));
                if (propertyConfigurationDataImpl != null) {
                    propertyConfigurationImplList.add(propertyConfigurationDataImpl);
                }
            }

            // An array of exactly the right size makes toArray fill and return this same array,
            // with no second allocation.
            PropertyConfigurationDataImpl[] propertyConfigurationImpls = new PropertyConfigurationDataImpl[propertyConfigurationImplList.size()];
            propertyConfigurationImpls = propertyConfigurationImplList.toArray(propertyConfigurationImpls);

            itemConfigurationDataImpl.setItemPropertyConfigurations(propertyConfigurationImpls);

            propertyConfigurationImplList.clear();
            listPool.release(propertyConfigurationImplList);
        }

        List<OperationConfigurationData> operationConfigurationsList = itemConfigurationData.getOperationData();
        // Operations follow the same pattern as properties: they are skipped when null or empty,
        // pooled while being gathered, null entries are dropped, and the list is released after
        // being copied into an array.
        int operationConfigurationsSize = (operationConfigurationsList == null) ? 0 : operationConfigurationsList.size();
        if (operationConfigurationsSize > 0) {
            ArrayList<OperationConfigurationDataImpl> operationConfigurationImplList = listPool.getList(operationConfigurationsSize, true);
            for (int i = 0; i < operationConfigurationsSize; i++) {
                OperationConfigurationDataImpl operationConfigurationDataImpl = createItemOperationConfigurationData(operationConfigurationsList.get(i));
                if (operationConfigurationDataImpl != null) {
                    operationConfigurationImplList.add(operationConfigurationDataImpl);
                }
            }

            OperationConfigurationDataImpl[] operationConfigurationImpls = new OperationConfigurationDataImpl[operationConfigurationImplList.size()];
            operationConfigurationImpls = operationConfigurationImplList.toArray(operationConfigurationImpls);
            itemConfigurationDataImpl.setItemOperationConfigurations(operationConfigurationImpls);

            operationConfigurationImplList.clear();
            listPool.release(operationConfigurationImplList);
        }

        return itemConfigurationDataImpl;
    }

    private static PropertyConfigurationDataImpl createItemPropertyConfigurationData(PropertyConfigurationData propertyConfiguration) {
        if (propertyConfiguration == null) {
            return null;
        }
        PropertyConfigurationDataImpl propertyConfigurationImpl = new PropertyConfigurationDataImpl();
        propertyConfigurationImpl.setPropertyName(propertyConfiguration.getName());

        // The value goes through the same recursive conversion as attributes, so a missing value
        // becomes null.
        Object objectPropertyValue = convertValue(propertyConfiguration.getValue());

        propertyConfigurationImpl.setPropertyValue(objectPropertyValue);

        return propertyConfigurationImpl;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static HashMap<String, Object> convertMapValue(MapValue mapValue) {
        // Either a null MapValue or null contents gives null, not an empty map.
        if (mapValue == null) {
            return null;
        }

        Map<String, Value> mapValueElements = mapValue.getValue();
        if (mapValueElements == null) {
            return null;
        }

        // With capacity set to the entry count and a load factor of 1.0, the map holds all entries
        // without resizing. Keys are kept as they are and values are converted recursively.
        HashMap<String, Object> valueMap = new HashMap<String, Object>(mapValueElements.size(), 1.0f);
        for (Map.Entry<String, Value> entry : mapValueElements.entrySet()) {
            String keyName = entry.getKey();
            Value value = entry.getValue();

            valueMap.put(keyName, convertValue(value));
        }

        return valueMap;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ArrayList<Object> convertListValue(ListValue listValue) {
        // Called only from convertValue, which passes an instance already known to be non-null, so
        // no null check on listValue is made here.
        List<Value> listValueElements = listValue.getValue();
        if (listValueElements == null) {
            return null;
        }

        int size = listValueElements.size();

        // Element order is kept, and a null element becomes a null entry instead of being removed.
        ArrayList<Object> valueList = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) {
            valueList.add(convertValue(listValueElements.get(i)));
        }

        return valueList;
    }

    @SuppressWarnings("unchecked")
    private static Object convertValue(Value value) {
        if (value == null) {
            return null;
        }

        if (value instanceof ScalarValue) {
            return ((ScalarValue) value).getValue();
        } else if (value instanceof ListValue) {
            return convertListValue((ListValue) value);
        } else if (value instanceof MapValue) {
            return convertMapValue((MapValue) value);
        }

        // Nothing in this class catches this exception, so an unsupported value type ends the
        // whole getMatchedConfiguration call with it.
        throw new IllegalArgumentException("The configuration value is not supported. The type of the value is '" + value.getClass() + '\'');
    }

    private static OperationConfigurationDataImpl createItemOperationConfigurationData(OperationConfigurationData operationConfiguration) {
        if (operationConfiguration == null) {
            return null;
        }
        OperationConfigurationDataImpl operationConfigurationImpl = new OperationConfigurationDataImpl();

        // The name is copied as it is, and a null name is not rejected here.
        operationConfigurationImpl.setOperationName(operationConfiguration.getName());

        List<Value> operationValueParameters = operationConfiguration.getParameters();

        ArrayList<Object> operationParameters = createOperationParameters(operationValueParameters);

        operationConfigurationImpl.setOperationParameters(operationParameters);

        return operationConfigurationImpl;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ArrayList<Object> createOperationParameters(List<Value> operationValueParameters) {
        if (operationValueParameters == null) {
            return null;
        }

        int size = operationValueParameters.size();
        ArrayList<Object> objectParameters = new ArrayList<Object>(size);

        for (int i = 0; i < size; i++) {
            objectParameters.add(convertValue(operationValueParameters.get(i)));
        }

        return objectParameters;
    }

    private static boolean matchesDeviceItem(ItemConfigurationFilter itemConfigFilter, FunctionalItemImpl deviceItem, List<String> itemClassNamesList) {
        Filter ldapConfigItemFilter = itemConfigFilter.getFilter();
        // A missing LDAP filter accepts every item, so such an item configuration takes all
        // unclaimed items whose class names could be found.
        if (ldapConfigItemFilter == null) {
            return true;
        }

        // The class names worked out by the caller are passed into the property view, so the
        // filter is tested against those names and not against a new lookup.
        return ldapConfigItemFilter.matchCase(new DeviceItemMatchProperties(deviceItem, itemClassNamesList));
    }
}
