/*
 * Bridges a local ThingAdmin registry to an MQTT broker using the Ditto protocol. On activation, a
 * single-thread executor connects the Paho async client. Each connect or reconnect resubscribes
 * every topic in the shared subscriptions list and publishes an empty message on
 * edge/thing/request. A reply on edge/thing/response sets the tenant and device ids; a change
 * there registers a Config service and attaches this agent to ThingAdmin as event and exec
 * listener. From then on, thing changes are published as Ditto events, and live messages on
 * per-thing command topics become ThingAdmin.exec calls whose results return through
 * execResult/execFailed. Every send goes through the executor and a one-permit semaphore.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.things.agent.EventListener;
import com.zalnoren.mbs.services.things.agent.ExecListener;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.ThingAdmin;
import com.zalnoren.mbs.services.things.agent.Type;
import com.zalnoren.mbs.services.things.agent.config.Config;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsExceptionFactory;
import com.zalnoren.mbs.services.things.agent.utils.DittoCommandUtils;
import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.ditto.json.JsonFactory;
import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.protocol.Adaptable;
import org.eclipse.ditto.protocol.ProtocolFactory;
import org.eclipse.ditto.protocol.TopicPath;
import org.eclipse.ditto.things.model.ThingId;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Declared with no service interfaces, so the only service it offers is the Config registered in
 * registerConfiguration; immediate, so it activates and connects without waiting for a consumer.
 */
@Component(immediate = true,
        configurationPid = ThingsAgentConfiguration.CONFIGURATION_PID,
        service = {})
public class ThingsAgent implements EventListener, ExecListener, MqttCallbackExtended, ThingsAgentConstants {

    /**
     * MQTT client.
     */
    private MqttAsyncClient client;

    /**
     * Gateway's device id.
     */
    private String deviceId;

    /**
     * Gateway's tenant id.
     */
    private String tenantId;

    // Typed view of the component properties; when it is null the connect task in activateSecure
    // returns and no client is created.
    private ThingsAgentConfiguration thingsAgentConfiguration;

    /**
     * The owner bundle context.
     */
    private BundleContext bundleContext;

    /**
     * Service registration instance.
     */
    private ServiceRegistration<Config> configServiceRegistration;

    /**
     * {@link ThingAdmin} instance.
     */
    private ThingAdmin thingAdmin;

    /**
     * Thread pool for async tasks.
     */
    private ExecutorService executorService;

    // Topics the client should hold, replayed by connectCompleteSecure on each connect. Index 0 is
    // the configuration reply topic added in activateSecure, which unsetThingAdmin relies on when
    // it skips the first entry; per-thing entries have the form command//<thingId>/req/#.
    private final List<String> subscriptions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Attach point to the permission sub-system.
     */
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    /**
     * Semaphore to limit the number of concurrently pending MQTT publications.
     */
    private final Semaphore tooManyPublishes = new Semaphore(1);

    //----------------------------------------------------------------------------------------------------------------------------------
    // OSGi service handling
    //----------------------------------------------------------------------------------------------------------------------------------

    @Activate
    void activate(BundleContext bundleContext, Map<String, Object> config) {
        // When a security manager is installed, the work runs inside doPrivileged so it is checked
        // against this bundle's permissions rather than the caller's; the same pattern wraps each
        // public callback below.
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                activateSecure(bundleContext, config);
                return null;
            });
        } else {
            activateSecure(bundleContext, config);
        }
    }

    // Stores the context and configuration, seeds the subscription list, then connects on the
    // executor so activation never waits for the broker; topic subscriptions and the configuration
    // request happen later in connectCompleteSecure.
    void activateSecure(BundleContext bundleContext, Map<String, Object> config) {
        this.bundleContext = bundleContext;
        thingsAgentConfiguration = Configurable.createConfigurable(ThingsAgentConfiguration.class, config);
        // Added before any connect so it is the first topic subscribed and stays at index 0.
        subscriptions.add("edge/thing/response");
        // A single thread, so the connect, thing subscriptions from subscribeThings and every
        // publish from send run one at a time in submission order.
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // a configuration without the required url is refused (Configurable logs why): no connection
            if (thingsAgentConfiguration == null) {
                return;
            }
            try {
                MqttConnectOptions opts = new MqttConnectOptions();
                // Keep-alive is in seconds. Automatic reconnect calls connectComplete again with
                // reconnect set to true, and a clean session drops broker-side subscriptions,
                // which is why connectCompleteSecure resubscribes the whole list every time.
                opts.setKeepAliveInterval(20);
                opts.setAutomaticReconnect(true);
                opts.setCleanSession(true);
                this.setUserNameAndPassword(opts);
                // A generated client id with in-memory persistence, so in-flight QoS state is not
                // kept across restarts.
                client = new MqttAsyncClient(thingsAgentConfiguration.url(), MqttClient.generateClientId(), new MemoryPersistence());
                client.setCallback(this);
                // Waits up to 5 s; a refusal or timeout is logged and the task ends, leaving the
                // client assigned but not connected.
                client.connect(opts).waitForCompletion(5000L);
            } catch (MqttException e) {
                LOGGER.error("Unable to establish MQTT connection!", e);
            }
        });
    }

    // Copies only non-null credentials, so an absent username or password leaves the option unset.
    private void setUserNameAndPassword(MqttConnectOptions opts) {
        String userName = thingsAgentConfiguration.username();
        String password = thingsAgentConfiguration.password();

        if (userName != null) {
            opts.setUserName(userName);
        }
        if (password != null) {
            opts.setPassword(password.toCharArray());
        }
    }

    @Deactivate
    void deactivate() {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                deactivateSecure();
                return null;
            });
        } else {
            deactivateSecure();
        }
    }

    // Teardown order: detach the listeners first so no new events are queued, stop the executor
    // (shutdownNow drops queued publishes and interrupts the running one), withdraw the Config
    // service, then unsubscribe, disconnect and close the client.
    private void deactivateSecure() {
        ThingAdmin taLocal = thingAdmin;
        if (taLocal != null) {
            taLocal.removeEventListener(this);
            taLocal.removeExecListener(this);
        }
        executorService.shutdownNow();
        if (configServiceRegistration != null) {
            configServiceRegistration.unregister();
        }
        // Broker-side cleanup is done only when the client is currently connected.
        if ((client != null) && client.isConnected()) {
            try {
                client.unsubscribe(subscriptions.toArray(new String[0])).waitForCompletion(5000L);
            } catch (MqttException e) {
                LOGGER.warn("[TA Mqtt] Failed to unsubscribe during deactivate!", e);
            }
            try {
                // A quiesce timeout of 0 disconnects without waiting for in-flight work; if that
                // fails, a forced disconnect is tried with a 5 s disconnect timeout.
                client.disconnect(/*timeout*/0L).waitForCompletion(5000L);
            } catch (MqttException e) {
                try {
                    client.disconnectForcibly(/*timeout*/0L, /*timeout*/5000L);
                } catch (MqttException ed) {
                    LOGGER.warn("[TA Mqtt] Failed to (forcibly) disconnect!", ed);
                }
            }
            try {
                // Paho's close releases the client's resources and requires a disconnected client,
                // which the steps above attempt.
                client.close();
                LOGGER.info("[TA Mqtt] MQTT connection closed.");
            } catch (MqttException e) {
                LOGGER.warn("[TA Mqtt] Unable to release the established MQTT connection!", e);
            }
        }
    }

    // Optional dynamic reference, so ThingAdmin may be bound before or after the tenant id is
    // known. The listeners are attached here only when tenantId is already set; otherwise
    // registerConfiguration attaches them once the configuration reply arrives.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL,
            policy = ReferencePolicy.DYNAMIC)
    void setThingAdmin(ThingAdmin ta) {
        this.thingAdmin = ta;
        if (tenantId != null) {
            ta.addEventListener(this);
            ta.addExecListener(this);
            subscribeThings(ta);
        }
    }

    // The things registered before the listeners were added get their command topic too (on the
    // executor: this may run on the MQTT client's callback thread, which subscribe must not block).
    private void subscribeThings(ThingAdmin ta) {
        // Ids whose command topic is already listed are skipped, so repeated calls (from
        // setThingAdmin and from each registerConfiguration) do not subscribe a thing twice.
        executorService.execute(() -> ta.things().stream()
                .filter(id -> !subscriptions.contains("command//" + id + "/req/#")).forEach(this::subscribe));
    }

    // With a dynamic reference, the admin being unbound may not be the current one. Broker cleanup
    // and clearing the field happen only for the current admin, while listeners are removed from
    // ta in every case.
    void unsetThingAdmin(ThingAdmin ta) {
        if ((thingAdmin == ta) && (client != null) && client.isConnected()) {
            try {
                // do not unsubscribe from things agent configuration subscription
                String[] topics = Arrays.stream(subscriptions.toArray(new String[0])).skip(1L).toArray(String[]::new);
                client.unsubscribe(topics).waitForCompletion(5000L);
                // The list is pruned only after the broker acknowledges; if that fails, the topics
                // stay listed and are resubscribed on the next connect.
                subscriptions.removeAll(Arrays.asList(topics));
            } catch (MqttException e) {
                LOGGER.warn("[TA Mqtt] Failed to unsubscribe during ThingAdmin destruction!", e);
            }
        }
        ta.removeEventListener(this);
        ta.removeExecListener(this);
        if (this.thingAdmin == ta) {
            this.thingAdmin = null;
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    // ThingsAgent process
    //----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void thingUnregistered(String thingId, Type model, long timestamp) {
        LOGGER.debug("[TA Mqtt] Thing unregistered {}", thingId);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                this.unsubscribe(thingId);
                return null;
            });
        } else {
            this.unsubscribe(thingId);
        }
    }

    @Override
    public void thingRegistered(Thing thing, long timestamp) {
        LOGGER.debug("[TA Mqtt] Thing registered {}", thing.id());

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                thingRegisteredSecure(thing, timestamp);
                return null;
            });
        } else {
            thingRegisteredSecure(thing, timestamp);
        }
    }

    // Existing features are published one by one as modify events, passing a null model, before
    // the thing's command topic is subscribed. Each call goes through the public featureAdded, so
    // each is logged and wrapped again.
    private void thingRegisteredSecure(Thing thing, long timestamp) {
        thing.features().forEach((name, feature) -> featureAdded(thing.id(), null, feature, timestamp));
        subscribe(thing.id());
    }

    @Override
    public void thingAttributeChange(String thingId, Type model, String key, Object value, long timestamp) {
        LOGGER.debug("[TA Mqtt] Attribute changed {} -> {} = {}", thingId, key, value);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                thingAttributeChangeSecure(thingId, key, value);
                return null;
            });
        } else {
            thingAttributeChangeSecure(thingId, key, value);
        }
    }

    private void thingAttributeChangeSecure(String thingId, String key, Object value) {
        // Example: key serial on thing ns:dev becomes a modify of /attributes/serial, published by
        // event on e/<tenantId>/ns:dev.
        this.event(DittoCommandUtils.modify(thingId, "/attributes/" + key, DittoUtils.toJsonValue(value)));
    }

    @Override
    public void propertyChanged(String thingId, Type model, String featureId, Type[] definition, String key, Object value, long timestamp) {
        LOGGER.debug("[TA Mqtt] Property changed {}:{} -> {} = {}", thingId, featureId, key, value);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                propertyChangedSecure(thingId, featureId, key, value);
                return null;
            });
        } else {
            propertyChangedSecure(thingId, featureId, key, value);
        }
    }

    private void propertyChangedSecure(String thingId, String featureId, String key, Object value) {
        Adaptable adaptable;
        // Keys under events/ are sent as feature outbox messages instead of stored properties:
        // events/alarm sends subject alarm. Any other key modifies
        // /features/<featureId>/properties/<key>.
        if (isEventProperty(key)) {
            adaptable = DittoCommandUtils.outboxMessage(thingId, featureId, getEventProperty(key), DittoUtils.toJsonValue(value));
        } else {
            adaptable = DittoCommandUtils.modify(thingId, "/features/" + featureId + "/properties/" + key, DittoUtils.toJsonValue(value));
        }

        this.event(adaptable);
    }

    private static boolean isEventProperty(String key) {
        return key.startsWith("events/");
    }

    private static String getEventProperty(String key) {
        return key.substring("events/".length());
    }

    @Override
    public void featureRemoved(String thingId, Type model, String featureId, Type[] definition, long timestamp) {
        LOGGER.debug("[TA Mqtt] Feature removed {}:{}", thingId, featureId);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                featureRemovedSecure(thingId, featureId);
                return null;
            });
        } else {
            featureRemovedSecure(thingId, featureId);
        }
    }

    private void featureRemovedSecure(String thingId, String featureId) {
        // Deletes the whole feature path /features/<featureId> on the thing.
        this.event(DittoCommandUtils.delete(thingId, "/features/" + featureId));
    }

    @Override
    public void featureAdded(String thingId, Type model, Feature feature, long timestamp) {
        LOGGER.debug("[TA Mqtt] Feature registered {}:{}", thingId, feature.id());

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                featureAddedSecure(thingId, feature);
                return null;
            });
        } else {
            featureAddedSecure(thingId, feature);
        }
    }

    private void featureAddedSecure(String thingId, Feature feature) {
        // The converted Ditto feature supplies both the id used in the path and the JSON value, so
        // the feature is written in one modify.
        org.eclipse.ditto.things.model.Feature f = DittoUtils.toDittoFeature(feature);
        this.event(DittoCommandUtils.modify(thingId, "/features/" + f.getId(), f.toJson()));
    }

    @Override
    public void execResult(String replyTo, String correlator, String thingId, String featureId, Object result, long timestamp) {
        LOGGER.debug("[TA Mqtt] [{}] Operation executed {}:{}/{} -> {}", correlator, thingId, featureId, replyTo, result);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                execResultSecure(replyTo, correlator, thingId, featureId, result);
                return null;
            });
        } else {
            execResultSecure(replyTo, correlator, thingId, featureId, result);
        }
    }

    // replyTo is the reqId/action string built in exec. It is split at the first slash: r1/reset
    // gives request id r1 and subject reset, which pick the response topic and the message
    // subject. A replyTo must contain a slash, or substring throws.
    private void execResultSecure(String replyTo, String correlator, String thingId, String featureId, Object result) {
        int p = replyTo.indexOf('/');
        String reqId = replyTo.substring(0, p);
        String subject = replyTo.substring(p + 1);
        this.response(reqId, DittoCommandUtils.okResponse(subject, correlator, thingId, featureId, DittoUtils.toJsonValue(result)));
    }

    @Override
    public void execFailed(String replyTo, String correlator, String thingId, String featureId, Throwable error, long timestamp) {
        LOGGER.warn("Fail to execute operation: {}:{}/{}", thingId, featureId, replyTo, error);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                execFailedSecure(replyTo, correlator, thingId, featureId, error);
                return null;
            });
        } else {
            execFailedSecure(replyTo, correlator, thingId, featureId, error);
        }
    }

    // Same split of replyTo as in execResultSecure, but builds an error response from the thrown
    // error.
    private void execFailedSecure(String replyTo, String correlator, String thingId, String featureId, Throwable error) {
        int p = replyTo.indexOf('/');
        String reqId = replyTo.substring(0, p);
        String subject = replyTo.substring(p + 1);
        this.response(reqId, DittoCommandUtils.errorResponse(subject, correlator, thingId, featureId, error));
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    // MqttCallbackExtended implementation
    //----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                deliveryCompleteSecure(token);
                return null;
            });
        } else {
            deliveryCompleteSecure(token);
        }
    }

    // Returns the permit taken in send, letting the next queued publish go ahead.
    private void deliveryCompleteSecure(IMqttDeliveryToken token) {
        tooManyPublishes.release();
        LOGGER.debug("[TA Mqtt] [Sent::{}] {}", client.getInFlightMessageCount(), token.getTopics());
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                messageArrivedSecure(topic, message);
                return null;
            });
        } else {
            messageArrivedSecure(topic, message);
        }
    }

    // The payload is decoded with the platform default charset and parsed as a JSON object. Every
    // error is caught and logged, because an exception thrown from a Paho messageArrived callback
    // shuts the connection down.
    private void messageArrivedSecure(String topic, final MqttMessage message) {
        try {

            String msg = new String(message.getPayload());
            LOGGER.debug("[TA Mqtt] [Received] [{}] {}", topic, msg);

            JsonObject json = JsonFactory.newObject(msg);
            // The configuration reply updates the ids; every other topic is treated as a possible
            // command.
            if (topic.equals("edge/thing/response")) {
                this.updateParams(json);
            } else if (!topic.endsWith("-response")) {
                String[] parts = topic.split("/");
                if ((parts.length >= 6) && ("req".equals(parts[3]) || "q".equals(parts[3]))) {
                    this.exec(parts[4], json);
                }
            }

        } catch (Throwable e) {
            LOGGER.error("Unable to process received MQTT message!", e);
        }
    }

    // Both ids are read and compared before acting, so one re-registration covers a change in
    // either. An identical reply after a reconnect causes none.
    private void updateParams(final JsonObject json) {
        boolean updated = false;
        String newTenantId = Utils.asString(json, "tenantId");
        updated |= !Objects.equals(tenantId, newTenantId);
        tenantId = newTenantId;
        String newDeviceId = Utils.asString(json, "deviceId");
        updated |= !Objects.equals(deviceId, newDeviceId);
        deviceId = newDeviceId;
        if (updated) {
            this.updateConfiguration();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        LOGGER.info("[TA Mqtt] {} to MQTT server: {}", reconnect ? "Reconnected" : "Connected", serverURI);

        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                connectCompleteSecure();
                return null;
            });
        } else {
            connectCompleteSecure();
        }
    }

    // Subscribes every listed topic at QoS 1 in one call without waiting for it, then publishes an
    // empty message on edge/thing/request; replies on edge/thing/response are handled by
    // updateParams.
    private void connectCompleteSecure() {
        String[] topics = subscriptions.toArray(new String[0]);
        int[] qos = new int[topics.length];
        Arrays.fill(qos, 1);
        try {
            client.subscribe(topics, qos);
            LOGGER.info("[TA Mqtt] Subscribed for MQTT topics: {}", subscriptions);
            client.publish("edge/thing/request", new MqttMessage());
            LOGGER.debug("[TA Mqtt] [Sent] {}", "edge/thing/request");
        } catch (MqttException e) {
            LOGGER.error("Failed to send the MQTT configuration messages!", e);
        }
    }

    // Only live-channel message commands that have a subject are handled; anything else is dropped
    // without a reply. The path must be /features/<featureId>/inbox/messages/..., or an
    // invalid-subject error is sent. A missing ThingAdmin or an unknown thing also produces an
    // error response instead of an exec.
    private void exec(String reqId, JsonObject value) {
        TopicPath tp = ProtocolFactory.newTopicPath(Utils.asString(value, "topic"));
        if (tp.getChannel() == TopicPath.Channel.LIVE &&
                tp.getCriterion() == TopicPath.Criterion.MESSAGES && tp.getSubject().isPresent()) {
            String correlationId = Utils.asString(value, "headers", "correlation-id");
            String path = Utils.asString(value, "path");
            if (path.startsWith("/features/") && path.indexOf("/inbox/messages/") > 0) {
                // The local thing id is namespace:name from the topic path, e.g. ns and dev give
                // ns:dev.
                String thingId = ThingId.of(tp.getNamespace(), tp.getEntityName()).toString();
                ThingAdmin taLocal = thingAdmin;
                if (taLocal == null) {
                    LOGGER.error("ThingAdmin service is missing. " + "Unable to process request with id: {}", correlationId);
                    this.response(reqId, DittoCommandUtils.errorResponse(tp, correlationId, path, ThingsExceptionFactory.newMessageExecutionFailed("The ThingAdmin service is missing.")));
                } else if (taLocal.thing(thingId) == null) {
                    LOGGER.error("The Thing with ID '{}' could not be found!", thingId);
                    this.response(reqId, DittoCommandUtils.errorResponse(tp, correlationId, path, ThingsExceptionFactory.newThingNotFound(thingId)));
                } else {
                    // For /features/lamp/inbox/messages/on, splitting gives [empty, features,
                    // lamp, inbox, messages, on], so index 2 is the feature id.
                    String featureId = path.split("/")[2];
                    String action = tp.getSubject().get();
                    Object[] args = Utils.toValues(value);

                    LOGGER.debug("[TA Mqtt] [{}] Operation execute {}:{}/{} -> {}", correlationId, thingId, featureId, action, args);
                    // The reply key reqId/action lets execResultSecure and execFailedSecure
                    // rebuild the response topic and subject later.
                    taLocal.exec(reqId + '/' + action, correlationId, thingId, featureId, action, args);
                }
            } else {
                this.response(reqId, DittoCommandUtils.errorResponse(tp, correlationId, path, ThingsExceptionFactory.newMessagesSubjectInvalid(path)));
            }
        }
    }

    // The topic is listed before the broker call, so if the subscribe fails or times out after 5 s
    // it is retried on the next connectComplete.
    private void subscribe(String id) {
        String topic = "command//" + id + "/req/#";
        subscriptions.add(topic);
        try {
            client.subscribe(topic, 1).waitForCompletion(5000L);
            LOGGER.info("[TA Mqtt] Subscribed for MQTT topic: {}", topic);
        } catch (MqttException e) {
            LOGGER.error("Failed to subscribe for MQTT topic: {}", topic, e);
        }
    }

    // The topic is removed from the list first, so a later reconnect does not resubscribe it even
    // if this broker unsubscribe fails.
    private void unsubscribe(String id) {
        String topic = "command//" + id + "/req/#";
        subscriptions.remove(topic);
        try {
            client.unsubscribe(topic).waitForCompletion(5000L);
            LOGGER.info("[TA Mqtt] Unsubscribed for MQTT topic: {}", topic);
        } catch (MqttException e) {
            LOGGER.error("Failed to unsubscribe for MQTT topic: {}", topic, e);
        }
    }

    // Events go to e/<tenantId>/<namespace>:<name>, e.g. tenant t1 and thing ns:dev give
    // e/t1/ns:dev; tenantId comes from updateParams.
    private void event(Adaptable req) {
        this.send(
                "e/" + tenantId + '/' +
                        req.getTopicPath().getNamespace() + ':' + req.getTopicPath().getEntityName(), req);
    }

    // The response topic carries the request id and HTTP status, e.g. command//ns:dev/res/r1/200;
    // the payload must hold a status, since the Optional is read with get.
    private void response(String reqId, Adaptable req) {
        String id = req.getTopicPath().getNamespace() + ':' + req.getTopicPath().getEntityName();
        this.send("command//" + id + "/res/" + reqId + '/' + req.getPayload().getHttpStatus().get().getCode(), req);
    }

    // Publishing runs on the executor, so callers never block and messages leave in call order. A
    // permit is awaited for up to 5 s; if none comes, a warning is logged and the publish still
    // goes ahead. The permit is returned by deliveryComplete on success, or in the handlers below
    // on failure.
    private void send(String topic, Adaptable req) {
        executorService.execute(() -> {
            try {
                if (!tooManyPublishes.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                    LOGGER.warn("[TA Mqtt] [Send::{}] Failed to acquire semaphore after {}ms",
                            client.getInFlightMessageCount(), 5000L);
                }
                String msg = ProtocolFactory.wrapAsJsonifiableAdaptable(req).toJsonString();
                LOGGER.debug("[TA Mqtt] [Send::{}] [{}] {}",
                        client.getInFlightMessageCount(), topic, msg);
                // A new MqttMessage defaults to QoS 1 in Paho, so completion means the broker
                // acknowledged it.
                IMqttDeliveryToken token = client.publish(topic, new MqttMessage(msg.getBytes()));
                try {
                    token.waitForCompletion(5000L);
                } catch (MqttException te) {
                    tooManyPublishes.release();
                    // After a completion timeout, the message is dropped from the client's
                    // in-flight store so it is not redelivered and does not keep taking an
                    // in-flight slot.
                    client.removeMessage(token);
                    LOGGER.debug("[TA Mqtt] [Discharge] [{}] {}", topic, msg);
                    LOGGER.error("Unable to send MQTT message due to timeout!", te);
                }
            } catch (Throwable e) {
                tooManyPublishes.release();
                LOGGER.error("Unable to send MQTT message!", e);
            }
        });
    }

    // Replaces the Config service so consumers see the new tenant and device ids; the old
    // registration is withdrawn first.
    void updateConfiguration() {
        if (this.configServiceRegistration != null) {
            this.configServiceRegistration.unregister();
        }
        this.registerConfiguration();
    }

    // Registers ThingsAgentConfig under id mbs.things.agent, then attaches the listeners to a
    // bound ThingAdmin and subscribes its things. This is where they are attached when ThingAdmin
    // was bound before the tenant id was known.
    void registerConfiguration() {
        LOGGER.info("[TA Mqtt] Register ThingAdmin configuration, tenantId: {}, deviceId: {}.", tenantId, deviceId);

        Dictionary<String, String> props = new Hashtable<>();
        props.put("id", "mbs.things.agent");
        configServiceRegistration = bundleContext.registerService(Config.class, new ThingsAgentConfig(tenantId, deviceId), props);
        ThingAdmin taLocal = thingAdmin;
        if (taLocal != null) {
            taLocal.addEventListener(this);
            taLocal.addExecListener(this);
            subscribeThings(taLocal);
        }
    }
}
