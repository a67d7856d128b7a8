/*
 * Holds one device class entry of a device's configuration and turns it, with a matching
 * KnxDeviceClassProvider, into a KnxDeviceClass. matchProvider decides whether a provider fits the
 * entry; createDeviceClass then resolves the provider's datapoints and properties against the
 * entry's values and asks the provider to build the class. The provider and the resulting
 * datapoint and property maps stay in package-visible fields.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClass;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnxDeviceClassWrapper {

    private final static Logger LOGGER = LoggerFactory.getLogger(KnxDeviceClassWrapper.class);

    /**
     * Its name is the device class name; its properties hold datapoint ids and property values.
     */
    final ConfigNode deviceClassConfig;

    /**
     * Constructs a wrapper around the configuration of a KNX device class.
     *
     * @param deviceClassConfig Configuration subtree describing current KNX device class as a config child node.
     * @param flagParseProperties parse properties using provider upon device class creation.
     */
    public KnxDeviceClassWrapper(ConfigNode deviceClassConfig, boolean flagParseProperties) {
        this.deviceClassConfig = deviceClassConfig;
        this.flagParseProperties = flagParseProperties;
    }
    /**
     * When true, raw property values are converted with the provider's parsePropertyValue;
     * otherwise they are passed on as read.
     */
    private final boolean flagParseProperties;

    /**
     * Set only when createDeviceClass succeeds, together with datapoints and properties.
     */
    KnxDeviceClass deviceClass;
    KnxDeviceClassProvider provider;
    Map<String, Datapoint> datapoints;
    Map<String, Object> properties;

    /**
     * Tries three rules in order: the entry name equals the provider name; otherwise, if a
     * "provider" property exists, it alone decides; otherwise the entry name is compared with the
     * provider's device class. All comparisons ignore case, e.g. an entry "Switch" with provider
     * "MySwitch" matches a provider named "MySwitch" or "Switch".
     */
    boolean matchProvider(KnxDeviceClassProvider deviceClassProvider) {
        String deviceClass = deviceClassConfig.getName();
        if (deviceClass.equalsIgnoreCase(deviceClassProvider.getName())){
            return true;
        }
        String name = (String) deviceClassConfig.getProperty("provider");
        if (name != null) {
            return name.equalsIgnoreCase(deviceClassProvider.getName());
        }
        return deviceClass.equalsIgnoreCase(deviceClassProvider.getDeviceClass());
    }

    /**
     * Default info built only from the provider's default flags and type, with null as the second
     * argument.
     */
    private static DatapointInfo getDatapointInfo(String datapointName, KnxDeviceClassProvider deviceClassProvider) {
        int flags = DatapointInfo.parseFlags(deviceClassProvider.getDatapointDefaultFlags(datapointName));
        DatapointType type = DatapointType.getDatapointType(deviceClassProvider.getDatapointDefaultType(datapointName));
        return new DatapointInfo(type, null, flags);
    }

    void createDeviceClass(KnxDeviceImpl knxDevice, KnxDeviceClassProvider deviceClassProvider) {
        // Set before the try so the error log can name the provider.
        provider = deviceClassProvider;
        try {
            String[] datapointNames = provider.getDatapointNames();
            Map<String, Datapoint> datapoints = null;
            if (datapointNames != null && datapointNames.length > 0) {
                // Load factor 1 lets the map hold all declared names without resizing.
                datapoints = new HashMap<>(datapointNames.length, 1);
                for (String datapointName : datapointNames) {
                    // Every declared name becomes a key, with a null value if it stays unresolved.
                    datapoints.put(datapointName, null);
                    String datapointId = (datapointName != null) ?
                            (String) deviceClassConfig.getProperty(datapointName) : null;
                    DatapointInfo datapointInfo = null;
                    if (datapointId != null) {
                        datapointInfo = knxDevice.deviceConfig.getDatapointInfo(datapointId, datapointName, deviceClassProvider);
                    }
                    // A mandatory datapoint with no configured id, or one the device configuration
                    // cannot resolve, falls back to the provider's defaults; an optional one stays
                    // null.
                    if (datapointInfo == null && deviceClassProvider.isDatapointMandatory(datapointName)) {
                        datapointInfo = getDatapointInfo(datapointName, deviceClassProvider);
                    }
                    if (datapointInfo != null) {
                        DatapointImpl dp = new DatapointImpl(datapointName, datapointInfo);
                        dp.initRange(deviceClassConfig);
                        datapoints.put(datapointName, dp);
                    }
                }
            }
            Set<String> setProperties = new HashSet<String>();
            String[] propertyNames = provider.getPropertyNames();
            Map<String, Object> properties = null;
            if (propertyNames != null && propertyNames.length > 0) {
                properties = new HashMap<>(propertyNames.length, 1);
                for (String propertyName : propertyNames){
                    if (propertyName == null) {
                        continue;
                    }
                    // Declared properties become keys even without a configured value.
                    properties.put(propertyName, null);
                    Object propertyValue = deviceClassConfig.getProperty(propertyName);
                    if (propertyValue != null) {
                        if (flagParseProperties) {
                            propertyValue = provider.parsePropertyValue(propertyName, propertyValue.toString());
                        }
                        properties.put(propertyName, propertyValue);
                    }
                    setProperties.add(propertyName);
                }
            }
            // also take over the link type and the "da." properties not declared by the provider
            for (Object propertyKey : deviceClassConfig.keys()) {
                String propertyName = (String) propertyKey;
                // Names declared by the provider were handled above; of the rest only "type" and
                // names starting with "da." are copied, e.g. "da.mode" is kept and "color" is
                // dropped.
                boolean includeProperty = !setProperties.contains(propertyKey) &&
                        ("type".equals(propertyName) ||
                                propertyName.startsWith("da."));
                if (includeProperty) {
                    Object propertyValue = deviceClassConfig.getProperty(propertyName);
                    if (propertyValue != null) {
                        if (flagParseProperties) {
                            propertyValue = provider.parsePropertyValue(propertyName, propertyValue.toString());
                        }
                        // Created here when the provider declares no properties.
                        if (properties == null) {
                            properties = new HashMap<>();
                        }
                        properties.put(propertyName, propertyValue);

                    }
                    setProperties.add(propertyName);
                }
            }
            // The fields are assigned only after the provider returns, so any earlier failure
            // leaves their previous values in place.
            deviceClass = provider.createKnxDeviceClass(knxDevice, datapoints, properties);
            this.datapoints = datapoints;
            this.properties = properties;
        } catch (Exception t) {
            // The exception is logged and not rethrown, so callers see failure only through an
            // unset or unchanged deviceClass.
            LOGGER.error("[KNX][Adapter][DeviceClassWrapper] Error creating KNX device class, provider is {}.", provider.getName(), t);
        }
    }
}
