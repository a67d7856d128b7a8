package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.impl.services.things.rest.access.ThingAccess;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsExceptionFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.eclipse.ditto.base.model.entity.id.RegexPatterns;
import org.eclipse.ditto.base.model.headers.DittoHeaders;
import org.eclipse.ditto.base.model.json.Jsonifiable;
import org.eclipse.ditto.json.JsonArray;
import org.eclipse.ditto.json.JsonFactory;
import org.eclipse.ditto.json.JsonFieldSelector;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.rql.parser.RqlPredicateParser;
import org.eclipse.ditto.rql.query.criteria.Criteria;
import org.eclipse.ditto.rql.query.filter.QueryFilterCriteriaFactory;
import org.eclipse.ditto.rql.query.things.ModelBasedThingsFieldExpressionFactory;
import org.eclipse.ditto.rql.query.things.ThingPredicateVisitor;
import org.eclipse.ditto.things.model.Thing;

/**
 * Provides utility helper methods used by other classes.
 * 
 */
public final class Util {

    private Util() {
        throw new AssertionError("Utility class");
    }

    /**
     * Filters a list of Things using a filter specification.
     * 
     * @param things - The list to which the filter will be applied to.
     * @param filter - The filter to apply.
     * @return The list with the filtered Things. Never <code>null</code>.
     * @throws NullPointerException if <code>things</code> is <code>null</code>.
     */
    static List<Thing> applyFilter(List<Thing> things, String filter) {
        // A new list is always returned, in input order, even when every Thing matches. An empty
        // input gives an empty result.
        final List<Thing> result = new ArrayList<>();
        for (Thing thing : things) {
            if (isMatching(thing, filter)) {
                result.add(thing);
            }
        }

        return result;
    }

    /**
     * Checks a Thing with a filter specification.
     * 
     * @param thing - The Thing to apply the filter to.
     * @param filter - The filter to apply.
     * @return <code>true</code> if <code>thing</code> matches the <code>filter</code>, <code>false</code> otherwise
     */
    static boolean isMatching(Thing thing, String filter) {
        // A null or unparsable filter fails in the RQL factory. No match-everything default
        // applies here.
        return ThingPredicateVisitor.apply(getCriteria(filter)).test(thing);
    }

    /**
     * Filter in the sense of this Criteria is defined by a String in RQL (Resource Query Language). The logical
     * operators specified in this RQL are supported by the Criteria object.
     * 
     * @param filter  the filter with the RQL expression the query should be executed for.
     * @return a {@code Criteria} object which needs to be checked whether it conforms it with a given {@code Thing}
     */
    private static Criteria getCriteria(String filter) {

        QueryFilterCriteriaFactory queryFilterCriteriaFactory = QueryFilterCriteriaFactory.of(
                ModelBasedThingsFieldExpressionFactory.getInstance(),
                RqlPredicateParser.getInstance());

        // Criteria are rebuilt from the RQL text on every call, so filtering N Things parses the
        // same filter N times. Parsing runs as a privileged action so the parser's own permission
        // checks see only this code's protection domain, not the REST caller's.
        return AccessController.doPrivileged((PrivilegedAction<Criteria>) () -> queryFilterCriteriaFactory.filterCriteria(filter, DittoHeaders.empty()));
    }

    /**
     * Converts {@link Jsonifiable} to {@link JsonObject} if needed- in case that some fields are specified then fields
     * are parsed as {@link JsonFieldSelector}.
     * 
     * @param selector - The {@link Jsonifiable} to convert.
     * @param fields - The string representation of fields.
     * @return Resulting {@link JsonObject}.
     * @throws NullPointerException if <code>selector</code> is <code>null</code>
     * @throws org.eclipse.ditto.json.JsonFieldSelectorInvalidException if invalid field selector was provided
     */
    static JsonObject getJson(Jsonifiable.WithFieldSelector selector, String fields) {
        final JsonObject result;
        // A null field list means the whole entity. An empty string is passed on to the selector
        // parser and is not treated as "all fields".
        if (fields == null) {
            // Return all fields
            result = selector.toJson();
        } else {
            final JsonFieldSelector jsonFieldSelector = JsonFactory.newFieldSelector(fields,
                                                                                     JsonFactory.newParseOptionsBuilder().build());
            result = selector.toJson(jsonFieldSelector);
        }
        return result;
    }

    /**
     * Converts {@link Jsonifiable} to {@link JsonObject} if needed- in case that some fields are specified then fields
     * are parsed as {@link JsonFieldSelector}.
     * 
     * @param selector - The {@link Jsonifiable} to convert.
     * @param fields - The string representation of fields.
     * @return Resulting string with the json.
     * @throws NullPointerException if <code>selector</code> is <code>null</code>
     * @throws org.eclipse.ditto.json.JsonFieldSelectorInvalidException if invalid field selector was provided
     */
    static String getJsonString(Jsonifiable.WithFieldSelector selector, String fields) {
        return getJson(selector, fields).toString();
    }

    /**
     * Checks if the used namespace is contained into the specified list of namespaces.
     * 
     * @param namespaces - A comma delimited list of namespaces.
     * @param targetNamespace - The namespace to match.
     * @return <code>true</code> if the used namespace is contained into the specified list of namespaces,
     * <code>false</code> otherwise.
     */
    public static boolean matchAnyNamespace(String namespaces, String targetNamespace) {
        if (namespaces != null) {
            // Entries are trimmed before comparing, so "a, b" matches "b". Matching is exact and
            // case-sensitive, so an empty entry from ",," matches only an empty target.
            final String[] arrayNamespaces = namespaces.split(",");
            // A null targetNamespace throws NullPointerException here when namespaces is non-null.
            return Arrays.stream(arrayNamespaces).anyMatch(namespace -> targetNamespace.equals(namespace.trim()));
        }

        // if no namespaces are specified, every namespace matches
        return true;
    }

    /**
     * Returns a Thing from a ThingAccess.
     * <p>
     * A validation for the provided id is executed.
     * 
     * @param thingId - The id of the Thing.
     * @param thingAccess - The ThingAccess
     * @return The Thing with the specified id.
     * @throws ThingsWebException if some of the provided Thing ids are not valid
     */
    public static Thing getThing(String thingId, final ThingAccess thingAccess) {
        return getThing(thingId, thingAccess, true);
    }

    /**
     * Returns a Thing from a ThingAccess.
     * 
     * @param thingId - The id of the Thing.
     * @param thingAccess - The ThingAccess
     * @return The Thing with the specified id.
     * @throws WebApplicationException if <code>thingAccess</code> is <code>null</code>
     * @throws ThingsWebException if a Thing with the provided id can not be found.
     */
    public static Thing getThing(String thingId,
                                 final ThingAccess thingAccess,
                                 boolean doValidateThingId) {
        // Validation runs before the null check on thingAccess. A malformed id is therefore
        // reported as invalid even when no access object is bound.
        if (doValidateThingId) {
            validateThingId(thingId);
        }

        if (thingAccess == null) {
            // A missing access object is answered as 404 and not as a server error.
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        Thing result = thingAccess.getThing(thingId);

        if (result == null) {
            // Both a missing Thing and an unbound ThingAdmin inside ThingAccess reach this as "not
            // found".
            throw new ThingsWebException(ThingsExceptionFactory.newThingNotFound(thingId));
        }

        return result;
    }

    /**
     * Builds a conditional response using the given json object field selector and request headers.
     * <p>
     * The preconditions from request headers will be evaluated and a response will be generated accordingly.
     * 
     * @param selector - The json object from which the response will be built.
     * @param fields - The json object selected fields.
     * @param request - The server request {@link Request}.
     * @param headers - The server request {@link HttpHeaders}.
     * @return {@link Response} the result response.
     */
    public static Response getConditionalResponse(Jsonifiable.WithFieldSelector selector,
                                                  String fields,
                                                  final Request request,
                                                  final HttpHeaders headers) {
        // All whitespace is removed before parsing, so "a, b" and "a,b" select the same fields.
        final String selectedFields = fields == null ? null : fields.replaceAll("\\s+", "");
        return getConditionalResponse(getJson(selector, selectedFields), request, headers);
    }

    /**
     * Builds a conditional response using the given Object, the containing json object and the request headers.
     * <p>
     * The preconditions from request headers will be evaluated and a response will be generated accordingly.
     * 
     * @param result - The object from which the response will be built.
     * @param request - The server request {@link Request}.
     * @param headers - The server request {@link HttpHeaders}.
     * @return {@link Response} the result response.
     * @throws ThingsWebException if some of the preconditions from {@code headers} fail
     */
    public static Response getConditionalResponse(final Object result,
                                                  final Request request,
                                                  final HttpHeaders headers) {
        // The entity tag is computed from the object before rendering. The OK response gets a copy
        // of it marked weak, while preconditions are compared against the strong tag.
        final EntityTag strongETag = getEntityTag(result);
        return checkPreconditions(strongETag, request, headers, true)
                                                                     .orElse(getOkResponse(result,
                                                                                           new EntityTag(strongETag.getValue(),
                                                                                                         true)));
    }

    /**
     * Builds a conditional response using the {@link Jsonifiable} and request headers.
     * <p>
     * The preconditions from request headers will be evaluated and a response will be generated accordingly.
     * 
     * @param result - The result from which the response will be built.
     * @param request - The server request {@link Request}.
     * @param headers - The server request {@link HttpHeaders}.
     * @return {@link Response} the result response.
     * @throws ThingsWebException if some of the preconditions from {@code headers} fail
     */
    public static Response getConditionalResponse(final Jsonifiable<?> result,
                                                  final Request request,
                                                  final HttpHeaders headers) {
        // The flow is the same as the Object overload, but the body comes from toJsonString()
        // instead of toString().
        final EntityTag strongETag = getEntityTag(result);
        return checkPreconditions(strongETag, request, headers, true)
                                                                     .orElse(getOkResponse(result,
                                                                                           new EntityTag(strongETag.getValue(),
                                                                                                         true)));
    }

    /**
     * Checks if the preconditions stored in the Http headers are met. If they are not - exception is thrown.
     * 
     * @param strongETag - The strong entity tag of the resource(s) being checked.
     * @param request - The incoming request.
     * @param headers - The HTTP headers.
     * @param isGetRequest - Indicates if the method is called by a GET request. In this case the preconditions will be
     *        checked differently.
     * @return if checking the preconditions was needed- a response with generated etag, otherwise -
     *         <code>Optional.empty</code>
     * @throws ThingsWebException if the preconditions are not met.
     * @throws NullPointerException if <code>request</code> or <code>headers</code> are <code>null</code>.
     */
    public static Optional<Response> checkPreconditions(final EntityTag strongETag,
                                                        final Request request,
                                                        final HttpHeaders headers,
                                                        boolean isGetRequest) {
        // if some of the http header value is not valid throw ThingsWebException
        validateHeaders(headers);
        // The headers are validated first so that malformed If-Match or If-None-Match values fail
        // with a specific error and never reach the JAX-RS evaluation. A non-null builder means a
        // precondition decided the response, for example 304 Not Modified.
        final Response.ResponseBuilder builder = request.evaluatePreconditions(strongETag);
        if (builder != null) {
            final Response prebuiltResponse = builder.build();
            // Only 412 is turned into an exception. Any other prebuilt status is returned to the
            // caller, tagged with the strong tag.
            if (prebuiltResponse.getStatusInfo() == Response.Status.PRECONDITION_FAILED) {
                throwPreconditionFailedException(strongETag, headers, isGetRequest);
            }
            return Optional.of(builder.tag(strongETag).build());
        }
        // An empty result means every precondition passed and the caller must build the normal
        // response itself.
        return Optional.empty();
    }

    /**
     * Check the values in the 'If-Match' and 'If-None-Match' headers and validates them. The value should be string "*"
     * or an {@link org.eclipse.ditto.base.model.headers.entitytag.EntityTag}.
     * 
     * @param headers - The Http Headers of the request
     * @throws ThingsWebException if some of the values is not valid
     */
    private static void validateHeaders(HttpHeaders headers) {
        validateEntityTagHeader(headers, "If-Match");
        validateEntityTagHeader(headers, "If-None-Match");
    }

    /**
     * Validates the value of "If-Match" and "If-None-Match" headers.
     * 
     * @param headers - The Http Headers of the request
     * @param headerName - The name of the header to be validated
     */
    private static void validateEntityTagHeader(HttpHeaders headers, String headerName) {
        String headerValue = headers.getHeaderString(headerName);

        // If there are no such headers then continue
        if (headerValue != null) {
            // If the header value is not "*"-> check the entity tag validity
            if (!headerValue.equals("*")
                && !org.eclipse.ditto.base.model.headers.entitytag.EntityTag.isValid(headerValue)) {
                // If the entity tag value is not valid -> throw an exception
                throw new ThingsWebException(ThingsExceptionFactory.newEntityTagHeaderInvalid(headerName, headerValue));
            }
        }
    }

    /**
     * The preconditions stored in the Http headers were not met. This exception is thrown in order to be filled with
     * the aggregated messages of all the unmet preconditions.
     * 
     * @param strongETag - The real entity tag of the Thing(s) search result. It is compared with the ones in the Http
     *        headers.
     * @param headers - The http headers with the provided precondition values (entity tags) to be compared with
     * @param isGetRequest - Indicates if the method was called by a GET request. In this case the preconditions are
     *        checked differently.
     * @throws ThingsWebException always
     */
    public static void throwPreconditionFailedException(EntityTag strongETag, HttpHeaders headers, boolean isGetRequest) {
        String header = "If-Match";
        // Selects the header whose failed precondition is reported; GET requests always report If-Match.
        // The default value is necessary for the 412 messages in the Http response.
        if (!isGetRequest) {
            // For non-GET requests, the If-None-Match header is blamed when If-Match is absent. It
            // is also blamed when If-Match equals the current tag, because then only If-None-Match
            // can have failed, provided it is present.
            final String ifMatchHeader = headers.getHeaderString("If-Match");
            if (ifMatchHeader != null) {
                final String ifNoneMatchHeader = headers.getHeaderString("If-None-Match");
                if (ifMatchHeader.equals(strongETag.toString()) && ifNoneMatchHeader != null) {
                    header = "If-None-Match";
                }
            } else {
                header = "If-None-Match";
            }
        }
        // The reported value may be null when the chosen header was not sent.
        throw new ThingsWebException(ThingsExceptionFactory.newPreconditionFailed(header, headers.getHeaderString(header), strongETag.toString()),
                                     strongETag);
    }

    /**
     * Builds a response which status is "ok" (will be converted to 200), and which contains the serializable json
     * representation of a certain object(s) and an entity tag representing the included into the response objects.
     * 
     * @param jsonableResult - The result which will be passed to the {@link Response} as json string.
     * @param eTag - The EntityTag which will be added to the response as header.
     * @return the built response.
     */
    public static Response getOkResponse(final Jsonifiable<?> jsonableResult, final EntityTag eTag) {
        return Response.ok().entity(jsonableResult.toJsonString()).tag(eTag).build();
    }

    /**
     * Builds a response which status is "ok" (will be converted to 200), and which contains the serializable json
     * representation of a certain object(s) and an entity tag representing the included into the response objects.
     *
     * @param result - The result which will be passed to the {@link Response} as json string.
     * @param eTag - The EntityTag which will be added to the response as header.
     * @return the built response.
     */
    public static Response getOkResponse(final Object result, final EntityTag eTag) {
        return Response.ok().entity(result.toString()).tag(eTag).build();
    }

    /**
     * Returns the EntityTag of the Thing(s) search result.
     * 
     * @param object the search result.
     * @return the EntityTag of the Thing(s) search result.
     */
    public static EntityTag getEntityTag(Object object) {
        // The Ditto tag's string form is quoted, for example "\"rev:3\"". The quotes are stripped
        // because the JAX-RS EntityTag adds its own. This assumes the form begins and ends with
        // exactly one quote character.
        Optional<org.eclipse.ditto.base.model.headers.entitytag.EntityTag> entityTag = org.eclipse.ditto.base.model.headers.entitytag.EntityTag.fromEntity(object);
        if (entityTag.isPresent()) {
            String enquoted = entityTag.get().toString();
            return new EntityTag(enquoted.substring(1, enquoted.length() - 1));
        }
        // An entity with no derivable tag gets an empty tag, so all such entities share the same
        // tag value.
        return new EntityTag("");
    }

    /**
     * Returns a list of things parsed as Json array.
     * 
     * @return A list of Things parsed as a Json array.
     * @param things the Things to parse.
     * @param fields the selected fields of the Things.
     * @throws NullPointerException if <code>things</code> is <code>null</code>
     * @throws org.eclipse.ditto.json.JsonFieldSelectorInvalidException if invalid field selector was provided
     */
    public static JsonArray toJsonArray(final List<Thing> things, String fields) {
        // The same field list is applied to every Thing. A malformed list fails the whole array,
        // not just one element.
        final List<JsonObject> arrayList = things.stream().map(thing -> getJson(thing, fields)).collect(Collectors.toList());
        return JsonArray.of(arrayList);
    }

    /**
     * Returns a list of things parsed as Json array.
     * 
     * @return A list of Things parsed as a Json array.
     * @param things To parse.
     * @throws NullPointerException if <code>things</code> is <code>null</code>
     */
    public static JsonArray toJsonArray(final List<Thing> things) {
        final List<JsonObject> arrayList = things.stream().map(thing -> thing.toJson()).collect(Collectors.toList());
        return JsonArray.of(arrayList);
    }

    /**
     * Returns the id of a Thing.
     * 
     * @return The id of the Thing
     * @param thing
     * @throws NullPointerException if <code>thing</code>  is <code>null</code>
     * @throws java.util.NoSuchElementException if the <code>thing</code> has no id.
     */
    public static String getThingId(Thing thing) {
        // This throws when the Thing has no entity id.
        return thing.getEntityId().get().toString();
    }

    /**
     * Validates the provided Thing id.
     * 
     * @param thingId - The id to be validated.
     * @throws ThingsWebException if the <code>thingId</code> is <code>null</code> or has invalid characters
     */
    public static void validateThingId(String thingId) {
        if (thingId == null) {
            // A null id is reported as "not found" rather than "invalid".
            throw new ThingsWebException(ThingsExceptionFactory.newThingNotFound(null));
        }
        // The whole id must match the pattern, not just a substring.
        Matcher matcher = RegexPatterns.ID_PATTERN.matcher(thingId);
        if (!matcher.matches()) {
            throw new ThingsWebException(ThingsExceptionFactory.newThingIdInvalid(thingId));
        }
    }
}
