/*
 * Classifies a functional item for the add process and derives the thing id and feature id it maps
 * to. initItem reads the UID, attributes and item interfaces, and marks the item INVALID when it
 * has no interfaces, leaving the ids null. initItemType then tries its rules in a fixed order and
 * the first match wins: the representation.thingId attribute, the factory.uid attribute, a
 * Representation annotation on the first interface, Device as the first interface, a factory
 * interface, the device.uid attribute, and finally a plain item with no thing id. The two factory
 * rules apply only when FIConstants.FACTORY_TYPES_AS_THING is set.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.impl.services.things.agent.utils.FeatureIdUtil;
import com.zalnoren.mbs.impl.services.things.agent.utils.Utils;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.things.agent.annotations.Representation;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionalItemData {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalItemData.class);
    private FunctionalItem item;
    private FunctionalItemDataType itemType;
    private String thingId;
    private String featureId;
    private String itemUID;
    private Map<String, ?> itemAttributes;
    private List<Class<?>> itemInterfaces;
    private boolean isBundleOrConfigClass;
    private String deviceUID;

    public FunctionalItemData(FunctionalItem item, ThingAdminImpl thingAdmin) {
        this(item, thingAdmin, thingAdmin.fiAdmin().helper());
    }

    public FunctionalItemData(FunctionalItem item, ThingAdminImpl thingAdmin, FunctionalItemHelper fiHelper) {
        initItem(item, fiHelper);
        // An item without interfaces stays INVALID with null thing and feature ids.
        if (itemType == FunctionalItemDataType.INVALID) {
            return;
        }

        initItemType(thingAdmin);
    }

    /**
     * Used for mapping of device items
     */
    public FunctionalItemData(FunctionalItem item, FunctionalItemHelper fiHelper, String thingId, String deviceUID) {
        initItem(item, fiHelper);
        if (itemType == FunctionalItemDataType.INVALID) {
            return;
        }

        // Skips initItemType, so the item's own attributes cannot give it another type; the thing
        // id and device UID come from the device being processed.
        itemType = FunctionalItemDataType.DEVICE_ITEM;
        this.thingId = thingId;
        this.deviceUID = deviceUID;
        // Uses the same feature id rule as a device item classified from its device.uid attribute.
        featureId = ThingAdminImpl.encode(FeatureIdUtil.toFeatureId(deviceUID, itemUID));
    }

    private void initItem(FunctionalItem item, FunctionalItemHelper fiHelper) {

        // data from the functional item
        this.item = item;
        itemUID = item.getUID();
        itemAttributes = item.getAttributes();
        itemInterfaces = fiHelper.getItemInterfaces(item.getClass());
        if (itemInterfaces == null || itemInterfaces.isEmpty()) {
            itemType = FunctionalItemDataType.INVALID;
            LOGGER.debug("The functional item {} doesn't have item interfaces", itemUID);
            return;
        }
        // Decides how many definition types the add process builds and whether it creates the
        // configuration and attributes sections.
        isBundleOrConfigClass = Utils.isBundleOrConfigClass(itemInterfaces.get(0));
    }

    private void initItemType(ThingAdminImpl thingAdmin) {
        String representationThingId = (String) itemAttributes.get("representation.thingId");
        if (representationThingId != null) {
            itemType = FunctionalItemDataType.REPRESENTATION_THING_ID;
            // The attribute names the thing, and the item's own UID names the feature.
            thingId = thingAdmin.toThingId(representationThingId);
            featureId = ThingAdminImpl.encode(itemUID);
            return;
        }
        if (FIConstants.FACTORY_TYPES_AS_THING) {
            String factoryUID = (String) itemAttributes.get("factory.uid");
            if (factoryUID != null) {
                itemType = FunctionalItemDataType.FUNCTIONAL_ITEM_OF_FACTORY;
                thingId = thingAdmin.toThingId(factoryUID);
                featureId = ThingAdminImpl.encode(itemUID);
                return;
            }
        }
        Class<?> itemInterface = itemInterfaces.get(0);
        Representation representation = itemInterface.getAnnotation(Representation.class);
        if (representation != null) {
            // With asThing the item becomes its own thing, whose main feature id comes from the
            // interface. Otherwise it becomes a feature of the thing named in the annotation.
            if (representation.asThing()) {
                itemType = FunctionalItemDataType.ANNOTATION_REPRESENTATION_THING;
                thingId = thingAdmin.toThingId(itemUID);
                featureId = ThingAdminImpl.encode(Utils.getMainFeatureId(itemInterface));
            }
            else {
                itemType = FunctionalItemDataType.ANNOTATION_REPRESENTATION_FEATURE;
                thingId = thingAdmin.toThingId(representation.thingId());
                featureId = ThingAdminImpl.encode(itemUID);
            }
            return;
        }

        if (itemInterface == Device.class) {
            itemType = FunctionalItemDataType.DEVICE;
            thingId = thingAdmin.toThingId(itemUID);
            // a device's items name it by its UID; createDevice maps them with it
            deviceUID = itemUID;
            // Fixed id of a device's own feature, so every device thing has its main feature under
            // the same key.
            featureId = "DeviceInfo";
            return;
        }

        if (FIConstants.FACTORY_TYPES_AS_THING && itemInterfaces.contains(FunctionalItemFactory.class)) {
            itemType = FunctionalItemDataType.FUNCTIONAL_ITEM_FACTORY;
            thingId = thingAdmin.toThingId(itemUID);
            featureId = ThingAdminImpl.encode(Utils.getMainFeatureId(itemInterface));
            return;
        }

        // Device item is item which has device.uid
        deviceUID = (String) itemAttributes.get("device.uid");
        if (deviceUID != null) {
            // device item
            String mainFeatureId = "DeviceInfo";
            // A device item whose UID equals the device feature id is marked INVALID, and process
            // does nothing for it.
            if (itemUID.equals(mainFeatureId)) {
                itemType = FunctionalItemDataType.INVALID;
                LOGGER.warn("Functional item UID can't be {}", mainFeatureId);
                return;
            }
            itemType = FunctionalItemDataType.DEVICE_ITEM;
            thingId = thingAdmin.toThingId(deviceUID);
            featureId = ThingAdminImpl.encode(FeatureIdUtil.toFeatureId(deviceUID, itemUID));
            return;
        }

        itemType = FunctionalItemDataType.FUNCTIONAL_ITEM;
        // The add process later sets this to the runtime thing's id.
        thingId = null;
        featureId = ThingAdminImpl.encode(itemUID);
    }

    public FunctionalItem getItem() {
        return item;
    }

    public FunctionalItemDataType getItemType() {
        return itemType;
    }

    public String getThingId() {
        return thingId;
    }

    public void setThingId(String thingId) {
        this.thingId = thingId;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getItemUID() {
        return itemUID;
    }

    public Map<String, ?> getItemAttributes() {
        return itemAttributes;
    }

    public List<Class<?>> getItemInterfaces() {
        return itemInterfaces;
    }

    public boolean isBundleOrConfigClass() {
        return isBundleOrConfigClass;
    }

    public String getDeviceUID() {
        return deviceUID;
    }
}
