package com.zalnoren.mbs.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Allows customization of auto generated adapters by respecting particularities
 * of certain devices like propietary extensions of standard clusters.
 */
@ConsumerType
public interface ZigBeeHomeDeviceCustomizer {
    // Matching property constants for ZigBeeHomeDeviceCustomizer
    static final String MATCH_MANUFACTURER_CODE =
            "match_manufacturer_code";
    /**
     * The matching properties below are compared against endpoint descriptors to select which
     * devices this customizer applies to.
     */
    static final String MATCH_ENDPOINTS_POLICY =
            "match_endpoint";
    static final String MATCH_ENDPOINTS_PROFILE_ID =
            "match_endpoint_profile_id";
    static final String MATCH_ENDPOINTS_DEVICE_ID =
            "match_endpoint_device_id";
    static final String MATCH_ENDPOINTS_DEVICE_VERSION =
            "match_endpoint_device_version";

    // Special endpoint values: -1 customizes all endpoints, -2 only the matched ones
    static final Integer CUSTOMIZE_ALL_ENDPOINTS = new Integer(-1);
    static final Integer CUSTOMIZE_MATCHED_ENDPOINTS = new Integer(-2);

    // Some advanced customization properties
    static final String PROPERTY_HIDDEN_ENDPOINT =
            "customizer.hidden_endpoint";
    static final String PROPERTY_OCTET_STRING_ENCODING =
            "customizer.octet_string_encoding";
    static final String PROPERTY_CHAR_STRING_ENCODING =
            "customizer.char_string_encoding";

    /**
     * Called before the initialization of the Home Device.
     * @param adminSpi - access to the Home Device
     * @param properties - the properties with which the ZigBeeHomeDeviceCustomizer
     * Service was registered in the registry
     */
    void beforeInit(HomeDeviceSpiAccess adminSpi, Map properties);

    /**
     * Called during the initialization of the Home Device.
     * @param homeDevice - the HomeDevice for which the Adapter is created
     * @param properties - the properties with which the
     * ZigBeeHomeDeviceCustomizer Service was registered in the registry
     */
    void onInit(HomeDeviceSpiAccess homeDevice, Map properties);

    /**
     * Called when the HomeDevice is added.
     * @param homeDevice The HomeDevice for which the Adapter is created
     * @param properties The properties with which the Customizer
     * had been registered in the OSGi registry
     */
    void onAdd(HomeDeviceSpiAccess homeDevice, Map properties);

    /**
     * Called when the HomeDevice is updated.
     * @param homeDevice The HomeDevice for which the Adapter is created
     * @param properties The properties with which the Customizer
     * had been registered in the OSGi registry
     */
    void onUpdate(HomeDeviceSpiAccess homeDevice, Map properties);

    /**
     * Called when the HomeDevice is removed.
     */
    void onRemove(HomeDeviceSpiAccess adminSpi);
}
