/*
 * Serves the ThingAdmin calls from a package-visible map of things keyed by thing id, and makes,
 * registers and tears down a FunctionalItemAdmin alongside the service. Changes reach event
 * listeners through the send methods and tell. Operation requests run on the activator's thread
 * pool: invoke finds the thing and feature, itemOf maps the feature back to a functional item, and
 * the outcome goes to the exec listeners. Ids carry item names in the %XX form made by encode and
 * read back by decode, and two optional LDAP filters decide which things and features are left
 * out.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.things.agent.EventListener;
import com.zalnoren.mbs.services.things.agent.ExecListener;
import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.ThingAdmin;
import com.zalnoren.mbs.services.things.agent.Type;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ThingAdmin service: holds the things made from the functional items, tells the event
 * listeners of their changes and runs the operations asked of their features.
 */
public class ThingAdminImpl implements ThingAdmin {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThingAdminImpl.class);

    /**
     * Upper-case digits for encode; decode accepts either case because Character.digit does.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The things, by thing id. */
    final Map<String, Thing> things = new ConcurrentHashMap<>();

    private final Activator activator;
    /**
     * Null when the configured filter is blank or invalid; the match methods then exclude nothing.
     */
    private final Filter thingExcludingFilter;
    private final Filter featureExcludingFilter;
    // Sets, so a listener added twice is told once.
    private final CopyOnWriteArraySet<EventListener> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Copy-on-write, so the exec loops run over a snapshot and a listener added or removed
     * meanwhile does not disturb them.
     */
    private final CopyOnWriteArraySet<ExecListener> execListeners = new CopyOnWriteArraySet<>();
    private final FunctionalItemAdmin fiAdmin;
    private final ServiceRegistration<ThingAdmin> registration;

    /**
     * Parses both filters, makes the FunctionalItemAdmin, registers this object as the ThingAdmin
     * service with no properties, and only then starts the item admin.
     */
    ThingAdminImpl(Activator activator, ThingAdminConfiguration configuration) {
        this.activator = activator;
        this.thingExcludingFilter = filter(configuration.thingExcludingFilter());
        this.featureExcludingFilter = filter(configuration.featureExcludingFilter());
        this.fiAdmin = new FunctionalItemAdmin(this, activator);
        this.registration = activator.bc().registerService(ThingAdmin.class, this, new Hashtable<String, Object>());
        fiAdmin.start();
    }

    /**
     * Bad LDAP syntax is logged and gives no filter, so a typo turns exclusion off instead of
     * making the constructor throw.
     */
    private static Filter filter(String ldap) {
        if (ldap == null || ldap.trim().isEmpty()) {
            return null;
        }
        try {
            return FrameworkUtil.createFilter(ldap);
        } catch (InvalidSyntaxException e) {
            LOGGER.warn("Invalid excluding filter {} is ignored", ldap, e);
            return null;
        }
    }

    /**
     * Withdraws the service before its state is torn down; unregistering a service already
     * unregistered throws IllegalStateException, which is swallowed here.
     */
    void destroy() {
        try {
            registration.unregister();
        } catch (IllegalStateException e) {
            // already unregistered
        }
        fiAdmin.destroy();
        things.clear();
    }

    FunctionalItemAdmin fiAdmin() {
        return fiAdmin;
    }

    // ---
    // ThingAdmin
    // ---

    @Override
    public String tenantId() {
        // Looked up in the activator's config on each call rather than cached, as is the gateway
        // id below.
        return activator.config().get("tenantId");
    }

    @Override
    public String gatewayId() {
        return activator.config().get("gatewayId");
    }

    @Override
    public List<String> things() {
        // A copy of the keys, so the caller's list does not change as things come and go.
        return new ArrayList<>(things.keySet());
    }

    @Override
    public Thing thing(String thingId) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        return thingId == null ? null : things.get(thingId);
    }

    /**
     * Invokes the operation of the functional item behind the feature on a pool thread; the exec
     * listeners get the result or the error with the caller's replyTo and correlation id.
     */
    @Override
    public void exec(final String replyTo, final String correlationId, final String thingId,
            final String featureId, final String operation, final Object[] args) {
        // exec returns before the operation runs; the caller learns the outcome only through the
        // exec listeners.
        activator.threadPoolManager().execute(() -> {
            try {
                Object result = invoke(thingId, featureId, operation, args);
                long now = System.currentTimeMillis();
                for (ExecListener l : execListeners) {
                    l.execResult(replyTo, correlationId, thingId, featureId, result, now);
                }
            } catch (Throwable t) {
                // An InvocationTargetException from invokeOperation is unwrapped to its cause so
                // listeners see the operation's own error; the IllegalArgumentExceptions of invoke
                // reach them as they are.
                Throwable error = t instanceof InvocationTargetException ? t.getCause() : t;
                LOGGER.debug("Operation {} of feature {} of thing {} failed", operation, featureId, thingId, error);
                long now = System.currentTimeMillis();
                for (ExecListener l : execListeners) {
                    l.execFailed(replyTo, correlationId, thingId, featureId, error, now);
                }
            }
        }, "ThingAdmin exec " + operation);
    }

    /**
     * Resolves thing, feature and item in turn and throws IllegalArgumentException at the first
     * one missing; a null featureId counts as missing.
     */
    private Object invoke(String thingId, String featureId, String operation, Object[] args)
            throws InvocationTargetException {
        Thing thing = thing(thingId);
        if (thing == null) {
            throw new IllegalArgumentException("No such thing: " + thingId);
        }
        Feature feature = featureId == null ? null : thing.features().get(featureId);
        if (feature == null) {
            throw new IllegalArgumentException("No such feature: " + featureId + " of thing " + thingId);
        }
        FunctionalItem item = itemOf(thing, feature);
        if (item == null) {
            throw new IllegalArgumentException("No functional item for feature " + featureId + " of thing " + thingId);
        }
        // Null args become an empty array, so invokeOperation always gets an array.
        return fiAdmin.invokeOperation(item, operation, args == null ? new Object[0] : args);
    }

    /**
     * The item behind a feature: the item.uid attribute of a mapped feature, the thing's own item
     * for its main feature, else the item whose UID the feature id encodes.
     */
    private FunctionalItem itemOf(Thing thing, Feature feature) {
        // Step one: a feature whose attributes property is a map holding a String item UID is
        // looked up by that UID.
        Object attributes = feature.properties() == null ? null
                : feature.properties().get(FIConstants.FEATURE_PROPERTY_ATTRIBUTES);
        if (attributes instanceof Map) {
            Object uid = ((Map<?, ?>) attributes).get(FIConstants.ITEM_UID_ATTRIBUTE);
            if (uid instanceof String) {
                return fiAdmin.findFunctionalItem((String) uid);
            }
        }
        // Step two: for the thing's main feature, compared by identity, the UID is the decoded
        // part of the thing id after the gateway id and colon; gateway gw and thing gw:a%2Fb give
        // UID a/b.
        String prefix = gatewayId() + ':';
        if (thing instanceof ThingExt && ((ThingExt) thing).getMainFeature() == feature
                && thing.id().startsWith(prefix)) {
            return fiAdmin.findFunctionalItem(decode(thing.id().substring(prefix.length())));
        }
        // Step three: any other feature id is itself the encoded UID.
        return fiAdmin.findFunctionalItem(decode(feature.id()));
    }

    @Override
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void addExecListener(ExecListener listener) {
        execListeners.add(listener);
    }

    @Override
    public void removeExecListener(ExecListener listener) {
        execListeners.remove(listener);
    }

    // ---
    // ids
    // ---

    /**
     * The thing id of a name: the gateway id, ':' and the encoded name.
     */
    String toThingId(String name) {
        // Gateway gw and name a/b give gw:a%2Fb; the gateway id itself is not encoded.
        return gatewayId() + ':' + encode(name);
    }

    /**
     * Escapes '%', '/', control characters and non-ASCII characters as %XX (UTF-8), so the text
     * can be a thing id's name or a feature id.
     */
    static String encode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '%' is escaped so decode never takes a literal percent sign for an escape, and '/'
            // so the result holds no slash.
            if (c == '%' || c == '/' || c < 0x20 || c >= 0x7F) {
                int end = i + 1;
                // A high surrogate is encoded with the next char, so a supplementary character
                // becomes its four UTF-8 bytes: U+1F600 gives %F0%9F%98%80.
                if (Character.isHighSurrogate(c) && end < text.length()) {
                    end++;
                }
                for (byte b : text.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    // The masks undo sign extension of negative bytes: é is bytes C3 A9, and
                    // (byte) 0xC3 >> 4 & 0xF is C, so é becomes %C3%A9.
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Undoes encode.
     */
    static String decode(String text) {
        // Text without '%' comes back as the same string, skipping the byte buffer.
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only '%' followed by two hex digits is an escape, and i + 2 < length ensures both
            // exist, so 100% or %G1 keep their '%'.
            if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
                    && Character.digit(text.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Plain chars go back to UTF-8 bytes so they join the escaped bytes in one decode
                // at the end; a%2Fb yields bytes a, /, b and so a/b.
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---
    // excluding filters
    // ---

    boolean matchThingExcludingFilter(String thingId, Type model) {
        if (thingExcludingFilter == null) {
            return false;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("thingId", thingId);
        if (model != null) {
            // definition is set only when there is a model, as id:version, so a filter on
            // definition does not match a thing without one.
            props.put("definition", model.id() + ':' + model.version());
        }
        return thingExcludingFilter.matches(props);
    }

    boolean matchFeatureExcludingFilter(String thingId, Type model, String featureId, Type[] definition,
            Map<String, Object> properties) {
        if (featureExcludingFilter == null) {
            return false;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("thingId", thingId);
        props.put("featureId", featureId);
        if (definition != null) {
            // Each definition type becomes one id:version string in a list, and an OSGi filter on
            // a list attribute matches if any element matches.
            List<String> defs = new ArrayList<>();
            for (Type t : definition) {
                defs.add(t.id() + ':' + t.version());
            }
            props.put("definition", defs);
        }
        return featureExcludingFilter.matches(props);
    }

    // ---
    // changes
    // ---

    /**
     * A tags or name change of an item: stored in the configuration section of its feature and
     * told as a property change.
     */
    void tagsOrNameChanged(FunctionalItemData itemData, String propertyName, Object value) {
        // Items with no thing id belong to the thing whose id is built from the fixed name
        // edge:services:runtime.
        String thingId = itemData.getThingId();
        if (thingId == null) {
            thingId = toThingId("edge:services:runtime");
        }
        Thing thing = things.get(thingId);
        // A change for a thing or feature not present, or for a feature without properties, is
        // dropped with no event.
        if (thing == null) {
            return;
        }
        Feature feature = thing.features().get(itemData.getFeatureId());
        if (feature == null || feature.properties() == null) {
            return;
        }
        // Makes the configuration section on the first change and reuses it for later ones.
        @SuppressWarnings("unchecked")
        Map<String, Object> configuration = (Map<String, Object>) feature.properties().computeIfAbsent(
                FIConstants.FEATURE_PROPERTY_CONFIGURATION,
                k -> Collections.synchronizedMap(new HashMap<String, Object>()));
        configuration.put(propertyName, value);
        // The event path is the configuration prefix plus the property name, and the time is the
        // moment of this change.
        sendPropertyChangedEvent(thing.id(), thing.model(), feature.id(), feature.definition(),
                FIConstants.CONFIGURATION_PROPERTY_PREFIX + propertyName, value, System.currentTimeMillis());
    }

    void sendThingAddedEvent(Thing thing) {
        // Each send method reads the clock once, so every listener sees the same time for one
        // event.
        long now = System.currentTimeMillis();
        tell(l -> l.thingRegistered(thing, now));
    }

    void sendThingRemovedEvent(String thingId, Type model) {
        long now = System.currentTimeMillis();
        tell(l -> l.thingUnregistered(thingId, model, now));
    }

    void sendFeatureAddedEvent(Thing thing, Feature feature) {
        long now = System.currentTimeMillis();
        tell(l -> l.featureAdded(thing.id(), thing.model(), feature, now));
    }

    void sendFeatureRemovedEvent(String thingId, Type model, String featureId, Type[] definition) {
        long now = System.currentTimeMillis();
        tell(l -> l.featureRemoved(thingId, model, featureId, definition, now));
    }

    void sendPropertyChangedEvent(String thingId, Type model, String featureId, Type[] definition,
            String path, Object value, long timestamp) {
        // Here the caller supplies the timestamp instead.
        tell(l -> l.propertyChanged(thingId, model, featureId, definition, path, value, timestamp));
    }

    /** Tells each event listener; one that fails is logged and the others are still told. */
    private void tell(Consumer<EventListener> event) {
        // Only RuntimeException is caught; an Error from a listener stops the loop and reaches the
        // caller.
        for (EventListener l : eventListeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                LOGGER.warn("Event listener {} failed", l, e);
            }
        }
    }
}
