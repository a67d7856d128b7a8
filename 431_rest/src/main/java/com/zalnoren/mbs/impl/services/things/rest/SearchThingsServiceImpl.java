/*
 * Serves the REST search and count endpoints over the things held by the referenced ThingAccess.
 * Both endpoints read the injected access once and answer 404 when it is absent. When the
 * requested namespaces don't match the access's namespace they return early with an empty result.
 * Otherwise they narrow the full thing list with the RQL filter through Util.applyFilter. search
 * also parses the RQL options string, lets a SearchOptionVisitor apply each option to the filtered
 * list, and serialises the resulting SearchResource with the optional field selection.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.impl.services.things.rest.access.ThingAccess;
import com.zalnoren.mbs.services.things.rest.SearchThingsService;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.ditto.base.model.exceptions.DittoRuntimeException;
import org.eclipse.ditto.rql.model.ParserException;
import org.eclipse.ditto.rql.parser.thingsearch.RqlOptionParser;
import org.eclipse.ditto.things.model.Thing;
import org.eclipse.ditto.thingsearch.model.Option;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search things service implementation.
 *
 */
@Component(property = {
		"WebAppConfig.Category:String=REST",
		"WebAppConfig.FrontAlias:String=/search/things",
		"WebAppConfig.Name:String=Things REST search"

},  configurationPolicy=ConfigurationPolicy.IGNORE)
public class SearchThingsServiceImpl implements SearchThingsService {

	// Injected OSGi service that may be unset, which both endpoints check before using it.
	@Reference
	private ThingAccess thingAccess;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchThingsServiceImpl.class);
	

	@Override
	public Response search(String filter, String namespaces, String fields, String optionsString) {
		// Reading the field once into a local gives the null check and the later calls the same
		// reference.
		final ThingAccess synchThingAccess = thingAccess;
		
		if (synchThingAccess == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		if (!Util.matchAnyNamespace(namespaces, thingAccess.getNamespace())) {
			// A namespace mismatch is not an error: the caller gets an empty result with HTTP 200.
			return Response.ok(new SearchResource(Collections.EMPTY_LIST, null, -1).toJsonString(null)).build();
		}
		List<Thing> result = Collections.emptyList();
		try {
			// Every thing is loaded and filtered in memory. An invalid filter raises a
			// DittoRuntimeException, which becomes a response carrying that exception's HTTP
			// status and JSON.
			result = Util.applyFilter(synchThingAccess.getAllThings(), filter);
		} catch (DittoRuntimeException e1) {
			LOGGER.error("Exception while parsing the parameters.", e1);
			throw new ThingsWebException(e1);
		}

		SearchResource resource = processOptions(result, optionsString, filter);

		// Whitespace is stripped, so "thingId, attributes" becomes "thingId,attributes", while
		// null means no field selection.
		String selectedFields = fields == null ? null : fields.replaceAll("\\s+", "");
		
		return Response.ok(resource.toJsonString(selectedFields)).build();
	}

	@Override
	public Response count(String filter, String namespaces) {
		final ThingAccess synchThingAccess = thingAccess;
		if (synchThingAccess == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		if (!Util.matchAnyNamespace(namespaces, synchThingAccess.getNamespace())) {
			// Count answers 0 on a namespace mismatch, matching the empty result of search.
			return Response.ok(0).build();
		}
		List<Thing> result = Collections.emptyList();
		try {
			result = Util.applyFilter(synchThingAccess.getAllThings(), filter);
		} catch (DittoRuntimeException e1) {
			LOGGER.error("Exception while applying the filter.", e1);
			throw new ThingsWebException(e1);
		}

		return Response.ok(result.size()).build();
	}

	// Options are applied in the order they appear in the string, and a null string leaves the
	// visitor's initial result. A malformed options string maps to the search-option-invalid error
	// rather than leaking the parser exception.
	private SearchResource processOptions(List<Thing> things, String optionsString, String filter) {
		
		SearchOptionVisitor optionVisitor = new SearchOptionVisitor(things, filter);
		if (optionsString != null) {
			try {
				List<Option> opts = RqlOptionParser.parseOptions(optionsString);
		
				for (Option option : opts) {
					option.accept(optionVisitor);
				}
			} catch (ParserException e1) {
				throw new ThingsWebException(
						SearchThingsExceptionFactory.getSearchOptionInvalid(e1.getMessage()));
			}
		}
		return optionVisitor.getSearhResult();
	}



}
