/*
 * Turns one functional item into a thing, a feature of a thing, or nothing in the thing map of
 * ThingAdminImpl, and sends the matching added events. The constructor classifies the item through
 * FunctionalItemData. process then dispatches on that type to create a thing, a device thing with
 * its device items, or a feature on an existing, runtime or newly created empty thing. The fields
 * thing and feature hold the working state: the create methods set thing first, and createFeature
 * reads it. A device spawns child processes that share its thing, and each child adds one feature
 * for a registered device item.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.impl.services.things.agent.utils.ModelUtil;
import com.zalnoren.mbs.impl.services.things.agent.utils.Utils;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.Type;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionalItemAddProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalItemAddProcess.class);
    private ThingAdminImpl thingAdmin;
    private FI2Thing fi2Thing;
    private FunctionalItemHelper fiHelper;
    private FunctionalItemData itemData;
    private Thing thing;
    private Feature feature;

    /**
     * Only the item data is built here; thing and feature stay null until process runs.
     */
    public FunctionalItemAddProcess(ThingAdminImpl thingAdmin, FI2Thing fi2Thing, FunctionalItem item) {
        this.thingAdmin = thingAdmin;
        this.fi2Thing = fi2Thing;
        this.fiHelper = thingAdmin.fiAdmin().helper();
        this.itemData = new FunctionalItemData(item, thingAdmin, fiHelper);
    }

    /**
     * Used for creation of device item
     */
    private FunctionalItemAddProcess(FunctionalItemAddProcess deviceAddProcess, FunctionalItem deviceItem) {
        this.thingAdmin = deviceAddProcess.thingAdmin;
        this.fi2Thing = deviceAddProcess.fi2Thing;
        this.fiHelper = deviceAddProcess.fiHelper;
        FunctionalItemData deviceAddData = deviceAddProcess.itemData;
        // The child data is forced to DEVICE_ITEM with the parent's thing id and device UID, so
        // its feature id comes from the device UID and the child's own UID rather than from its
        // attributes.
        this.itemData = new FunctionalItemData(deviceItem, fiHelper, deviceAddData.getThingId(),
                deviceAddData.getDeviceUID());
        // Sharing the parent's thing lets createFeature add the child's feature to the device
        // thing without another map lookup.
        this.thing = deviceAddProcess.thing;
    }

    public void process() {
        switch (itemData.getItemType()) {
        case FUNCTIONAL_ITEM:
            // Plain items carry no thing id of their own, so they are attached to the runtime
            // thing. Its id is stored so that the feature filter sees the real thing id.
            thing = fi2Thing.getRuntimeThing();
            itemData.setThingId(thing.id());
            // Features on the runtime thing get no item.uid attribute and are not compared with
            // main-feature attributes.
            createFeature(true, false);
            break;
        case DEVICE_ITEM:
            createDeviceItem();
            break;
        case DEVICE:
            createDevice();
            break;
        case ANNOTATION_REPRESENTATION_THING:
        case FUNCTIONAL_ITEM_FACTORY:
            // Representation and factory things are created like a device thing, but no device
            // items are gathered for them.
            createThing();
            break;
        case REPRESENTATION_THING_ID:
        case FUNCTIONAL_ITEM_OF_FACTORY:
        case ANNOTATION_REPRESENTATION_FEATURE:
            // These items name a thing that may not exist yet; mapToFeature creates an empty one
            // for them when needed.
            mapToFeature();
            break;
        case INVALID:
            // nothing to do
            break;
        }
    }

    private void createDevice() {
        if (createThing()) {
            // the device thing is excluded
            return;
        }
        String itemUID = itemData.getItemUID();
        // Finds the device items already registered with a device.uid equal to this device's UID.
        // An empty set adds nothing, and items registered later go through createDeviceItem
        // instead.
        Set<FunctionalItem> items = thingAdmin.fiAdmin().getRegisteredDeviceItems(itemUID);
        for (FunctionalItem deviceItem : items) {
            // Each child shares this process's thing, so the device thing has to be in place
            // before this loop.
            FunctionalItemAddProcess deviceItemAddProcess = new FunctionalItemAddProcess(this, deviceItem);
            deviceItemAddProcess.createFeature(true, true);
        }
    }

    private void createDeviceItem() {
        // The device thing is keyed by the device UID, so a null here means the device has not
        // been processed yet.
        thing = thingAdmin.things.get(itemData.getThingId());
        if (thing == null) {
            /*
             * the device item for this feature is registered before the device item of the device
             */
            LOGGER.debug("Device Item with UID {} is skipped. It shall be handled later", itemData.getItemUID());
            // createDevice collects this item through getRegisteredDeviceItems once the device
            // arrives.
            return;
        }
        createFeature(true, true);
    }

    private void mapToFeature() {
        thing = thingAdmin.things.get(itemData.getThingId());
        if (thing == null) {
            // creates an empty thing for the item to be mapped to as a feature
            createEmptyThing();
            // createEmptyThing leaves thing null only when the filter excludes the thing id.
            if (thing == null) {
                LOGGER.debug("Functional item with UID {} and representation thing {} cannot be mapped to feature as thing is excluded",
                        itemData.getItemUID(), itemData.getThingId());
                return;
            }
        }
        createFeature(true, true);
    }

    private void createEmptyThing() {
        String thingId = itemData.getThingId();
        // No model is known yet, so the filter is asked with a null model.
        if (thingAdmin.matchThingExcludingFilter(thingId, null)) {
            // the thing is excluded
            return;
        }
        // The empty thing has no model. When the item that defines the thing arrives later,
        // createThing finds it without a model and rebuilds it, keeping these features.
        thing = new ThingExt(thingId);
        this.thingAdmin.things.put(thingId, thing);
        this.thingAdmin.sendThingAddedEvent(thing);

        LOGGER.debug("Empty thing with id {} created", thingId);
    }

    /**
     * 
     * @return true if the thing is excluded, otherwise false
     */
    private boolean createThing() {
        // Handles three cases. If the thing exists with a model, only the main feature is added.
        // If it exists without one, it is an empty thing from mapToFeature and is rebuilt with a
        // model. Otherwise a new thing is built. When no model exists, the first type of the
        // item's own definition becomes the thing model.
        String thingId = itemData.getThingId();
        thing = thingAdmin.things.get(thingId);
        boolean isExist = thing != null;
        Type thingModel = isExist ? thing.model() : null;
        boolean hasModel = thingModel != null;
        thingModel = hasModel ? thingModel : createFeatureDefinition()[0];
        // The filter is checked before anything is stored, so an excluded thing leaves the map
        // untouched.
        if (thingAdmin.matchThingExcludingFilter(thingId, thingModel)) {
            // the thing is excluded
            return true;
        }
        if (hasModel) {
            createMainFeature(true);
            return false;
        }
        Map<String, Feature> thingFeatures;
        Map<String, Object> thingAttributes;
        if (isExist) {
            // copies the features and attributes of the existing empty thing
            thingFeatures = Collections.synchronizedMap(new HashMap<String, Feature>(
                    (int) (thing.features().size() / 0.75) + 2));
            thingFeatures.putAll(thing.features());
            thingAttributes = Collections.synchronizedMap(new HashMap<String, Object>(
                    (int) (thing.attributes().size() / 0.75) + 1));
            thingAttributes.putAll(thing.attributes());
        } else {
            thingFeatures = Collections.synchronizedMap(new HashMap<String, Feature>());
            thingAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
        }

        // Builds the main feature without adding it; it goes straight into the new features map
        // instead of through createFeature's filter and event.
        createMainFeature(false);
        thingFeatures.put(itemData.getFeatureId(), feature);
        // The rebuilt thing replaces the empty instance in the map under the same id.
        thing = new ThingExt(thingId, thingId, thingModel, thingAttributes, thingFeatures);
        ((ThingExt) thing).setMainFeature(feature);

        this.thingAdmin.things.put(thingId, thing);
        // An existing empty thing was already announced by createEmptyThing, so only the new main
        // feature is reported. A new thing is announced once with all its features.
        if (isExist) {
            this.thingAdmin.sendFeatureAddedEvent(thing, feature);
        } else {
            this.thingAdmin.sendThingAddedEvent(thing);
            LOGGER.debug("Thing with id {} created", thingId);
        }
        return false;
    }

    /**
     * With hasToAdd false the feature is only built, and the caller stores it and marks it as
     * main.
     */
    private void createMainFeature(boolean hasToAdd) {
        createFeature(hasToAdd, false);
        if (hasToAdd) {
            ((ThingExt) thing).setMainFeature(feature);
        }
    }

    /**
     * Always sets the feature field, even when the filter then excludes it. Only with hasToAdd is
     * the feature filtered, put into the thing and announced. hasToCheckMainFeatureAttributes adds
     * item.uid and drops attributes that repeat the main feature's.
     */
    private void createFeature(boolean hasToAdd, boolean hasToCheckMainFeatureAttributes) {
        String featureId = itemData.getFeatureId();

        LOGGER.debug("Creating feature with id {} for functional item with UID {} ...", featureId,
                itemData.getItemUID());
        Type[] definition = createFeatureDefinition();
        Map<String, Object> featureProperties = createFeatureProperties(hasToCheckMainFeatureAttributes);

        feature = new Feature(featureId, definition, featureProperties);
        LOGGER.debug("Feature with id {} created", featureId);

        if (hasToAdd) {
            // thing.model() is read here, so thing must be set before any call with hasToAdd true.
            if (thingAdmin.matchFeatureExcludingFilter(itemData.getThingId(), thing.model(), featureId, definition,
                    featureProperties)) {
                LOGGER.debug("Feature {} for functional item with UID {} is excluded",
                        featureId, itemData.getItemUID());
                return;
            }
            thing.features().put(featureId, feature);
            this.thingAdmin.sendFeatureAddedEvent(thing, feature);
        }
    }

    /**
     * This method creates feature definition array from the item interfaces.
     * The first definition is the main feature definition.
     *
     * @return Types array of feature definition
     */
    private Type[] createFeatureDefinition() {
        // Builds one type per item interface, in interface order. An interface that throws is
        // logged and skipped, so the array can be shorter than the interface list, or empty.
        List<Class<?>> itemInterfaces = itemData.getItemInterfaces();
        List<Type> typesList = new ArrayList<Type>(itemInterfaces.size());
        for (Class<?> itemInterface : itemInterfaces) {
            try {
                Definition definition = itemInterface.getAnnotation(Definition.class);
                if (definition != null) {
                    // An annotated interface supplies its namespace, name and version directly,
                    // joined as namespace:name.
                    typesList.add(new Type(definition.namespace() + ":" + definition.name(),
                            definition.version()));
                }
                else {
                    String itemInterfaceName = itemInterface.getName();
                    String namespace = ModelUtil.getNamespace(itemInterfaceName);
                    String name = ModelUtil.getName(itemInterfaceName);
                    String version = ModelUtil.getVersion(fiHelper.getItemMetadata(itemInterface)
                            .getVersion());

                    typesList.add(new Type(namespace + ":" + name, version));
                }
                // add the first definition only - it's Bundle or Configuration
                // interface
                if (itemData.isBundleOrConfigClass()) {
                    // The break follows the add, so bundle or configuration items get at most one
                    // type; if the first interface fails, the next one is tried.
                    break;
                }
            }
            catch (Exception ex) {
                LOGGER.warn("Failed to create vorto definition. Reason: ", ex);
            }
        }
        return typesList.toArray(new Type[typesList.size()]);
    }

    /**
     * Groups property values into sections keyed by section name, each a synchronized map. Items
     * that are not bundle or configuration items also get a configuration section with name and
     * tags, and an attributes section.
     */
    private Map<String, Object> createFeatureProperties(boolean hasToCheckMainFeatureAttributes) {
        LOGGER.debug("Creating feature properties for functional item with UID {} ...", itemData.getItemUID());
        FunctionalItem item = itemData.getItem();
        // Section names are looked up against the first interface only.
        Class<?> itemInterface = itemData.getItemInterfaces().get(0);
        Map<String, PropertyMetadata> itemProperties = item.getItemMetadata()
                .getProperties();
        Map<String, Object> featureProperties = Collections.synchronizedMap(new HashMap<String, Object>());
        Map<String, Object> configurationProperties = null;
        if (!itemData.isBundleOrConfigClass()) {
            configurationProperties = Collections.synchronizedMap(new HashMap<String, Object>());
            configurationProperties.put("name", Utils.toThingValue(item.getName()));
            configurationProperties.put("tags", Utils.toThingValue(item.getTags()));

            featureProperties.put("configuration", configurationProperties);
            featureProperties.put("attributes",
                    createFeaturePropertyAttributes(hasToCheckMainFeatureAttributes));
        }

        for (Map.Entry<String, PropertyMetadata> entry : itemProperties.entrySet()) {

            String propertyName = entry.getKey();
            PropertyMetadata propertyMetadata = entry.getValue();
            Object value = Utils.getPropertyValue(item, propertyName, propertyMetadata, fiHelper);
            // NOT_AVAILABLE is compared by identity, so only that exact marker object skips a
            // property.
            if (value == Utils.NOT_AVAILABLE) {
                LOGGER.debug("Value for property {} is not available for functional item with UID {}", propertyName, itemData.getItemUID());
                continue;
            }
            String sectionName = Utils.getPropertySectionName(propertyMetadata, itemInterface,
                    propertyName);

            if ("events".equals(sectionName)) {
                // event values are not stored as feature properties
                continue;
            }
            // A property whose section is configuration or attributes lands in the map created
            // above; any other section gets a new map on first use.
            Map<String, Object> sectionProperties = (Map<String, Object>) featureProperties.computeIfAbsent(sectionName,
                        k -> Collections.synchronizedMap(new HashMap<String, Object>()));
            sectionProperties.put(Utils.toThingKey(propertyName), value);
        }
        return featureProperties;
    }

    /**
     * Converts each item attribute key and value to thing form. Example: main feature attributes
     * {a=1} and item attributes {a=1, b=2} give item.uid plus b=2. With a=3 on the item, a=3 is
     * kept, because only equal values are dropped.
     */
    private Map<String, Object> createFeaturePropertyAttributes(boolean hasToCheckMainFeatureAttributes) {
        Map<String, ?> itemAttributes = itemData.getItemAttributes();
        Map<String, Object> propertyAttributes = Collections.synchronizedMap(
                new HashMap<String, Object>(itemAttributes.size()));
        LOGGER.debug("Creating feature property attributes for functional item with UID {} ...", itemData.getItemUID());
        Map<String, Object> mainAttributes = null;
        // item.uid is set only for features under a main feature. If the main feature has no
        // attributes, all of the item's own attributes are copied.
        if (hasToCheckMainFeatureAttributes) {
            propertyAttributes.put("item.uid", Utils.toThingValue(itemData.getItemUID()));
            // The cast relies on thing being a ThingExt. A thing without a main feature leaves
            // mainAttributes null, and every attribute is copied.
            Feature mainFeature = ((ThingExt) thing).getMainFeature();
            mainAttributes = mainFeature == null
                ? null
                : (Map<String, Object>) mainFeature.properties().get("attributes");
        }
        for (Map.Entry<String, ?> entry : itemAttributes.entrySet()) {
            String key = Utils.toThingKey(entry.getKey());
            Object value = Utils.toThingValue(entry.getValue());
            if (mainAttributes != null) {
                if (mainAttributes.containsKey(key)) {
                    Object mainValue = mainAttributes.get(key);
                    if (Objects.equals(value, mainValue)) {
                        // attributes equal to the main feature's attributes are skipped
                        continue;
                    }
                }
            }
            propertyAttributes.put(key, value);
        }
        return propertyAttributes;
    }
}
