/*
 * Serves REST reads and writes on the features of a thing. Read endpoints load the thing through
 * the injected ThingAccess and step down to its features, one feature, its definition, its
 * properties or one property. At the first missing level they throw a ThingsWebException built
 * from a not-found error, and otherwise hand the value to Util for a conditional response. The
 * property write and feature messages build ExecutionParameters, register a future under the
 * correlation id with expectResponse, then call exec and block for the reply within a bounded
 * timeout. checkForError turns any error in that reply into a web exception.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.impl.services.things.rest.access.ExecutionParameters;
import com.zalnoren.mbs.impl.services.things.rest.access.ExecutionResponse;
import com.zalnoren.mbs.impl.services.things.rest.access.ThingAccess;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsException;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsExceptionFactory;
import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;
import com.zalnoren.mbs.services.things.rest.FeaturesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.eclipse.ditto.base.model.json.Jsonifiable;
import org.eclipse.ditto.json.JsonFactory;
import org.eclipse.ditto.json.JsonParseException;
import org.eclipse.ditto.json.JsonPointer;
import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.things.model.Feature;
import org.eclipse.ditto.things.model.FeatureDefinition;
import org.eclipse.ditto.things.model.FeatureProperties;
import org.eclipse.ditto.things.model.Features;
import org.eclipse.ditto.things.model.Thing;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

/**
 * The IGNORE policy makes the component activate with only these fixed properties, without waiting
 * for a configuration record.
 */
@Component(
        property = {
                "WebAppConfig.Category:String=REST",
                "WebAppConfig.FrontAlias:String=/things/{thingId}/features",
                "WebAppConfig.Name:String=Things REST features"
        },
        configurationPolicy=ConfigurationPolicy.IGNORE
)
public class FeaturesServiceImpl implements FeaturesService {

    // The three @Context fields are injected by the JAX-RS runtime. servletRequest supplies the
    // correlation-id and parameter-order headers and the content type, while request and headers
    // go to Util for entity-tag precondition handling.
    @Context
    private HttpServletRequest servletRequest;

    @Context
    private Request request;

    @Context
    private HttpHeaders headers;

    // The bounds are seconds and are inclusive in postMessageToFeature, so 0 through 60 is
    // accepted. 0 means send without waiting, and 60 is also the fixed wait for property writes.
    private static final int TIMEOUT_MIN = 0;
    private static final int TIMEOUT_MAX = 60;

    @Reference
    private ThingAccess thingAccess;

    @Override
    public Response getFeatures(String thingId, String fields) {
        final Features result = getDittoFeatures(Util.getThing(thingId, thingAccess));
        return Util.getConditionalResponse(result, fields, request, headers);
    }
    @Override
    public Response getFeature(String thingId, String featureId, String fields) {
        final Feature feature = getDittoFeature(thingId, featureId);
        return Util.getConditionalResponse(feature, fields, request, headers);
    }

    // A thing that has no features object yields a features-not-found error carrying the thing's
    // id, rather than an empty result.
    Features getDittoFeatures(final Thing thing){
        final Optional<Features> result = thing.getFeatures();
        if(!result.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturesNotFound(Util.getThingId(thing)));
        }
        return result.get();
    }

    @Override
    public Response getFeatureDefinition(String thingId, String featureId) {
        final Feature feature = getDittoFeature(thingId, featureId);
        final Optional<FeatureDefinition> definition = feature.getDefinition();
        if(!definition.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeatureDefinitionNotFound(thingId, featureId));
        }
        // The cast selects the Util overload that has no field selector, so definitions are always
        // returned whole.
        return Util.getConditionalResponse((Jsonifiable) definition.get(), request, headers);
    }

    @Override
    public Response getFeatureProperties(String thingId, String featureId, String fields) {
        final Feature feature = getDittoFeature(thingId, featureId);
        final Optional<FeatureProperties> properties = feature.getProperties();
        if(!properties.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertiesNotFound(thingId, featureId ));
        }
        // The cast to WithFieldSelector selects the overload that applies the fields parameter to
        // the property object.
        return Util.getConditionalResponse((Jsonifiable.WithFieldSelector) properties.get(), fields, request, headers);
    }

    @Override
    public Response getFeatureProperty(String thingId, String featureId, String propertyPath) {
        final Feature feature = getDittoFeature(thingId, featureId);
        // The path is read as a JSON pointer, so "a/b" addresses key b nested inside property a.
        final Optional<JsonValue> property = feature.getProperty(JsonPointer.of(propertyPath));
        if(!property.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertyNotFound(thingId, featureId, propertyPath));
        }

        return Util.getConditionalResponse(property.get(), request, headers);
    }

    @Override
    public Response putFeatureProperty(String thingId, String featureId, String propertyPath, String messageBody) {
        // The body is checked before the thing is loaded, so a null or empty body is reported as
        // invalid JSON even when the thing or feature does not exist.
        if (messageBody == null) {
            throw new ThingsWebException(ThingsExceptionFactory.newJsonInvalid());
        }

        if (messageBody.isEmpty()) {
            throw new ThingsWebException(ThingsExceptionFactory.newJsonInvalid());
        }

        // Property to be changed must exist
        final Feature feature = getDittoFeature(thingId, featureId);

        // A null or empty path is reported as property-not-found. This check comes after the
        // feature lookup, so a missing thing or feature is reported first.
        if (propertyPath == null) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertyNotFound(thingId, featureId, propertyPath));
        }

        if (propertyPath.isEmpty()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertyNotFound(thingId, featureId, propertyPath));
        }

        final Optional<JsonValue> property = feature.getProperty(JsonPointer.of(propertyPath));
        if (!property.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertyNotFound(thingId, featureId, propertyPath));
        }

        // Conditional request headers are compared with the current property value's entity tag
        // before anything is sent to the thing.
        Util.checkPreconditions(Util.getEntityTag(property.get()), request, headers, false);

        try {
            //Set new property value
            final JsonValue value = getValueFromString(messageBody);

            // For example, path "temp" gives the subject "$set.temp", and the parsed body becomes
            // the single argument.
            final ExecutionParameters params = new ExecutionParameters.ExecutionParametersBuilder(thingId, featureId)
                    .replyTo(String.format("/%s/features/%s/properties/%s", thingId, featureId, propertyPath))
                    .correlationId(getCorrelationId(servletRequest))
                    .messageSubject("$set.".concat(propertyPath))
                    .arguments(getPropertyValue(value))
                    .build();

            // Property writes always wait the full TIMEOUT_MAX of 60 seconds; running out of time
            // becomes a message-timeout error.
            final ExecutionResponse response = waitForResponse(params, TIMEOUT_MAX);

            // The non-null path makes any reply error that is not a ThingsException map to
            // property-not-modifiable.
            checkForError(response.getError(), thingId, featureId, propertyPath);

            // The 204 response's entity tag is computed from the value parsed from the request
            // body; the property is not read back from the thing.
            return Response.status(Response.Status.NO_CONTENT).tag(Util.getEntityTag(value)).build();
        } catch (JsonParseException e) {
            throw new ThingsWebException(e);
        }
    }

    Feature getDittoFeature(final Features features, final String featureId, final String thingId){
        final Optional<Feature> feature = features.getFeature(featureId);
        if(!feature.isPresent()) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeatureNotFound(thingId, featureId));
        }
        return feature.get();
    }

    // The thing, its features and the feature are resolved in that order, and each step raises its
    // own not-found error.
    Feature getDittoFeature(final String thingId, final String featureId){
        if(featureId == null) {
            throw new ThingsWebException(ThingsExceptionFactory.newFeatureDefinitionNotFound(thingId, featureId));
        }
        return getDittoFeature(getDittoFeatures(Util.getThing(thingId, thingAccess)), featureId, thingId);
    }

    @Override
    public Response postMessageToFeature(String thingId, String featureId, String messageSubject, int timeout, String messageBody) {
        // For example, a timeout of -1 or 61 is rejected here before the thing is looked up or the
        // body is parsed.
        if (timeout < TIMEOUT_MIN || timeout > TIMEOUT_MAX) {
            throw new ThingsWebException(ThingsExceptionFactory.newMessagesTimeoutInvalid(timeout));
        }

        // The returned thing is discarded; the lookup runs first, so any failure it raises comes
        // before body parsing.
        Util.getThing(thingId, thingAccess);

        try {
            final ExecutionParameters params = new ExecutionParameters.ExecutionParametersBuilder(thingId, featureId)
                    .replyTo(String.format("/%s/features/%s/inbox/messages/%s", thingId, featureId, messageSubject))
                    .correlationId(getCorrelationId(servletRequest))
                    .messageSubject(messageSubject)
                    .arguments(getArguments(messageBody, servletRequest))
                    .build();
            // With timeout 0 no future is registered and no reply is awaited; the 202 response
            // carries no correlation id.
            if (timeout == TIMEOUT_MIN) {
                thingAccess.exec(params);
                return Response.status(Response.Status.ACCEPTED).build();
            }

            final ExecutionResponse response = waitForResponse(params, timeout);

            // A null path makes any reply error that is not a ThingsException map to
            // messages-format-invalid.
            checkForError(response.getError(), thingId, featureId, null);

            // The correlation id is echoed whether the client sent it or it was generated, and the
            // whole ExecutionResponse is returned as JSON.
            return Response.status(Response.Status.OK)
                    .header(HeaderNames.CORRELATION_ID.header(), params.getCorrelationId())
                    .entity(response.toJsonString())
                    .build();
        } catch (JsonParseException e) {
            throw new ThingsWebException(e);
        }
    }

    // A client-supplied id is reused as is; a request without the header gets a fresh random UUID
    // each time.
    private static String getCorrelationId(final HttpServletRequest servletRequest) {
        final String correlationId = servletRequest.getHeader(HeaderNames.CORRELATION_ID.header());
        return correlationId == null ? UUID.randomUUID().toString() : correlationId;
    }

    // The future is registered before exec, so a reply that arrives while exec is still running
    // already has a future to complete. A TimeoutException becomes a message-timeout error, and a
    // ThingsException is wrapped. Any other exception, including a future that completes
    // exceptionally or an interrupt, becomes a 500.
    private ExecutionResponse waitForResponse(final ExecutionParameters execParams, long timeout) {
        try {
            final CompletableFuture<ExecutionResponse> futureResponse = new CompletableFuture<>();
            thingAccess.expectResponse(execParams.getCorrelationId(), futureResponse);

            thingAccess.exec(execParams);

            return futureResponse.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new ThingsWebException(ThingsExceptionFactory.newMessageTimeout(timeout));
        } catch (com.zalnoren.mbs.services.things.agent.exceptions.ThingsException e) {
            throw new ThingsWebException(e);
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    private static List<Object> getArguments(final String messageBody, final HttpServletRequest servletRequest) {
        final String rawContentType = servletRequest.getContentType();
        // A missing content type is treated as empty; parameters such as charset are ignored.
        final String contentType = rawContentType == null ? "" : rawContentType.split(";")[0].trim();
        // The switch matches the exact strings "application/json" and "text/plain". Any other
        // type, including a missing one, which arrives here as "", gives 400.
        switch (contentType) {
            case MediaType.APPLICATION_JSON:
                final String parameterOrder = servletRequest.getHeader(HeaderNames.PARAMETER_ORDER.header());
                // A JSON request with no body sends no arguments.
                if (messageBody == null || messageBody.isEmpty()) {
                    return new ArrayList<>();
                }
                // If the order header is absent or shorter than two characters, the whole body
                // becomes one argument, so body 5 gives [5]. Otherwise the body is parsed as an
                // object and the header as an array, and both go to DittoUtils.getArguments.
                if (parameterOrder == null || parameterOrder.length() == 0 || parameterOrder.length() == 1) {
                    return Arrays.asList(new Object[]{DittoUtils.fromJsonValue(JsonFactory.readFrom(messageBody))});
                }
                return DittoUtils.getArguments(JsonFactory.newObject(messageBody), JsonFactory.newArray(parameterOrder));
            case MediaType.TEXT_PLAIN:
                // A plain-text body is wrapped as a JSON string value and converted to a single
                // argument.
                return Collections.singletonList(DittoUtils.fromJsonValue(JsonFactory.newValue(messageBody)));
            default:
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    // correlation-id is both read from requests and written on replies; x-things-parameter-order
    // is only read.
    private enum HeaderNames {
        CORRELATION_ID("correlation-id"),
        PARAMETER_ORDER("x-things-parameter-order");

        final String name;
        HeaderNames(final String name) {
            this.name = name;
        }

        String header() {
            return name;
        }
    }

    // A null error returns normally. A ThingsException from the reply is passed through wrapped,
    // and other errors are mapped by whether a property path was given.
    private static void checkForError(final Throwable t, final String thingId, final String featureId, String propertyPath) {
        if (t != null) {
            if (t instanceof ThingsException) {
                throw new ThingsWebException((ThingsException) t);
            }

            if (propertyPath != null) {
                throw new ThingsWebException(ThingsExceptionFactory.newFeaturePropertyNotModifiable(thingId, featureId,
                        propertyPath));
            }
            throw new ThingsWebException(ThingsExceptionFactory.newMessagesFormatInvalid());
        }
    }

    private JsonValue getValueFromString(final String messageBody) {
        return JsonFactory.readFrom(messageBody);
    }

    // The converted value is wrapped in an immutable one-element list that serves as the execution
    // arguments.
    private List<Object> getPropertyValue(final JsonValue jsonValue) {
        return Collections.singletonList(DittoUtils.fromJsonValue(jsonValue));
    }
}
