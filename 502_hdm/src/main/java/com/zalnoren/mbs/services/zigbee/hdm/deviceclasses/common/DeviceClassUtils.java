/*
 * Static helpers that Zigbee home device classes share for talking to a device and describing its
 * interfaces. Some helpers issue ZCL requests (attribute reads, reporting configuration reads,
 * default response checks) and turn ZCL status codes into booleans, null results or exceptions.
 * Others work on device metadata: the coordinator test, endpoint and cluster lookup, and binding a
 * device endpoint to the coordinator. getInherited loads a device class through the provider's
 * bundle inside a privileged call (SecurityUtil with the PD dispatcher, which calls back into
 * loadClass) and lists its interface names. postDeviceEvent pushes change notifications down a
 * home device tree to listening device class objects.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Provides utility methods used by the Home Device framework implementation.
 */
public class DeviceClassUtils {

    /** Value for a "Not Configured" reporting interval */
    private static final int REPORTING_INTERVAL_NOT_CONFIGURED = 0xffff;

    /**
     * Interfaces that getInherited never reports or descends into, so the lists it builds hold
     * only interfaces specific to the device class.
     */
    private static final Class ACTUATOR = Actuator.class;
    private static final Class SENSOR = Sensor.class;
    private static final Class FUNCTIONAL_ITEM = FunctionalItem.class;

    /**
     * Home Automation Profile Id value.
     */
    public static final int HA_ID = 0x0104;
    /**
     * Light Link Profile Id value.
     */
    public static final int LL_ID = 0xc05e;

    /**
     * Shared by every getInherited(Class, String, Log) call to run class loading through
     * doPrivileged.
     */
    static final SecurityUtil security = new SecurityUtil(false);
    /**
     * Dispatcher handed to security.doPrivileged; it only calls back into loadClass, so the
     * privileged action is a bundle class load.
     */
    static final PD pd = new PD();

    /**
     * Parse default response frame to determine if everything is ok
     * 
     * @param generalCommands
     *            ClusterDescription containing the command definition.
     * @param zbResponse
     *            the ZigBeeMessage containing the default response frame
     * @throws HomeDeviceException
     */
    public static void parseDefaultResponse(ClusterDescription generalCommands, ZigBeeMessage zbResponse)
            throws HomeDeviceException {
        try {
            ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();
            // The server section's received command with id 11 gives the layout that
            // ZCLFrameParser uses to decode the response payload.
            CommandDescription defaultRsp = generalCommands.getServerSectionDescription()
                    .getReceivedCommandDescription(11);

            // The metadata and extra arguments are null because only the command description is
            // needed to decode the frame.
            Object[] rsp = ZCLFrameParser.parseZCLFrame(null, defaultRsp, rspFrame, null, null);
            // Element 1 of the parsed payload is read as the status; any value other than 0 is
            // turned into an exception below.
            int status = ((Integer) rsp[1]).intValue();

            if (status != 0) {
                throw new HomeDeviceException(
                        "Response returned status " + ZCLStatusEnumeration.toString(status), 5, null);
            }
        } catch (ZigBeeException zbe) {
            // Parse failures are rethrown with the same code 5 as a bad status, so callers see a
            // single exception type.
            throw new HomeDeviceException("Could not parse default response!", 5, zbe);
        }
    }

    /**
     * Checks if a specific attribute is supported by the ZigBee device using the home device
     * framework implementation.
     * 
     * @param zclMetaDataService
     *            service providing ZCL metadata information
     * @param device
     *            the ZigBee device
     * @param clusterID
     *            id of the cluster containing the attribute
     * @param attributeID
     *            id of the attribute
     * @return a flag showing if the attribute is supported or not
     */
    public static boolean isAttributeSupported(ZCLMetaDataService zclMetaDataService, HomeDeviceSpiAccess device,
            int clusterID, int attributeID) {
        try {
            // Reads the attribute from the home device's own endpoint and profile, so the answer
            // applies to that endpoint only.
            AttributeStatusRecord record = ZCLGeneralCommandsUtils.readAttribute(zclMetaDataService,
                    device.getZigBeeDevice(), device.getSimpleDescriptor().getEndpoint(),
                    device.getSimpleDescriptor().getApplicationProfileId(), clusterID, attributeID);
            // Only status 134 counts as unsupported, so any other status in a record (not just 0)
            // reports the attribute as supported.
            return record.getStatus() != 134;
        } catch (ZigBeeException e) {
            // The fallback needs both the device and its node descriptor; if either is missing, or
            // the status is not -6 or -2, the result is false.
            ZigBeeDevice zbDevice = device.getZigBeeDevice();
            if (zbDevice != null) {
                NodeDescriptor nd = zbDevice.getNodeDescriptor();
                // a sleeping device that did not answer is assumed to support the attribute
                if (nd != null && !nd.isReceiverOnWhenIdle() && (e.getStatus() == -6
                        || e.getStatus() == -2)) {
                    return true;
                }
            }
        }
        // Reached only when the read threw and the sleeping device exception did not apply.
        return false;
    }

    /**
     * Formats an inclusive range as text, for example 1 and 254 give "[1-254]".
     */
    public String getRange(int minValue, int maxValue) {
        return "[" + minValue + "-" + maxValue + "]";
    }

    /**
     * Executes a request to read the reporting configuration of the supplied attribute belonging
     * to the supplied cluster. This implementation comprises error handling and logging facilities
     * used during the read request.
     * 
     * @param zclMetadataService
     *            an instance of the <code>ZCLMetaDataService</code>
     * @param zbDevice
     *            home device shall send the reporting configuration read request to this device
     * @param clusterID
     *            id of the cluster the attribute belongs to
     * @param profileId
     *            id of the profile which the cluster contains
     * @param manufacturer
     *            flag showing whether the supplied attribute belongs to a manufacturer specific
     *            cluster
     * @param server
     *            flag showing whether the supplied attribute belongs to a server cluster
     * @param attributeID
     *            id of the supplied attribute
     * @param log
     * @return a valid <code>AttributeReportingConfiguration</code> object or null if the reporting
     *         configuration could not be read successfully
     * @throws ZCLException
     */
    public static AttributeReportingConfiguration readReportingConfiguration(ZCLMetaDataService zclMetadataService,
            HomeDeviceSpiAccess zbDevice, int clusterID, int profileId, boolean manufacturer, boolean server,
            int attributeID, Log log) throws ZCLException {

        ClusterDescription cd = null;
        AttributeDescription ad = null;

        // A null metadata service leaves cd null, so the method throws IllegalArgumentException
        // below without sending any request.
        if (zclMetadataService != null) {
            if (manufacturer) {
                // Manufacturer specific clusters are looked up by the device's own manufacturer
                // code, which comes from its node descriptor.
                int manCode = zbDevice.getZigBeeDevice().getNodeDescriptor().getManufacturerCode();
                cd = zclMetadataService.getClusterExtension(clusterID, Integer.MAX_VALUE, manCode);
            } else {
                cd = zclMetadataService.getGeneralClusterDescription(clusterID, Integer.MAX_VALUE);
            }

            if (cd != null) {
                // The server flag chooses which side of the cluster the attribute metadata is
                // taken from.
                ClusterSectionDescription csd = server ? cd.getServerSectionDescription()
                        : cd.getClientSectionDescription();
                if (csd != null) {
                    ad = csd.getAttributeDescription(attributeID);
                }
            }
        }

        // Metadata is checked before the request so that toStringRequestInfo and
        // toStringReportingConfiguration can use the names in cd and ad.
        if (cd == null) {
            throw new IllegalArgumentException("Missing metadata for cluster with id " + clusterID);
        } else if (ad == null) {
            throw new IllegalArgumentException("Missing metadata for attribute with id " + attributeID);
        }

        try {
            // The request goes to the home device's endpoint and profile; the profileId argument
            // is used only for log text.
            AttributeReportingConfiguration config = ZCLGeneralCommandsUtils.readReporting(zclMetadataService,
                    zbDevice.getZigBeeDevice(), zbDevice.getSimpleDescriptor().getEndpoint(),
                    zbDevice.getSimpleDescriptor().getApplicationProfileId(), clusterID, attributeID,
                    0);

            // A non-zero status is logged and, apart from the 140 case, leads to a null return.
            if (config.getStatus() != 0) {
                log.warning("Reading reporting configuration was not successful for attribute "
                        + toStringRequestInfo(cd, ad, zbDevice, clusterID, profileId, server, attributeID), null);

                if (config.getStatus() == 140) {
                    throw new UnsupportedOperationException(
                            "Unreportable attribute " + toStringRequestInfo(cd, ad, zbDevice, clusterID, profileId, server, attributeID));
                }
            } else if (config.getDirection() == 0
                    && config.getAttributeId() == attributeID) {
                if (log.getDebug()) {
                    log.debug(
                            "Successfully read reporting configuration for zbDevice " + zbDevice.getUID()
                                    + "\n" + toStringReportingConfiguration(cd, ad, config),
                            null);
                }
                return config;
            }
        } catch (Throwable e) {
            log.warning(
                    "Error while trying to read reporting configuration for attribute "
                            + toStringRequestInfo(cd, ad, zbDevice, clusterID, profileId, server, attributeID),
                    e);
            if (e instanceof ZCLException) {
                ZCLException zcle = (ZCLException) e;
                if (zcle.getStatusCode() == 140) {
                    throw (UnsupportedOperationException) new UnsupportedOperationException(
                            "Unreportable attribute " + toStringRequestInfo(cd, ad, zbDevice, clusterID, profileId, server, attributeID)).initCause(e);
                }
                if (zcle.getStatusCode() == 130) {
                    throw (UnsupportedOperationException) new UnsupportedOperationException(
                            "Device does not support read reporting " + toStringRequestInfo(cd, ad, zbDevice, clusterID, profileId, server, attributeID)).initCause(e);
                }
                if (zcle.getStatusCode() == 139) {
                    throw zcle;
                }
            }
        }
        return null;
    }

    private static final String toStringRequestInfo(ClusterDescription cd, AttributeDescription ad, HomeDeviceSpiAccess zbDevice,
            int clusterID, int profileId, boolean server, int attributeID) {
        // Builds "profile:cluster:attribute (Server|Client) for device UID", using metadata names
        // when they exist and numeric ids when they do not.
        StringBuilder sb = new StringBuilder(30);
        String sProfileId = Integer.toHexString(profileId).toUpperCase();
        // Pads the profile to four hex digits after "0x". For 0x104, toHexString gives "104"
        // (length 3), the substring is "0x0", and the result is "0x0104". Hex strings longer than
        // four digits get no prefix at all.
        if (sProfileId.length() <= 4) {
            sb.append("0x0000".substring(0, 6 - sProfileId.length()));
        }
        sb.append(sProfileId).append(':');
        sb.append(cd == null ? String.valueOf(clusterID) : cd.getName()).append(':');
        sb.append(ad == null ? String.valueOf(attributeID) : ad.getName());
        sb.append(server ? " (Server)" : " (Client)");
        sb.append(" for device ").append(zbDevice.getUID());
        return sb.toString();
    }

    /**
     * Needs non-null cd, ad and config because it calls their getters directly;
     * readReportingConfiguration calls it only after its own null checks.
     */
    public static final String toStringReportingConfiguration(ClusterDescription cd, AttributeDescription ad,
            AttributeReportingConfiguration config) {
        StringBuilder buff = new StringBuilder(120);

        buff.append("Cluster : ");
        buff.append(cd.getName()).append('\n');
        buff.append("Attribute : ");
        buff.append(ad.getName()).append('\n');
        buff.append("Minimum Reporting Interval : ");
        buff.append(config.getMinReportingInterval()).append('\n');
        buff.append("Maximum Reporting Interval : ");
        buff.append(config.getMaxReportingInterval()).append('\n');
        buff.append("Reportable Change : ");
        buff.append(config.getReportableChange()).append('\n');

        return buff.toString();
    }

    /**
     * Determines whether the supplied <code>AttributeReportingConfiguration</code> contains an
     * active reporting configuration for the supplied attribute belonging to a server cluster.
     * 
     * @param config
     *            the <code>AttributeReportingConfiguration</code> object supplied as a source of
     *            data
     * @param attributeID
     *            id of the supplied attribute belonging to a server cluster the reporting
     *            configuration shall be checked for.
     * @return true if there is an active reporting for the supplied attribute id or false if not
     */
    public static boolean isReportingEnabled(AttributeReportingConfiguration config, int attributeID) {
        // A null config, such as a failed readReportingConfiguration, counts as reporting
        // disabled.
        if (config == null) {
            return false;
        }

        int maxReportingInterval = config.getMaxReportingInterval();
        int minReportingInterval = config.getMinReportingInterval();

        // Every condition must hold: direction 0, the same attribute, both intervals other than
        // 0xffff, and a reportable change that checkReportableChange accepts.
        return config.getDirection() == 0
                && config.getAttributeId() == attributeID
                && maxReportingInterval != REPORTING_INTERVAL_NOT_CONFIGURED
                && minReportingInterval != REPORTING_INTERVAL_NOT_CONFIGURED
                && checkReportableChange(config.getAttributeDataType(), config.getReportableChange());
    }

    public static boolean createBindingWithCooridnator(HomeDeviceSpiAccess zbHomeDevice, int endpoint, int cluster,
            Log log) {
        boolean bindingCreated = false;
        // The coordinator is found through the device's own coordinator connection, at network
        // address 0x0000.
        ZigBeeDevice zbDevice = zbHomeDevice.getZigBeeDevice();
        try {
            NodeDiscoveryService nodeDiscoveryService = zbDevice.getCoordinatorConnection().getNodeDiscoveryService();
            ZigBeeDevice coordDevice = nodeDiscoveryService
                    .getDeviceByNetworkAddress(new byte[] { (byte) 0x00, (byte) 0x00 });
            if (coordDevice != null) {
                // Binds the device endpoint's cluster to the coordinator's IEEE address at the
                // endpoint that getCoordinatorMatchingEndpoint chooses.
                zbDevice.addBindingEntry(endpoint, 0,
                        coordDevice.getIEEEAddress(), getCoordinatorMatchingEndpoint(coordDevice, zbDevice, endpoint),
                        cluster);
                bindingCreated = true;
            } else {
                // A missing coordinator is logged and returns false without throwing.
                log.warning("Could not create binding for enpoint " + endpoint + " and cluster " + cluster
                        + " for home device with UID " + zbHomeDevice.getUID() + " : Coordinator not found!",
                        null);
            }
        } catch (Exception e) {
            // Any exception is logged and gives false, unless it is a ZigBeeException with status
            // 132.
            log.warning("Could not create binding for enpoint " + endpoint + " and cluster " + cluster
                    + " for home device with UID " + zbHomeDevice.getUID(), e);
            if (e instanceof ZigBeeException) {
                ZigBeeException zbe = (ZigBeeException) e;
                // status 132 still counts as a created binding
                if (zbe.getStatus() == 132) {
                    bindingCreated = true;
                }
            }
        }

        return bindingCreated;
    }

    public static int getCoordinatorMatchingEndpoint(ZigBeeDevice coordinator, ZigBeeDevice zbDevice,
            int remoteEndpoint) {
        int localEndpoint = -1;
        // The profile of the device's remote endpoint decides which coordinator endpoint matches;
        // with no simple descriptor, the code goes straight to the fallback.
        SimpleDescriptor sd = zbDevice.getSimpleDescriptor(remoteEndpoint);
        if (sd != null) {
            int profileId = sd.getApplicationProfileId();
            // Light Link endpoints are matched against the coordinator as Home Automation, so a
            // device with profile 0xc05e pairs with an endpoint of profile 0x0104.
            if (profileId == LL_ID) {
                profileId = HA_ID;
            }
            localEndpoint = ZigBeeDriverUtils.getMatchingEndpoint(profileId, coordinator);
        }
        if (localEndpoint == -1) {
            // no matching endpoint was found
            // check if the application has specified a default source endpoint
            // for zcl commands in the connection properties
            Integer dfltZclEp = (Integer) zbDevice.getCoordinatorConnection().getConnectionProperties()
                    .get("zclDefaultSourceEndpoint");
            if (dfltZclEp != null) {
                localEndpoint = dfltZclEp.intValue();
            }
        }
        return localEndpoint;
    }

    private static boolean checkReportableChange(int dataType, Object value) {
        // Discrete data types have no reportable change, so they always pass.
        if (DataTypes.isDescreteDataType(dataType)) {
            return true;
        } else if (value == null) {
            return false;
        } else {
            // Analog types pass only when the value differs from that type's invalid number
            // marker.
            return !value.equals(DataTypes.getInvalidNumber(dataType));
        }
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops sign extension: (byte) 0xFF becomes 255 and gives "ff"
            // instead of "ffffffff". For example, {0x0A, (byte) 0xFF} gives "0aff".
            sb.append(to2DigitsHexString(0xff & bytes[i]));
        }
        return sb.toString();
    }

    private static String to2DigitsHexString(int i) {
        String s = Integer.toHexString(i);
        // Single digit values get a leading zero, so each byte always takes exactly two lowercase
        // hex characters.
        if (s.length() < 2) {
            s = '0' + s;
        }
        return s;
    }

    public static boolean isCoordinator(ZigBeeDevice zigBeeDevice) {
        NodeDescriptor nd = zigBeeDevice.getNodeDescriptor();
        int deviceType = 0xFF; // value out of any valid one within the metadata
        if (nd != null) {
            deviceType = nd.getLogicalType();
            // Logical type 0 settles the question at once; any other type, or a missing node
            // descriptor, falls back to the address check.
            if (deviceType == 0) {
                return true;
            }
        }
        byte[] nwkAddr = zigBeeDevice.getNetworkAddress();
        // Needs a network address of at least two bytes; true only for address 0x0000.
        return nwkAddr[0] == 0x00 && nwkAddr[1] == 0x00;
    }

    public static boolean isReceiverOnWhenIdle(ZigBeeDevice zigBeeDevice) {
        // A missing node descriptor counts as receiver off.
        return zigBeeDevice.getNodeDescriptor() != null
                && zigBeeDevice.getNodeDescriptor().isReceiverOnWhenIdle();
    }

    public static List getInherited(final Class dc) {
        List inherited = new LinkedList();
        getInherited(dc, inherited);

        // This overload returns null, not an empty list, when no interfaces are left after the
        // exclusions.
        if (inherited.isEmpty()) {
            return null;
        }
        return inherited;
    }

    public static List getInherited(Class providerClass, String deviceClassName, Log log) {
        List inherited = new LinkedList();
        // Loads the class through the provider's bundle so that the name is resolved in that
        // bundle's class space; if the provider has no bundle, the result is null.
        Bundle bundle = FrameworkUtil.getBundle(providerClass);
        if (bundle != null) {
            Class clazz = null;
            try {
                clazz = (Class) security.doPrivileged(pd, 0, bundle, deviceClassName, log);
            } catch (Exception e) {
                log.error("Bundle <" + bundle.getSymbolicName() + "> can't load class: " + deviceClassName, e);
            }
            // The loaded class's own name comes first in the list, followed by its interfaces; the
            // three base interfaces give null.
            if (clazz != null
                    && (!clazz.equals(ACTUATOR) && !clazz.equals(SENSOR) && !clazz.equals(FUNCTIONAL_ITEM))) {
                inherited.add(clazz.getName());
                getInherited(clazz, inherited);
            }
        }
        return inherited.isEmpty() ? null : inherited;
    }

    /**
     * Unlike the other overloads, this one returns an empty list, never null, when there is
     * nothing to report, including for a null dc.
     */
    public static List getInherited(final Object dc) {
        List inherited = new LinkedList();
        if (dc != null) {
            getInherited(dc.getClass(), inherited);
        }
        return inherited;
    }

    /**
     * Runs inside the privileged call made through PD; a missing class is logged and returned as
     * null, not thrown.
     */
    static Class loadClass(Bundle bundle, String deviceClassName, Log log) {
        try {
            return bundle.loadClass(deviceClassName);
        } catch (ClassNotFoundException e) {
            log.error("Bundle <" + bundle.getSymbolicName() + "> can't load class: " + deviceClassName, e);
        }
        return null;
    }

    private static void getInherited(final Class dc, List inherited) {
        // getInterfaces lists only interfaces declared directly on dc, so interfaces reached only
        // through a superclass are not collected.
        Class[] interfaces = dc.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            // The base interfaces are neither added nor walked, so their own superinterfaces never
            // appear in the list.
            if (!interfaces[i].equals(ACTUATOR) && !interfaces[i].equals(SENSOR)
                    && !interfaces[i].equals(FUNCTIONAL_ITEM)) {
                String name = interfaces[i].getName();
                // The contains check makes names unique and stops an interface reached by two
                // paths from being walked twice.
                if (!inherited.contains(name)) {
                    inherited.add(name);
                    getInherited(interfaces[i], inherited);
                }
            }
        }
    }

    public static void postDeviceEvent(HomeDeviceSpiAccess zbHomeDevice, DeviceClassObjectSpi src, Map properties,
            Log log) {
        // Children are notified first, depth first, before this device's own device class objects,
        // and they all get the same properties map.
        HomeDeviceSpiAccess[] hdSpi = zbHomeDevice.getChildHomeDevices();
        if (hdSpi != null) {
            for (int i = 0; i < hdSpi.length; i++) {
                postDeviceEvent(hdSpi[i], src, properties, log);
            }
        }

        DeviceClassObjectSpi[] dcos = zbHomeDevice.getDeviceClassObjects();
        if (dcos != null) {
            for (int i = 0; i < dcos.length; i++) {
                DeviceClassObjectSpi dco = dcos[i];
                // Only device class objects that implement DeviceListener are notified, and src is
                // skipped, so the object that caused the change is not called back.
                if (dco instanceof DeviceListener && !dco.equals(src)) {
                    try {
                        ((DeviceListener) dco).deviceChanged(properties);
                    } catch (Throwable t) {
                        // Each listener's error is logged and the loop goes on, so one failing
                        // listener does not stop the others.
                        log.error("[DeviceClassUtils]" + " DCO Device Listener of " + zbHomeDevice.getUID()
                                + ", " + dco.getClass() + " threw an error while calling device changed!", t);
                    }
                }
            }
        }
    }

    public static int intValue(Integer value) {
        // A null Integer is read as 0.
        return value == null ? 0 : value.intValue();
    }

    public static boolean booleanValue(Boolean value) {
        // A null Boolean is read as false.
        return value == null ? false : value.booleanValue();
    }

    public static boolean hasCluster(ZigBeeDevice device, boolean isServerCluster, int clusterId) {
        // Searches every active endpoint; finding the cluster on any one of them gives true.
        int[] endpoints = device.getActiveEndpoints();
        for (int endpoint : endpoints) {
            SimpleDescriptor sd = device.getSimpleDescriptor(endpoint);
            if (sd != null) {
                int[] clusters;
                // Server clusters are taken from the input cluster list and client clusters from
                // the output cluster list.
                if (isServerCluster) {
                    clusters = sd.getInputClusterList();
                } else {
                    clusters = sd.getOutputClusterList();
                }
                if (clusters != null) {
                    for (int cluster : clusters) {
                        if (clusterId == cluster) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
