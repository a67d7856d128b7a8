/*
 * Keeps the thing model in thingAdmin.things in step when functional items go away, and owns the
 * single runtime thing that collects plain functional items as features. The constructor creates
 * that Gateway-typed thing, registers it and announces it. On removal, each item is sorted by
 * FunctionalItemData's type. A plain item loses its feature on the runtime thing, and a device,
 * factory or annotation-representation item takes its whole thing. Any other type loses its
 * feature on the thing that owns it. Each change is reported through thingAdmin's send methods,
 * and feature maps are locked around compound operations.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FI2Thing {
    private static final Logger LOGGER = LoggerFactory.getLogger(FI2Thing.class);

    private static final String GATEWAY_THING_MODEL_NAME = "Gateway";
    private static final String GATEWAY_THING_MODEL_VERSION = "1.0.0";

    private final ThingAdminImpl thingAdmin;
    /**
     * removeFeature never drops this thing, even once it has no features left.
     */
    private final Thing runtimeThing;

    FI2Thing(final ThingAdminImpl thingAdmin) {
        this.thingAdmin = thingAdmin;
        String runtimeThingId = thingAdmin.toThingId("edge:services:runtime");
        runtimeThing = createRuntimeThing(runtimeThingId);
        // Registered and announced during construction, so the runtime thing exists before any
        // item is handled.
        thingAdmin.things.put(runtimeThing.id(), runtimeThing);
        thingAdmin.sendThingAddedEvent(runtimeThing);
    }

    private static Thing createRuntimeThing(String id) {
        Type model = new Type(GATEWAY_THING_MODEL_NAME, GATEWAY_THING_MODEL_VERSION);
        // Both maps are synchronized because several paths change them; iteration and
        // check-then-act sequences still need an explicit lock on the map.
        Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
        Map<String, Feature> features = Collections.synchronizedMap(new HashMap<>());
        return new Thing(id, id, model, attributes, features);
    }

    void functionalItemRemoved(FunctionalItem item) {
        LOGGER.debug("Functional item with UID {} is removed", item.getUID());

        FunctionalItemData itemData = new FunctionalItemData(item, thingAdmin);

        Thing thing;
        String featureId;
        switch (itemData.getItemType()) {
            // Items that FunctionalItemData classifies as INVALID are ignored without logging.
            case INVALID:
                return;
            case FUNCTIONAL_ITEM:
                thing = runtimeThing;
                featureId = itemData.getFeatureId();
                removeFeature(featureId, thing);
                break;
            // These types own a whole thing; removeThing may still keep that thing if some of its
            // features must stay.
            case ANNOTATION_REPRESENTATION_THING:
            case DEVICE: // remove feature and thing when device is removed
            case FUNCTIONAL_ITEM_FACTORY:
                String thingId = itemData.getThingId();
                removeThing(thingId);
                break;
            // Any other type is a feature of a separate thing; if that thing is already gone, the
            // removal is logged at debug level and dropped.
            default:
                String thingID = itemData.getThingId();
                thing = thingAdmin.things.get(thingID);
                if (thing == null) {
                    LOGGER.debug("No thing with ID {} for functional item with UID {}",
                            thingID, itemData.getItemUID());
                    return;
                }
                featureId = itemData.getFeatureId();
                removeFeature(featureId, thing);
                break;
        }
    }

    boolean isFeatureOfRuntimeThing(String itemUID) {
        // Uses the item UID as the key, whereas removal looks features up by getFeatureId().
        return runtimeThing.features().containsKey(itemUID);
    }

    private void removeThing(String thingId) {
        Thing thing = thingAdmin.things.get(thingId);
        if (thing == null) {
            LOGGER.debug("No thing with ID {} to remove", thingId);
            return;
        }
        // For example, with feature A having no representation.thingId attribute and feature B
        // having one, A is removed and announced, B stays, and the thing stays registered.
        if (shouldRemoveAllThingRemainingFeatures(thing)) {
            thingAdmin.sendThingRemovedEvent(thingId, thing.model());
            thingAdmin.things.remove(thingId);

            LOGGER.debug("Thing with id {} removed", thingId);
        }
    }

    private void removeFeature(String featureID, Thing thing) {
        LOGGER.debug("Removing Feature : {}", featureID);

        Map<String, Feature> features = thing.features();
        Feature f;
        // Removing under the lock makes a repeated removal return null, so it sends no second
        // feature-removed event.
        synchronized (features) {
            f = features.remove(featureID);
        }
        if (f != null) {
            thingAdmin.sendFeatureRemovedEvent(thing.id(), thing.model(), featureID,
                    f.definition());
        }

        // A non-runtime thing left without features is unregistered and announced; this also
        // happens when the feature was already missing but the thing was empty.
        if (thing != runtimeThing && thing.features().isEmpty()) {
            thingAdmin.things.remove(thing.id());
            thingAdmin.sendThingRemovedEvent(thing.id(), thing.model());
        }
    }

    private boolean shouldRemoveAllThingRemainingFeatures(Thing thing) {
        LOGGER.debug("Removing all feature of thingId: {}", thing.id());

        Map<String, Feature> features = thing.features();

        boolean shouldRemoveAllFeatures = true;
        // Iterator removal inside the lock allows entries to be deleted during the walk; each
        // removed-feature event is sent while the map is still locked.
        synchronized (features) {
            Iterator<Map.Entry<String, Feature>> iterator = features.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Feature> entry = iterator.next();
                Feature currentFeature = entry.getValue();
                if (hasRepresentationThingIdAttribute(currentFeature)) {
                    shouldRemoveAllFeatures = false;
                } else {
                    thingAdmin.sendFeatureRemovedEvent(thing.id(),
                            thing.model(), entry.getKey(), currentFeature.definition());

                    iterator.remove();
                }
            }
        }

        return shouldRemoveAllFeatures;
    }

    private static boolean hasRepresentationThingIdAttribute(Feature feature) {
        Map<String, Object> attributes = (Map<String, Object>) feature.properties()
                .get(FIConstants.FEATURE_PROPERTY_ATTRIBUTES);

        // A feature without an attributes section, or without the key inside it, counts as
        // removable.
        return attributes != null && attributes.get(FIConstants.REPRESENTATION_THING_ID) != null;
    }

    Thing getRuntimeThing() {
        return runtimeThing;
    }

}
