/*
 * Turns functional-item activity into thing updates, working through the admin and one shared
 * FI2Thing converter. The open method registers it as an event handler for the property-changed
 * topic, and close unregisters it. Each event is resolved to a live item and classified by
 * FunctionalItemData, then passed on only if its thing or feature exists. Tag and name changes go
 * to tagsOrNameChanged. Any other property is converted, written into its feature's section and
 * announced with a section/key path. Item additions and removals come in as direct calls and go to
 * FunctionalItemAddProcess and the converter.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.impl.services.things.agent.utils.Utils;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FIEventListener implements EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(FIEventListener.class);

    /**
     * Null before open and after close, so repeated close calls do nothing.
     */
    private ServiceRegistration<EventHandler> eventHandlerRegistration;

    private final FI2Thing converter;

    private final ThingAdminImpl thingAdmin;

    FIEventListener(final ThingAdminImpl thingAdmin) {
        this.thingAdmin = thingAdmin;
        // Building the converter creates and announces the runtime thing, so constructing a
        // listener has that side effect.
        converter = new FI2Thing(thingAdmin);
    }

    void open(final BundleContext bc) {
        Map<String, Object> props = new HashMap<>();
        // Only the property-changed topic is subscribed; handleEventSecure checks the topic again
        // anyway.
        props.put("event.topics", new String[]{
                "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"
        });

        eventHandlerRegistration = bc.registerService(EventHandler.class, this,
                new Hashtable<>(props));
    }

    void close() {
        if (eventHandlerRegistration != null) {
            LOGGER.info("Unregistering FIEventListener ...");
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;

            LOGGER.info("FIEventListener is unregistered");
        }
    }

    @Override
    public void handleEvent(final Event event) {
        // The security manager is checked on every event rather than cached as it is in the
        // activator.
        if (System.getSecurityManager() != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                handleEventSecure(event);

                return null;
            });
        } else {
            handleEventSecure(event);
        }
    }

    private void handleEventSecure(final Event event) {
        String eventTopic = event.getTopic();
        String itemUID = (String) event.getProperty("uid");

        if (eventTopic.equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED")) {
            LOGGER.debug("Functional item property changed: {} ...", itemUID);

            // The item is fetched again from the admin; if it has gone since the event was posted,
            // a warning is logged and the event is dropped.
            FunctionalItem item = thingAdmin.fiAdmin().findFunctionalItem(itemUID);
            if (item == null) {
                LOGGER.warn("Functional item with UID {} not found! Event topic: {}",
                        itemUID, event.getTopic());
                return;
            }

            FunctionalItemData itemData = new FunctionalItemData(item, thingAdmin);
            String thingId = itemData.getThingId();

            boolean isFound;
            // Checks that the target exists before doing any work: the runtime thing's features
            // for plain items, the things map for thing-owning types, and nothing for other types,
            // which featurePropertyChanged checks later.
            switch (itemData.getItemType()) {
                case INVALID:
                    return;
                case FUNCTIONAL_ITEM:
                    isFound = converter.isFeatureOfRuntimeThing(itemUID);
                    break;
                case ANNOTATION_REPRESENTATION_THING:
                case DEVICE:
                case FUNCTIONAL_ITEM_FACTORY:
                    isFound = thingAdmin.things.containsKey(thingId);
                    break;
                default:
                    isFound = true;
                    break;
            }

            // Failures while applying the change are logged here and do not propagate back to the
            // event dispatcher.
            if (isFound) {
                try {
                    handlePropertyChanged(itemData, item, event);
                } catch (Exception e) {
                    LOGGER.error("Fail to handle property changed event for functional item " +
                            "with UID {}", itemUID, e);
                }
            } else {
                LOGGER.warn("No matching thing/feature for functional item with UID {}",
                        itemUID);
            }
        }
    }

    /**
     * Only IllegalArgumentException is treated as an invalid UID and logged; other exceptions
     * reach the caller.
     */
    void handleFunctionalItemAdded(final FunctionalItem item) {
        try {
            new FunctionalItemAddProcess(thingAdmin, converter, item).process();
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid functional item UID {}", item.getUID(), e);
        }
    }

    void handleFunctionalItemRemoved(final FunctionalItem functionalItem) {
        try {
            converter.functionalItemRemoved(functionalItem);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid functional item UID {}", functionalItem.getUID(), e);
        }
    }

    private void handlePropertyChanged(final FunctionalItemData itemData,
                                       final FunctionalItem item, final Event event) throws InvocationTargetException {
        // The new value comes from the event, and the metadata lookup can return null for a
        // property the item does not describe.
        String propertyName = (String) event.getProperty("property.name");
        Object propertyValue = event.getProperty("property.value.new");

        ItemMetadata metadata = item.getItemMetadata();
        Map<String, PropertyMetadata> properties = metadata.getProperties();
        PropertyMetadata propertyMetadata = properties.get(propertyName);

        // For tags and name, the current value is read from the item rather than taken from the
        // event, and no timestamp is used.
        if (propertyName.equals(FIConstants.CONFIGURATION_TAGS)) { // tags update
            thingAdmin.tagsOrNameChanged(itemData, propertyName,
                    Utils.toThingValue(item.getTags()));
            return;
        }

        if (propertyName.equals(FIConstants.CONFIGURATION_NAME)) { // name update
            thingAdmin.tagsOrNameChanged(itemData, propertyName,
                    Utils.toThingValue(item.getName()));
            return;
        }

        // Events without a timestamp are stamped with the current time.
        Long timestamp = (Long) event.getProperty("timestamp");
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }

        // property change
        featurePropertyChanged(itemData, propertyName, propertyValue, timestamp,
                propertyMetadata);
    }

    private void featurePropertyChanged(final FunctionalItemData itemData,
                                        String propertyName, Object newValue, long timestamp,
                                        PropertyMetadata propertyMetadata) throws InvocationTargetException {
        String thingID = itemData.getThingId();
        Thing thing;
        Feature feature;
        // Finds the feature to update in three ways. Plain items use the runtime thing by feature
        // id, thing-owning types rely on their thing being a ThingExt with a main feature, and
        // other types look the feature up by id on their thing.
        switch (itemData.getItemType()) {
            case FUNCTIONAL_ITEM:
                thing = converter.getRuntimeThing();
                Map<String, Feature> features = thing.features();
                synchronized (features) {
                    feature = features.get(itemData.getFeatureId());
                }
                break;
            case ANNOTATION_REPRESENTATION_THING:
            case DEVICE:
            case FUNCTIONAL_ITEM_FACTORY:
                // thing-feature 1:1
                thing = thingAdmin.things.get(thingID);
                if (thing == null) {
                    LOGGER.debug("No thing with ID {} for functional item with UID {}",
                            thingID, itemData.getItemUID());
                    return;
                }
                feature = ((ThingExt) thing).getMainFeature();
                break;
            default:
                thing = thingAdmin.things.get(thingID);
                if (thing == null) {
                    LOGGER.debug("No thing with ID {} for functional item with UID {}",
                            thingID, itemData.getItemUID());
                    return;
                }
                features = thing.features();
                synchronized (features) {
                    feature = features.get(itemData.getFeatureId());
                }
                break;
        }

        // A missing feature ends the update quietly at debug level, so no event is sent.
        if (feature == null) {
            LOGGER.debug("No feature for functional item with UID : {}, " +
                            "cannot deliver property changed event {}={}",
                    itemData.getItemUID(), propertyName, newValue);
            return;
        }

        // Both the key and the value are converted to thing form; the value uses the property
        // metadata and the admin's helper.
        String propKey = Utils.toThingKey(propertyName);
        Object propValue = Utils.toThingValue(newValue, propertyMetadata,
                thingAdmin.fiAdmin().helper());

        LOGGER.debug("Property changed : thingId={}, featureId={}, property={}, value={}",
                thingID, feature.id(), propKey, propValue);

        changeProperty(thing, feature, propKey, propValue, timestamp, propertyMetadata, itemData);
    }

    private void changeProperty(final Thing thing, final Feature feature, final String propertyName,
                                final Object newPropertyValue, final long timestamp,
                                final PropertyMetadata propertyMetadata, final FunctionalItemData itemData) {

        // Writes the value into the feature's properties using the first item interface, and
        // returns the section that received it.
        String sectionName = Utils.updatePropertyInFeature(propertyName, newPropertyValue,
                propertyMetadata, feature.properties(), (Class<?>) itemData.getItemInterfaces().get(0));

        // The event path joins the section and the key, so a section of status and a key x gives
        // status/x; the value sent is the converted one.
        thingAdmin.sendPropertyChangedEvent(thing.id(), thing.model(),
                feature.id(), feature.definition(),
                sectionName + '/' + propertyName, newPropertyValue, timestamp);
    }

}
