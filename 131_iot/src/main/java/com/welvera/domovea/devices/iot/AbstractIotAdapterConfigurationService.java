package com.welvera.domovea.devices.iot;

import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.iot.service.KnxBridgeManager;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.services.AbstractAdapterConfigurationService;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common logic for Manager services that interacts with IoT adapters
 */
public abstract class AbstractIotAdapterConfigurationService extends AbstractAdapterConfigurationService {

    /**
     * The adapter name is passed up unchanged. Each concrete manager supplies the same name as its
     * "deviceAdapter" component property.
     */
    public AbstractIotAdapterConfigurationService(final String adapter) {
        super(adapter);
    }

    /**
     * It is not possible to get the Functional Item from Device Parameters, so this always throws an {@link UnsupportedOperationException}.
     */
    @Override
    public final <T> T getDeviceClassObject(final String uid, final Class<T> deviceClass, final String prefix) {
        // This always throws, whatever the arguments. It is final, so subclasses cannot provide a
        // lookup either.
        throw new UnsupportedOperationException("Not implemented");
    }


    /**
     * Retrieves the configuration of IoT device from the KNX Bridge manager
     *
     * @param functionalItemUid
     * @param deviceUid
     * @param deviceClassesWithPrefix
     *
     * @return
     */
    @Override
    public final List<DeviceConfigurationBean> getConfiguration(final String functionalItemUid, final String deviceUid, final List<DeviceClassWithPrefix> deviceClassesWithPrefix) {
        // An empty or failed lookup yields an empty list, never null. Beans added before an
        // exception are kept.
        final List<DeviceConfigurationBean> configuration = new ArrayList<>();
        try {
            // Prefixes are processed in list order, so beans appear grouped by prefix in that same
            // order.
            for (final DeviceClassWithPrefix deviceClassWithPrefix : deviceClassesWithPrefix) {
                this.populateConfigurationMap(configuration, functionalItemUid, deviceClassWithPrefix);
            }
        } catch (final IllegalArgumentException | SecurityException e) {
            logger.warn("Impossible to getConfiguration, Interrupted exception thrown while performing operation", e);
        }
        return configuration;
    }

    /**
     * Analyze the KnxBridgeConfiguration objects to populate the configuration returned on {@link #getConfiguration(String, String, List)}
     *
     * @param configuration
     * @param functionalItemUid
     * @param deviceClassWithPrefix
     */
    private void populateConfigurationMap(final List<DeviceConfigurationBean> configuration, final String functionalItemUid, final DeviceClassWithPrefix deviceClassWithPrefix) {
        // The KnxBridgeManager is resolved from the bundle context for each prefix, not cached
        // across calls.
        this.withKnxBridgeManager(knxBridgeManager -> this.populateConfigurationMapWithKnxBridgeManager(knxBridgeManager, configuration, functionalItemUid, deviceClassWithPrefix));
    }

    /**
     * Adds two beans per parameter entry: "<prefix>.<key>.type" and "<prefix>.<key>.address". For
     * example, prefix "audio" and key "operation" give "audio.operation.type" and
     * "audio.operation.address".
     */
    private void populateConfigurationMapWithKnxBridgeManager(final KnxBridgeManager knxBridgeManager, final List<DeviceConfigurationBean> configuration, final String functionalItemUid, final DeviceClassWithPrefix deviceClassWithPrefix) {
        final String prefix = deviceClassWithPrefix.getPrefix();
        final Map<String, String> parameters = deviceClassWithPrefix.getParameters();
        for (final Map.Entry<String, String> entry : parameters.entrySet()) {
            final String middle = entry.getKey();
            final String baseKey = prefix + "." + middle + ".";
            final String typeAsString = entry.getValue();
            String knxGroupAddress = null;
            // Only the parameter key "operation" sets the boolean flag. Every other key asks the
            // bridge manager with false.
            final KNXBridgeConfiguration knxBridgeConfiguration = knxBridgeManager.getKnxGroupAddressForFunctionalItem(functionalItemUid, prefix, "operation".equals(middle));
            // When the bridge has no configuration for this item, the address entry is still
            // added, but with a null value.
            if (knxBridgeConfiguration != null) {
                knxGroupAddress = knxBridgeConfiguration.getKnxGroupAddressString();
            }
            DeviceConfigurationUtils.addEntry(configuration, baseKey + "type", typeAsString);
            DeviceConfigurationUtils.addEntry(configuration, baseKey + "address", knxGroupAddress);
        }
    }


    /**
     * Runs the closure with the KnxBridgeManager service looked up by class through FIUtils.
     */
    private void withKnxBridgeManager(final FIUtils.WithServiceClosure<KnxBridgeManager> withServiceClosure) {
        FIUtils.withServiceByClass(KnxBridgeManager.class, bundleContext, withServiceClosure);
    }

    /**
     * For the current Manager, the received configuration is automatically valid. So a valid bean with the same name, value and metadata is returned.
     *
     * @param configurationEntry
     * @param prefixes
     *
     * @return
     */
    @Override
    public final DeviceConfigurationBean createConfiguration(final DeviceConfigurationBean configurationEntry, final Set<String> prefixes) {
        final String key = configurationEntry.getName();
        final String value = configurationEntry.getValue();

        // A new bean is built instead of returning the input, so the result is always flagged
        // valid. Name, value and metadata are carried over as received, and prefixes is ignored.
        return new DeviceConfigurationBean(key, value, true, configurationEntry.getMetadata());
    }

    /**
     * The configuration is never recalculated when the device status changes.
     *
     * @param deviceStatus
     *         Device status
     *
     * @return <code>false</code>
     */
    @Override
    public final boolean shouldRecalculateConfigurationWhenDeviceStatusChangedTo(final DeviceStatusEnum deviceStatus) {
        // Final, so no IoT manager subclass can turn recalculation on.
        return false;
    }

}
