package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.impl.services.things.rest.access.ThingAccess;
import com.zalnoren.mbs.services.things.agent.EventListener;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.Type;
import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams server-sent events about thing changes to one client sink. ThingsServiceImpl builds a
 * subscriber from a request's ids, field selection and filter, and subscribe then registers it as
 * an event listener on ThingAccess. Each callback first checks that the sink is still open,
 * unregistering itself when it is closed, and that the thing id is wanted. It then tests the thing
 * against the filter and sends its JSON, restricted to a field selection chosen per event kind. A
 * failed or rejected send also removes the listener.
 */
public class SseSubscriber implements EventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(SseSubscriber.class);

	/**
	 * Field selection used for removal events, so the client receives only the id.
	 */
	private static final String SELECTED_FIELDS_THING_ID = "thingId";
	/**
	 * Path of one feature property, for example "features/f1/properties/temp" for feature f1 and
	 * property temp.
	 */
	private static final String FEATURES_PROPERTY_CHANGED_FORMATTER = "features/%s/properties/%s";
	private static final String FEATURE_ADDED = "features/%s";

	private final Sse sse;
	private final SseEventSink eventSink;
	private final ThingAccess thingAccess;
	private final List<String> idTokens;
	private final String selectedFields;
	private final String filter;
	/**
	 * Set by subscribe and checked only by thingRegistered.
	 */
	private boolean isEventListenerAdded;

	
	public SseSubscriber(Sse sse, SseEventSink eventSink,
			ThingAccess thingAccess, List<String> idTokens,
			String selectedFields, String filter) {

		this.sse = sse;
		this.eventSink = eventSink;
		this.thingAccess = thingAccess;
		this.selectedFields = selectedFields;
		this.filter = filter;
		this.idTokens = idTokens;
	}

	public void subscribe() {
		// The flag is set only after registration, so a registration event delivered during
		// addEventListener is ignored by thingRegistered.
		thingAccess.addEventListener(this);
		isEventListenerAdded = true;
	}

	@Override
	public void thingRegistered(Thing thing, long registrationTime) {
		if (!isEventListenerAdded) {
			return;
		}
		if (checkOpened() && containsThingId(thing.id())) {
			// The agent thing is converted directly rather than fetched again, and the client's
			// full field selection applies.
			org.eclipse.ditto.things.model.Thing dittoThing = DittoUtils.toDittoThing(thing);
			sentEvent(createEventData(dittoThing, selectedFields));
		}
	}

	@Override
	public void thingUnregistered(String thingId, Type model, long unregistrationTime) {
		if (checkOpened() && containsThingId(thingId)) {
			org.eclipse.ditto.things.model.Thing dittoThing = getThing(thingId);
			// A removal sends only the thingId field of the thing returned by getThing.
			sentEvent(createEventData(dittoThing, SELECTED_FIELDS_THING_ID));
		}
	}

	@Override
	public void propertyChanged(String thingId, Type model, String featureId, Type[] definition, String propertyName,
			Object value, long timestamp) {
		if (checkOpened() && containsThingId(thingId)) {
			
			// The selection is derived for this property path. Null means the client selected
			// neither this path, nor a parent of it, nor thingId, so nothing is sent.
			String selectedFeatureFields = createFeatureSelectedFields(
					String.format(FEATURES_PROPERTY_CHANGED_FORMATTER, featureId, propertyName));
			
			if (selectedFeatureFields == null) {
				return;
			}
			org.eclipse.ditto.things.model.Thing dittoThing = getThing(thingId);
			sentEvent(createEventData(dittoThing, selectedFeatureFields));
		}
	}

	@Override
	public void thingAttributeChange(String thingId, Type model, String attributeName, Object value, long timestamp) {
		if (checkOpened() && containsThingId(thingId)) {
			org.eclipse.ditto.things.model.Thing dittoThing = getThing(thingId);
			sentEvent(createEventData(dittoThing, selectedFields));
		}
	}

	@Override
	public void featureAdded(String thingId, Type model, Feature feature, long addingTime) {
		if (checkOpened() && containsThingId(thingId)) {
			
			String selectedFeatureFields = createFeatureSelectedFields(
					String.format(FEATURE_ADDED, feature.id()));
			
			if (selectedFeatureFields == null) {
				return;
			}
			org.eclipse.ditto.things.model.Thing dittoThing = getThing(thingId);
			sentEvent(createEventData(dittoThing, selectedFeatureFields));
		}
	}

	@Override
	public void featureRemoved(String thingId, Type model, String feature, Type[] definition, long unregistrationTime) {
		if (checkOpened() && containsThingId(thingId)) {
			org.eclipse.ditto.things.model.Thing dittoThing = getThing(thingId);
			sentEvent(createEventData(dittoThing, SELECTED_FIELDS_THING_ID));
		}
	}

	/**
	 * Combines the client selection with the changed path. Example: with no selection, path
	 * features/f1 gives "thingId,features/f1", and with "thingId,features" it gives the same
	 * through the parent match. With "thingId,attributes" it gives only "thingId", and with
	 * "attributes" it gives null.
	 */
	private String createFeatureSelectedFields(String selectedFeatureFields) {
		
		if (selectedFields == null) {
			return String.format("%s,%s", SELECTED_FIELDS_THING_ID, selectedFeatureFields);
		}
		// A selection of a parent path such as "features" also matches
		// "features/f1/properties/p".
		if (selectedFields.contains(selectedFeatureFields) || isParentSelected(selectedFeatureFields)) {
			if (selectedFields.contains(SELECTED_FIELDS_THING_ID)) {
				return String.format("%s,%s", SELECTED_FIELDS_THING_ID, selectedFeatureFields);
			} 
			return selectedFeatureFields;
		} else if (selectedFields.contains(SELECTED_FIELDS_THING_ID)) {
			return String.format(SELECTED_FIELDS_THING_ID);
		}
		return null;
	}

	/**
	 * Matching requires the trailing slash, so a selected "feat" does not match "features/f1",
	 * while "features" does.
	 */
	private boolean isParentSelected(String path) {
		for (String field : selectedFields.split(",")) {
			String selected = field.trim();
			if (!selected.isEmpty() && path.startsWith(selected + "/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unregisters the listener as a side effect once the client has gone, so cleanup happens on
	 * the first event after the sink closes.
	 */
	private boolean checkOpened() {
		if (eventSink.isClosed()) {
			thingAccess.removeEventListener(this);
			return false;
		}
		return true;
	}
	
	private boolean containsThingId(String thingId) {
		// An empty id list subscribes to every thing.
		return idTokens.isEmpty() || idTokens.contains(thingId);
	}
	
	private void sentEvent(final String data) {
		// Null data means the thing failed the filter, so no event is built.
		if (data == null) {
			return;
		}
		OutboundSseEvent event = sse.newEventBuilder()
				.data(String.class, data).mediaType(MediaType.APPLICATION_JSON_TYPE).build();
		try {
			// The send is asynchronous, so on failure the completion callback closes the sink and
			// removes the listener.
			eventSink.send(event).whenComplete((result, err) -> {
				if (err != null) {
					eventSink.close();
					thingAccess.removeEventListener(this);
				}
			});
		} catch (IllegalStateException ex) {
			// An IllegalStateException thrown by send also ends the subscription and is logged.
			thingAccess.removeEventListener(this);
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	private String createEventData(org.eclipse.ditto.things.model.Thing thing, String selectedFields) {
		// The filter is tested against the thing at each event, so a thing can enter or leave the
		// stream as its data changes.
		if (Util.isMatching(thing, filter)) {
			return Util.getJsonString(thing, selectedFields);
		}
		return null;
	}
	
	private org.eclipse.ditto.things.model.Thing getThing(String thingId) {
		return thingAccess.getThing(thingId);
	}
}
