package com.zalnoren.mbs.impl.services.things.rest.access;

import com.zalnoren.mbs.services.things.agent.EventListener;
import com.zalnoren.mbs.services.things.agent.ExecListener;
import com.zalnoren.mbs.services.things.agent.ThingAdmin;
import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.ditto.things.model.Thing;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates all operations needed by REST services for accessing Things.
 * 
 */
@Component(immediate = true, service = ThingAccess.class, configurationPolicy = ConfigurationPolicy.IGNORE)
public class ThingAccess implements ExecListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThingAccess.class);

    /**
     * Suffix appended to the gateway id to form the id of the runtime in the gateway.
     */
    static final String GATEWAY_ID_SUFFIX = ":edge:services:runtime";

    /**
     * Delimiter between a namespace and a name of a gateway in the gatewayID.
     */
    static final char NAMESPACE_DELIMETER = ':';

    private String gatewayId;
    private String namespace;
    private ThingAdmin thingAdmin;

    /**
     * Holds the futures waiting for execution results, keyed by the correlation IDs of the messages.
     */
    private final Map<String, CompletableFuture<ExecutionResponse>> executionResults = Collections.synchronizedMap(new HashMap<>());

    @Reference
    void setThingAdmin(ThingAdmin thingAdmin) {
        this.thingAdmin = thingAdmin;
        // The listener is registered before the gateway id is read, so results may arrive while
        // gatewayId and namespace are still null.
        thingAdmin.addExecListener(this);
        this.gatewayId = AccessController.doPrivileged((PrivilegedAction<String>) thingAdmin::gatewayId);
        // The namespace is the text before the first ':' in the gateway id. If the id has no ':',
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        this.namespace = this.gatewayId.substring(0, this.gatewayId.indexOf(NAMESPACE_DELIMETER));
    }

    /**
     * The id corresponding to a runtime in the Gateway with the given id.
     * 
     * @param gatewayId - The id of the gateway in which the runtime is running.
     * @return The id corresponding to a runtime in the Gateway with the given id.
     */
    private static String createRuntimeGatewayId(String gatewayId) {
        return gatewayId + GATEWAY_ID_SUFFIX;
    }

    void unsetThingAdmin(ThingAdmin thingAdmin) {
        thingAdmin.removeExecListener(this);
        this.thingAdmin = null;
    }

    /**
     * Gets a {@link Thing} by a concrete identifier.
     * 
     * @param thingId - The id of the {@link Thing}.
     * @return The {@link Thing} with the given id, or <code>null</code> if it is not available.
     */
    public Thing getThing(String thingId) {
        if (thingId == null) {
            return null;
        }

        // The field is read once into a local so that a concurrent unbind between the null check
        // and the use cannot cause a NullPointerException.
        final ThingAdmin synchThingAdmin = this.thingAdmin;

        if (synchThingAdmin != null) {
            com.zalnoren.mbs.services.things.agent.Thing queryThing = synchThingAdmin.thing(thingId);
            if (queryThing != null) {
                return DittoUtils.toDittoThing(queryThing);
            }
        }
        return null;
    }

    /**
     * Gets all things.
     * 
     * @return The list of all available things, empty if none are available.
     */
    public List<Thing> getAllThings() {

        final ThingAdmin synchThingAdmin = this.thingAdmin;
        if (synchThingAdmin != null) {
            List<String> thingIds = null;

            thingIds = synchThingAdmin.things();

            if (thingIds != null) {
                // Ids that vanish between listing and lookup, or that fail conversion, are dropped
                // silently instead of failing the whole list.
                return thingIds.stream().map(synchThingAdmin::thing).filter(Objects::nonNull).map(DittoUtils::toDittoThing).filter(Objects::nonNull).collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Passes a message to the ThingAdmin for execution. Does nothing if no ThingAdmin is bound.
     * 
     * @param params - The parameters.
     */
    public void exec(ExecutionParameters params) {
        final ThingAdmin synchThingAdmin = this.thingAdmin;

        if (synchThingAdmin != null) {

            // A null argument list is passed as a null array, not an empty one.
            List<Object> arguments = params.getArguments();

            synchThingAdmin.exec(params.getReplyTo(),
                                 params.getCorrelationId(),
                                 params.getThingId(),
                                 params.getFeatureId(),
                                 params.getMessageSubject(),
                                 arguments == null ? null : arguments.toArray());
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    @Override
    public void execResult(String replyTo,
                           String correlationID,
                           String thingId,
                           String featureId,
                           Object result,
                           long timestamp) {
        // Success and failure share one completion path. The response holds either a result or an
        // error, and the other is null.
        notifyExecCompleted(correlationID, result, null);
    }

    @Override
    public void execFailed(String replyTo,
                           String correlationID,
                           String thingId,
                           String featureId,
                           Throwable error,
                           long timestamp) {
        notifyExecCompleted(correlationID, null, error);
    }

    /**
     * Handles the result of the execution of a message.
     * 
     * @param correlationID - The id of the current message.
     * @param result - The result of the message management.
     * @param error - The error from the message management.
     */
    void notifyExecCompleted(String correlationID, Object result, Throwable error) {
        // Removing the entry before completing means each future is completed at most once.
        // Results with no registered or already-consumed correlation id are only logged.
        CompletableFuture<ExecutionResponse> future = executionResults.remove(correlationID);
        if (future != null) {
            future.complete(new ExecutionResponse(result, error));
        }
        LOGGER.debug("Result for message {} executed with {}.", correlationID, result);
    }

    /**
     * Expect response for specific request
     * 
     * @param correlationID - The correlation id.
     * @param future - A {@link CompletableFuture} that should be completed when the response is received.
     */
    public void expectResponse(String correlationID, CompletableFuture<ExecutionResponse> future) {
        // The future must be registered before exec is called. Otherwise a fast result finds no
        // entry and is lost. A duplicate correlation id replaces the earlier future, which then
        // never completes.
        executionResults.put(correlationID, future);
    }

    /**
     * Adds a {@link EventListener} to the ThingAdmin.
     * 
     * @param eventListener - The listener to be added.
     */
    public void addEventListener(EventListener eventListener) {
        // Unlike the other accessors, this does not check for an unbound ThingAdmin and throws
        // NullPointerException when none is bound.
        thingAdmin.addEventListener(eventListener);
    }

    /**
     * Removes a {@link EventListener} from the ThingAdmin.
     * 
     * @param eventListener - The listener to be removed.
     */
    public void removeEventListener(EventListener eventListener) {
        thingAdmin.removeEventListener(eventListener);
    }
}
