/*
 * Serves read-only REST access to single things and their policy id, attributes, attribute values
 * and definition, plus a server-sent-event subscription. Each single-thing method resolves the
 * thing through Util.getThing with the referenced ThingAccess and checks that the requested part
 * exists. It then returns that part through Util.getConditionalResponse with the injected request
 * and headers. A missing part becomes a ThingsWebException carrying the matching not-found error.
 * getThings and subscribeForEvents share getIdsList to split and validate a comma-separated id
 * list, and both strip whitespace from the field selection.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.impl.services.things.rest.access.ThingAccess;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsExceptionFactory;
import com.zalnoren.mbs.services.things.rest.ThingsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

import org.eclipse.ditto.base.model.json.Jsonifiable;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonPointer;
import org.eclipse.ditto.policies.model.PolicyId;
import org.eclipse.ditto.things.model.Attributes;
import org.eclipse.ditto.things.model.Thing;
import org.eclipse.ditto.things.model.ThingDefinition;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Things service implementation
 * 
 */
@Component(property = {
		"WebAppConfig.Category:String=REST",
		"WebAppConfig.FrontAlias:String=/things",
		"WebAppConfig.Name:String=Things REST things"

},  configurationPolicy=ConfigurationPolicy.IGNORE)
public class ThingsServiceImpl implements ThingsService {
	
	// Request and headers are injected by JAX-RS and passed to Util.getConditionalResponse.
	@Context
	private Request request;
	
	@Context
	private HttpHeaders headers;
	
	@Reference
	private ThingAccess thingAccess;
	
	// Injected SSE factory, handed to each subscriber so it can build outbound events.
	@Context
	private Sse sse;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ThingsServiceImpl.class);
	

	@Override
	public Response getThings(final String ids, String fields) {
		List<String> idTokens = getIdsList(ids);

		// Unlike subscribeForEvents, listing things needs at least one non-empty id.
		if(idTokens.isEmpty()) {
			throw new ThingsWebException(ThingsExceptionFactory.newThingIdsMissing());
		}
		
		List<String> things = new ArrayList<>();

		String selectedFields = fields == null ? null : fields.replaceAll("\\s+", "");
		for(String id : idTokens) {
			try {
				// Ids whose lookup throws a WebApplicationException are logged and skipped, so the
				// response lists only the things found, possibly none.
				Thing currentThing = Util.getThing(id, thingAccess, false);
				things.add(Util.getJsonString(currentThing, selectedFields));
			} catch(WebApplicationException e) {
				LOGGER.warn(e.getMessage());
			}

		}
		// List.toString wraps the JSON strings in brackets separated by ", ", for example [{...},
		// {...}], or [] when nothing was found.
		return Response.ok(things.toString()).build();
	}

	public void subscribeForEvents(final String ids, String fields, final String namespaces, final String filter, 
			SseEventSink eventSink) {
		
		// On a namespace mismatch the method returns without subscribing and leaves the sink as it
		// is.
		if (!Util.matchAnyNamespace(namespaces, this.thingAccess.getNamespace())) {
			return;
		}
		
		// Missing or empty ids are allowed here and mean every thing.
		List<String> idTokens = getIdsList(ids);
		
		String selectedFields = fields == null ? null : fields.replaceAll("\\s+", "");
		
		SseSubscriber sseSubscriber = new SseSubscriber(sse, eventSink, thingAccess, idTokens, selectedFields, filter);
		
		// No reference is kept here; the listener registration on ThingAccess is what keeps the
		// subscriber receiving events.
		sseSubscriber.subscribe();
	}
	
	@Override
	public Response getThing(final String thingId, final String fields) {
		Thing thing = Util.getThing(thingId, this.thingAccess);
		return Util.getConditionalResponse(thing, fields, request, headers);
	}

	@Override
	public Response getThingPolicyId(final String thingId) {
		Thing thing = Util.getThing(thingId, this.thingAccess);
		Optional<PolicyId> policyId = thing.getPolicyEntityId();
		if (!policyId.isPresent()) {
			LOGGER.error("The specified thing does not contain policyId.");
			throw new ThingsWebException(ThingsExceptionFactory.newThingPolicyIdNotFound(thingId));
		}
		// Quotes make the policy id a JSON string literal, so ns:p is returned as "ns:p".
		return Util.getConditionalResponse("\"" + policyId.get() + "\"", request, headers);
	}

	@Override
	public Response getThingAttributes(final String thingId, final String fields) {
		Thing thing = Util.getThing(thingId, this.thingAccess);
		Optional<Attributes> attributes = thing.getAttributes();
		if (!attributes.isPresent()) {
			LOGGER.error("The specified thing does not contain attributes.");
			throw new ThingsWebException(ThingsExceptionFactory.newThingAttributesNotFound(thingId));
		}
		// The cast lets the field selection be applied to the attributes object.
		return Util.getConditionalResponse((Jsonifiable.WithFieldSelector) attributes.get(), fields, request, headers);
	}

	@Override
	public Response getThingAttribute(final String thingId, final String attributePath) {
		Thing thing = Util.getThing(thingId, this.thingAccess);
		// The path is checked after the thing lookup, so an unknown thing is reported before an
		// empty path.
		validateAttributePath(thingId, attributePath);
		Optional<Attributes> attributes = thing.getAttributes();
		if (!attributes.isPresent()) {
			LOGGER.error("The specified thing does not contain attributes.");
			throw new ThingsWebException(ThingsExceptionFactory.newThingAttributesNotFound(thingId));
		}
		JsonObject attribute = attributes.get().get(JsonPointer.of(attributePath));
		// The pointer lookup returns an object that nests the value under its path, so an empty
		// object means nothing exists at that path.
		if (attribute == null || attribute.isEmpty()) {
			throw new ThingsWebException(ThingsExceptionFactory.newThingAttributeNotFound(thingId, attributePath));
		}
		return Util.getConditionalResponse(attribute, request, headers);
	}

	@Override
	public Response getThingDefinition(final String thingId) {
		Thing thing = Util.getThing(thingId, this.thingAccess);
		Optional<ThingDefinition> definition = thing.getDefinition();
		if (!definition.isPresent()) {
			LOGGER.error("The specified thing does not contain definition.");
			throw new ThingsWebException(ThingsExceptionFactory.newThingDefinitionNotFound(thingId));
		}
		return Util.getConditionalResponse("\"" + definition.get() + "\"", request, headers);
	}

	private void validateAttributePath(final String thingId, final String attributePath) {		
		if (attributePath == null || attributePath.isEmpty()) {
			throw new ThingsWebException(ThingsExceptionFactory.newThingAttributeNotFound(thingId, attributePath));
		}
	}
	// Example: "ns:a,,ns:b" yields [ns:a, ns:b]. Empty tokens are removed before each remaining id
	// is validated, and tokens are not trimmed.
	private static List<String> getIdsList(final String ids) {
		if(ids == null) {
			return Collections.emptyList();
		}

		String[] idTokens = ids.split(",");
		List<String> idsList = new ArrayList<>(idTokens.length);
		Collections.addAll(idsList, idTokens);
		idsList.removeIf(x -> x == null || x.isEmpty());
		idsList.forEach(Util::validateThingId);
		return idsList;
	}
}
