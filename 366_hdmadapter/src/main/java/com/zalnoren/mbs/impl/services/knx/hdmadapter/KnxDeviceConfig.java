package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KNX device configuration class.
 * 
 */
public class KnxDeviceConfig {

    /**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KnxDeviceConfig.class);

    private static final String DP_TYPE = "dpt";
    private static final String DP_FLAGS = "flags";
    private static final String DP_SIZE = "size";
    private static final String DP_ADDRESS = "address";

    /**
     * The installation configuration tree node for a KNX device installation data.
     */
    ConfigNode installDeviceConfig;

    /**
     * The HDM configuration tree node for a KNX device settings.
     */
    ConfigNode hdmDeviceConfig;

    /**
     * The mapping of data point IDs to data point info instances.
     */
    private Map<String, DatapointInfo> datapoints;

    /**
     * Create a configuration instance for a new KNX device.
     * 
     * @param uid
     *            the UID of the new KNX device.
     * @param deviceProperties
     *            the device properties of the KNX device.
     */
    public KnxDeviceConfig(String uid, Map<String, ?> deviceProperties) {
        // get the device UID from the device properties when not presented as argument:
        if (uid == null) {
            // A missing or null argument falls back to the "UID" property; the node names below
            // need a non-null UID.
            uid = (String) deviceProperties.get("UID");
            if (uid == null) {
                throw new IllegalArgumentException("KNX device with null UID.");
            }
        }

        installDeviceConfig = new ConfigNode(uid);
        // put all properties of the KNX device
        for (Map.Entry<String, ?> entry : deviceProperties.entrySet()) {
            // Properties the config node rejects are dropped one by one, so a single bad value
            // does not stop the device from being created.
            try {
                installDeviceConfig.setProperty(entry.getKey(), entry.getValue());
            } catch (RuntimeException e) {
                // ignore invalid property
            }
        }

        hdmDeviceConfig = new ConfigNode(uid); // the config node to hold the KNX device support
        // map of the KNX data points:
        datapoints = new HashMap<String, DatapointInfo>();
        // construct the data points and the device classes:
        String[] deviceClasses = (String[]) deviceProperties.get("device.classes");
        // Without device classes the HDM node gets no "DeviceClasses" child, so getDeviceClasses
        // returns whatever getChild yields for an absent child.
        if (deviceClasses != null && deviceClasses.length > 0) {
            // Create the device classes section of the hdmDeviceConfig:
            ConfigNode deviceClassesConfig = new ConfigNode("DeviceClasses");
            hdmDeviceConfig.addChild(deviceClassesConfig);

            for (String deviceClass : deviceClasses) {
                // Only the simple name after the last '.' keys the device-class property prefix,
                // e.g. "a.b.Switch" reads properties starting with "Switch.", so two classes with
                // the same simple name share one set of properties.
                String deviceClassName = deviceClass.substring(deviceClass.lastIndexOf('.') + 1);
                String deviceClassPrefix = deviceClassName + ".";
                String propProvider = (String) deviceProperties.get(deviceClassName + ".provider");
                ConfigNode deviceClassConfig = new ConfigNode(propProvider != null ? propProvider : deviceClass);
                deviceClassesConfig.addChild(deviceClassConfig);
                // set the data point properties for the device class instance:
                for (String propertyKey : deviceProperties.keySet()) {
                    if (propertyKey.startsWith(deviceClassPrefix)) {
                        String property = propertyKey.substring(deviceClassPrefix.length());
                        String datapointName = null;
                        // Only properties beginning with "dp_" and ending in ".address", ".type"
                        // or ".flags" are data points; the name is the property without that
                        // suffix, e.g. "dp_on.address" gives "dp_on".
                        if (property.startsWith("dp_")) {
                            if (property.endsWith(".address")) {
                                datapointName = property.substring(0, property.length() - ".address".length());
                            } else if (property.endsWith(".type")) {
                                datapointName = property.substring(0, property.length() - ".type".length());
                            } else if (property.endsWith(".flags")) {
                                datapointName = property.substring(0, property.length() - ".flags".length());
                            }
                        }
                        // A "dp_" property with an unknown suffix has no data point name and falls
                        // through to a plain device-class property.
                        if (datapointName == null) {
                            // this is not a data point property:
                            deviceClassConfig.setProperty(property, deviceProperties.get(propertyKey));
                        } else if (!installDeviceConfig.hasChild(deviceClassPrefix + datapointName)) {
                            // a data point property which yet is not formed as a child config node
                            ConfigNode datapointConfig = new ConfigNode(deviceClassPrefix + datapointName);
                            // parse and validate the data point type
                            String keyType = deviceClassPrefix + datapointName + ".type";
                            // Each data point has up to three properties, so it would be seen up
                            // to three times in this loop; the hasChild check above builds its
                            // node only on the first visit and reads all three keys here.
                            String strType = (String) deviceProperties.get(keyType);
                            if (strType != null) {
                                DatapointType type = DatapointType.getDatapointType(strType);
                                // An unknown type string aborts the whole construction, whereas a
                                // missing type leaves the node without type and size, so that
                                // reading it later falls back to the provider's default type.
                                if (type == null) {
                                    throw new IllegalArgumentException("Invalid data point type property: " + keyType
                                            + " = " + strType);
                                }
                                datapointConfig.setProperty(DP_TYPE, type.getId());
                                // The size is stored next to the type id so that the type can
                                // still be recovered by size when the stored id is not recognised.
                                datapointConfig.setProperty(DP_SIZE, new Integer(type.getSizeInBits()));
                            }
                            // parse and validate the data point flags
                            String strFlags = (String) deviceProperties.get(deviceClassPrefix + datapointName + ".flags");
                            if (strFlags != null) {
                                datapointConfig.setProperty(DP_FLAGS, new Integer(DatapointInfo.parseFlags(strFlags)));
                            }
                            // parse and validate the data point addresses
                            String keyAddress = deviceClassPrefix + datapointName + ".address";
                            String strAddress = (String) deviceProperties.get(keyAddress);
                            try {
                                // The address is parsed even when the property is missing; any
                                // parse failure, including one on a null value, becomes an
                                // IllegalArgumentException naming the key.
                                datapointConfig.setProperty(DP_ADDRESS, DatapointInfo.parseAddress(strAddress));
                            } catch (Exception e) {
                                throw new IllegalArgumentException("Invalid data point address property: " + keyAddress
                                        + " = " + strAddress);
                            }
                            // add the data point to the device installation data:
                            installDeviceConfig.addChild(datapointConfig);
                            // The device class refers to its data point by the child node name
                            // (prefix plus data point name), which is also the ID later used by
                            // getDatapointInfo.
                            deviceClassConfig.setProperty(datapointName, datapointConfig.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a configuration instance for an existing KNX device.
     * 
     * @param installDeviceConfig
     *            the device installation configuration.
     * @param hdmDeviceConfig
     *            the device HDM configuration.
     */
    public KnxDeviceConfig(ConfigNode installDeviceConfig, ConfigNode hdmDeviceConfig) {
        this.installDeviceConfig = installDeviceConfig;
        this.hdmDeviceConfig = hdmDeviceConfig;
        datapoints = new HashMap<String, DatapointInfo>();
    }

    /**
     * Get the section of the hdmDeviceConfig containing the configuration of all device classes supported by this KNX device.
     * 
     * @return the section of the hdmDeviceConfig containing the configuration of all device classes supported by this KNX
     *         device.
     */
    public ConfigNode getDeviceClasses() {
        return hdmDeviceConfig.getChild("DeviceClasses");
    }

    /**
     * Get the section of the hdmDeviceConfig containing the configuration of all child devices of this KNX device.
     * 
     * @return The section of the hdmDeviceConfig containing the configuration of all child devices of this KNX device.
     */
    public ConfigNode getChildDevices() {
        return hdmDeviceConfig.getChild("ChildDevices");
    }

    /**
     * Get the ID of the device. It is determined, when the device is created, and this is an immutable value.
     * 
     * @return The device ID.
     */
    public String getDeviceId() {
        return hdmDeviceConfig.getName();
    }

    /**
     * Get the name of the device.
     * 
     * @return The user-friendly name of the device.
     */
    public String getDeviceName() {
        // The HDM node's name wins; the installation data name is only a fallback.
        String name = (String) hdmDeviceConfig.getProperty("name");
        if (name == null) {
            name = (String) installDeviceConfig.getProperty("name");
        }
        return name;
    }

    /**
     * Get the unique address of the given KNX device.
     * 
     * @return the unique address property of the given KNX device, or -1.
     */
    public int getDeviceAddress() {
        Object addr = installDeviceConfig.getProperty("address");
        if (addr != null) {
            if (addr instanceof Number) {
                return ((Number) addr).intValue();
            }
            String addrStr = addr.toString();
            // A string address uses '/' as the delimiter when it contains one, otherwise '.'.
            char delimiter = addrStr.indexOf('/') != -1? '/': '.';
            return KnxUtil.toAddress(addrStr, 0, delimiter, false);
        }
        return -1;
    }
    
    /**
     * Get the vendor (manufacturer) id of the given KNX device.
     * 
     * @return the vendor id of the KNX device, or -1 if the vendor could not be retrieved.
     */
    public int getDeviceVendor() {
        Object vendorAttr = installDeviceConfig.getProperty("vendorId");
        // A vendor id stored as anything other than a Number, such as a string, is reported as -1.
        return vendorAttr != null && vendorAttr instanceof Number? ((Number) vendorAttr).intValue(): -1;
    }

    /**
     * Get the version of the KNX device. The version is set to the KNX <code>Application Program</code> property.
     * 
     * @return the version of the KNX device, or null if the property is invalid.
     */
    public String getDeviceVersion() {
        try {
            // A non-string value makes the cast fail; that is logged and the method returns null.
            return (String) installDeviceConfig.getProperty("applicationProgram");
        } catch (Exception e) {
            LOGGER.error("[KNX][Adapter][DeviceConfig] Invalid property {} in device configuration: {}.",
                    new Object[] { "applicationProgram", getDeviceId(), e });
        }
        return null;
    }
    
    /**
     * @param properties The properties of the KnxDevice.
     */
    public void fillDeviceProperties(Map<String, String> properties) {
        // Only properties that are present are copied, each converted to its string form.
        Object temp = installDeviceConfig.getProperty("address");
        if (temp != null) {
            properties.put("address", String.valueOf(temp));
        }
        
        temp = installDeviceConfig.getProperty("applicationProgram");
        if (temp != null) {
            properties.put("applicationProgram", String.valueOf(temp));
        }
        
        temp = installDeviceConfig.getProperty("applicationProgramName");
        if (temp != null) {
            properties.put("applicationProgramName", String.valueOf(temp));
        }

        temp = installDeviceConfig.getProperty("description");
        if (temp != null) {
            properties.put("description", String.valueOf(temp));
        }
        
        temp = installDeviceConfig.getProperty("vendorId");
        if (temp != null) {
            properties.put("vendorId", String.valueOf(temp));
        }
    }

    /**
     * Create a configuration of a device class from the data points of a given KNX device.
     * 
     * @param knxDeviceConfig
     *            the KNX configuration of the device.
     * @param hdmDeviceConfig
     *            the device class configuration.
     */
    public KnxDeviceConfig(KnxDeviceConfig knxDeviceConfig, ConfigNode hdmDeviceConfig) {
        this.installDeviceConfig = knxDeviceConfig.installDeviceConfig;
        this.hdmDeviceConfig = hdmDeviceConfig;
        // The data point cache map is shared, not copied, with the source configuration, so infos
        // resolved through either instance are cached for both.
        this.datapoints = knxDeviceConfig.datapoints;
    }

    /**
     * Get the information for the given data point.
     * 
     * @param datapointId
     *            the data point ID.
     * @param datapointName
     *            the data point name.
     * @param deviceClassProvider
     *            the KNX device class provider.
     * @return the information for the given data point.
     * @throws IllegalArgumentException
     *             on invalid device properties
     */
    public DatapointInfo getDatapointInfo(String datapointId, String datapointName,
            KnxDeviceClassProvider deviceClassProvider) {
        // Results are cached per data point ID; a null result is not cached, so an absent node is
        // looked up again on every call.
        DatapointInfo result = datapoints.get(datapointId);
        if (result == null) {
            result = getDatapointInfo(installDeviceConfig.getChild(datapointId), datapointName, deviceClassProvider);
            if (result != null) {
                datapoints.put(datapointId, result);
            }
        }
        return result;
    }

    private static DatapointInfo getDatapointInfo(ConfigNode datapointConfig, String datapointName,
            KnxDeviceClassProvider deviceClassProvider) {
        if (datapointConfig == null) {
            return null;
        }
        int flags = DatapointInfo.parseFlags(datapointConfig.getProperty(DP_FLAGS));
        // Zero flags, whether missing or parsed as none, are replaced by the provider's default
        // flags for this data point name.
        if (flags == 0) {
            flags = DatapointInfo.parseFlags(deviceClassProvider.getDatapointDefaultFlags(datapointName));
        }
        String datapointType = (String) datapointConfig.getProperty(DP_TYPE);
        DatapointType type = null;
        if (datapointType != null) {
            type = DatapointType.getDatapointType(datapointType);
        }
        // Type resolution order: stored type id, then a type matching the stored size in bits,
        // then the provider's default type.
        if (type == null && datapointConfig.hasProperty(DP_SIZE)) {
            int size = ((Number) datapointConfig.getProperty(DP_SIZE)).intValue();
            type = DatapointType.getDatapointTypeBySize(size);
        }
        if (type == null) {
            type = DatapointType.getDatapointType(deviceClassProvider.getDatapointDefaultType(datapointName));
        }

        Object propAddress = datapointConfig.getProperty(DP_ADDRESS);
        // A data point without an address still yields an info object, with null addresses.
        if (propAddress == null) {
            return new DatapointInfo(type, null, flags);
        }

        // The stored address can take several shapes, depending on whether it was parsed at
        // construction, written by setDatapointInfo, or loaded as numbers or strings; each is
        // converted here.
        if (propAddress instanceof int[]) {
            return new DatapointInfo(type, (int[]) propAddress, flags);
        }
        if (propAddress instanceof Number) {
            return new DatapointInfo(type, ((Number) propAddress).intValue(), flags);
        }
        if (propAddress instanceof String[]) {
            return new DatapointInfo(type, DatapointInfo.parseAddresses((String[]) propAddress), flags);
        }
        // Any other value is parsed through its string form, which throws like the constructor if
        // it is not a valid address.
        return new DatapointInfo(type, DatapointInfo.parseAddress(propAddress.toString()), flags);
    }

    @Override
    public String toString() {
        return installDeviceConfig.toString();
    }

    /**
     * Store the given data point info in the data point configuration node for the given data point id. An empty
     * config node is created if one does not exist.
     * 
     * @param datapointId
     *            the data point ID.
     * @param datapointInfo
     *            the data point description parameters.
     * @return the data point configuration node.
     */
    ConfigNode setDatapointInfo(String datapointId, DatapointInfo datapointInfo) {
        ConfigNode datapointConfigNode = installDeviceConfig.getChild(datapointId);
        if (datapointConfigNode == null) {
            // A newly created node is named by the data point ID, so a later getChild(datapointId)
            // finds it.
            datapointConfigNode = new ConfigNode(datapointId);
            installDeviceConfig.addChild(datapointConfigNode);
        }
        datapointConfigNode.setProperty(DP_FLAGS, new Integer(datapointInfo.getFlags()));
        // The info must have a non-null type, since its id is read here.
        datapointConfigNode.setProperty(DP_TYPE, datapointInfo.getType().getId());
        datapointConfigNode.setProperty(DP_ADDRESS, datapointInfo.getAddresses());
        return datapointConfigNode;
    }
}
