/*
 * Base home item that is tied to one linked FunctionalItem uid and listens to FunctionalItem
 * events as an OSGi EventHandler. Its topics and LDAP filter come from
 * getEventPropertiesAggregate, which subclasses extend. Each incoming event is moved onto the
 * admin's executor and sent to an overridable per-topic handler. The item removes itself through
 * HomeItemAdmin when a remove operation reports its linked uid. Static and protected helpers build
 * LDAP filters, collect uids, and run closures against services found by uid.
 */
package com.welvera.domovea.homeitems.impl;

import com.google.common.base.Strings;
import com.google.gson.internal.LinkedTreeMap;
import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.services.impl.HomeItemAdminImpl;
import com.welvera.domovea.homeitems.utils.EventPropertiesAggregate;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithExternalId;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * HomeItem implementation.
 *
 */
public class HomeItemImpl
extends AbstractExtendedFunctionalItemWithExternalId
implements HomeItem, EventHandler {
    /**
     * Null while the item is not subscribed. subscribeToEvents sets it on the first registration
     * and reuses it later; unsubscribeToEvents clears it under the object's monitor.
     */
    private ServiceRegistration<?> eventServiceRegistration = null;

    /**
     * Persisted and published as a registration property. It is the key that
     * filterOperationRemove, getWithLinkedService and the group exclusion filters match on.
     */
    @PropertyOption(name = "linkedFunctionalItemUid", isPersistable = true, isRegistrationProperty = true)
    protected String linkedFunctionalItemUid;
    protected GroupAdmin groupAdmin;
    protected HomeItemAdmin homeItemAdmin;

    /**
     * Constructor. Store basic informations.
     *
     * @param uid The FunctionalItem uid
     * @param properties The FunctionalItem properties
     * @param hia The HomeItemAdmin service
     * @param ga The GroupAdmin service
     */
    public HomeItemImpl(String uid, Map<String, ?> properties, HomeItemAdmin hia, GroupAdmin ga) {
        // hia is cast to ExtendedFunctionalItemFactory, so the HomeItemAdmin passed in must
        // implement that type as well, or construction fails with a ClassCastException.
        super(uid, (Map) properties, (ExtendedFunctionalItemFactory) hia);
        homeItemAdmin = hia;
        groupAdmin = ga;
    }

    // 
    // HomeItem creation ---------------------------------------------------------------------------------------------
    // 
    @Override
    public String getLinkedFunctionalItemUid() {
        return linkedFunctionalItemUid;
    }

    // For internal use : can only be set once
    protected void setLinkedFunctionalItemUid(String uid) {
        // Only the first non-null value sticks, and later calls are ignored. A call with null
        // leaves the field unset, so a later call can still set it.
        if (linkedFunctionalItemUid == null) {
            linkedFunctionalItemUid = uid;
            // The value is stored as a property first and then announced as an attribute change,
            // so listeners see the value that has already been stored.
            storeProperty("linkedFunctionalItemUid", linkedFunctionalItemUid);
            attributeChanged("linkedFunctionalItemUid", linkedFunctionalItemUid);
        }
    }

    // 
    // Registration --------------------------------------------------------------------------------------------------
    // 
    @Override
    protected void registerCallback() {
        super.registerCallback();
        // Only newly created items run onCreate and subscribe here. Existing items subscribe
        // through start(), and subscribeToEvents updates rather than duplicates a registration if
        // both run.
        if (isItemJustCreated()) {
            onCreate();
            subscribeToEvents();
        }
    }

    @Override
    protected void unregister(boolean clean) {
        // The event handler is removed first, so no new events are handled during onClean and the
        // parent unregister.
        unsubscribeToEvents();
        if (clean) {
            onClean();
        }
        // ATTENTION
        // Doit être à la fin pour déregistrer la classe parent à la fin
        super.unregister(clean);
    }

    // Code exécuté lors de la création
    protected void onCreate() {
        ((HomeItemAdminImpl)homeItemAdmin).addType(this);
    }

    // Code exécuté lors du remove
    protected void onClean() {
        ((HomeItemAdminImpl)homeItemAdmin).removeType(this);
    }

    /**
     * Basic start. Subscribes to events.
     */
    public void start() {
        // start() can be called more than once: later calls update the handler's topics and filter
        // in place.
        logDebug("Start()");
        subscribeToEvents();
    }


    // 
    // Events --------------------------------------------------------------------------------------------------------
    // 
    protected void subscribeToEvents() {
        logDebug("subscribeToEvents()");
        // The aggregate is rebuilt on every call, so subclasses' current filters are used. If the
        // resulting dictionary is empty, nothing is registered or changed, and an existing
        // registration keeps its old properties.
        Dictionary<String, Object> eventProperties = getEventPropertiesAggregate().getEventProperties();
        if (!eventProperties.isEmpty()) {
            logDebug("Event topic = \n\n{}\n", eventProperties.get("event.topics"));
            logDebug("Event filter = \n\n{}\n", eventProperties.get("event.filter"));
            if (eventServiceRegistration == null) {
                // Registers this object under the EventHandler interface name, so the OSGi event
                // admin passes events matching the topics and filter to handleEvent.
                eventServiceRegistration = bundleContext.registerService(EventHandler.class.getName(), this, eventProperties);
            }
            else {
                // The existing registration is updated with the new topics and filter, for example
                // after a group's member uids have changed.
                eventServiceRegistration.setProperties(eventProperties);
            }
        }
    }

    protected EventPropertiesAggregate getEventPropertiesAggregate() {
        // At this level only OPERATION_EXECUTED events matching the remove filter are requested;
        // subclasses add their own topics to this aggregate.
        EventPropertiesAggregate aggregate = new EventPropertiesAggregate();
        aggregate.addFilterOnTopic(
            filterOperationRemove(),
            "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"
        );
        return aggregate;    
    }

    /**
     * Catch OperationExecuted => Remove
     * Build the filter on the operation name "remove" and on the removed uid equal to the linked FunctionalItem uid.
     * 
     * @return The string filter, empty if no filter can be built on the uid
     */
    private String filterOperationRemove() {
        // Filter uid
        String uidFilter = LdapFilterUtils.stringEqual("remove", linkedFunctionalItemUid);
        // The filter needs both clauses: operation.name=remove AND remove equal to the linked uid.
        // With a linked uid of 123, only remove operations whose remove property is 123 get
        // through. If no uid clause can be built, an empty string is returned.
        if (!Strings.isNullOrEmpty(uidFilter)) {
            String operationFilter = LdapFilterUtils.stringEqual("operation.name", "remove");
            return LdapFilterUtils.stringWithOperatorAnd(Arrays.asList(operationFilter, uidFilter));
        }
        return "";
    }

    private void unsubscribeToEvents() {
        logDebug("unsubscribeToEvents()");
        ServiceRegistration<?> sr;
        // The field is read and cleared under the lock, so when calls run at the same time only
        // one of them gets the registration. unregister() is then called outside the lock.
        synchronized (this) {
            sr = eventServiceRegistration;
            eventServiceRegistration = null;
        }
        if (sr != null) {
            sr.unregister();
        }
    }

    /**
     * Events are not handled on the delivering thread. Each one is submitted to the admin's
     * executor, so handleEvent returns at once and the handlers may run on another thread. A null
     * event or a null topic is ignored.
     */
    public void handleEvent(Event event) {
        if (event != null) {
            String topic = event.getTopic();
            if (topic != null) {
                ExecutorService executorService = homeItemAdmin.getEventExecutor();
                switch (topic) {
                    case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED": {
                        executorService.submit(() -> {handleRegisteredEvent(event);});
                        break;
                    }
                    case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED": {
                        executorService.submit(() -> {handleUnregisteredEvent(event);});
                        break;
                    }
                    case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED": {
                        executorService.submit(() -> {handlePropertyChangedEvent(event);});
                        break;
                    }
                    case "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED": {
                        executorService.submit(() -> {handleOperationExecuted(event);});
                        break;
                    }
                    // Topics that were subscribed but have no handler are only logged at info
                    // level.
                    default:
                        logInfo("Topic unused ({})", topic);
                        break;
                }
            }
        }
    }

    /**
     * The base handlers below only log the source uid and details; subclasses override them to
     * react, as the group does for PROPERTY_CHANGED.
     */
    protected void handleRegisteredEvent(Event event) {
        String src = (String) event.getProperty("uid");
        if (src != null) {
            logDebug("handleRegisteredEvent SRC = {}", src);
        }
    }
    protected void handleUnregisteredEvent(Event event) {
        String src = (String) event.getProperty("uid");
        if (src != null) {
            logDebug("handleUnregisteredEvent SRC = {}", src);
        }
    }
    protected void handlePropertyChangedEvent(Event event) {
        String src = (String) event.getProperty("uid");
        if (src != null) {
            logDebug("handlePropertyChangedEvent SRC = {}", src);
        }
        String property = (String)event.getProperty("property.name");
        if (property != null) {
            logDebug("handlePropertyChangedEvent PROPERTY = {}", property);
        }
    }
    protected void handleOperationExecuted(Event event) {
        String src = (String) event.getProperty("uid");
        if (src != null) {
            logDebug("handleOperationExecuted SRC = {}", src);
        }
        String operation = (String) event.getProperty("operation.name");
        if (operation != null) {
            logDebug("handleOperationExecuted OPERATION = {}", operation);
            // Only the remove operation is acted on. The value of its "remove" property, the uid
            // of the removed FunctionalItem, is passed on.
            if (operation.equals("remove")) {
                handleOperationRemoved((String) event.getProperty("remove"));
            }
        }
    }
    protected void handleOperationRemoved(String removedFiUid) {
        // Removes this HomeItem when its linked FunctionalItem is removed
        if (removedFiUid != null
        &&  removedFiUid.equals(linkedFunctionalItemUid)) {
            homeItemAdmin.remove(getUID());
        }
    }

    // 
    // PropertyChanged -----------------------------------------------------------------------------------------------
    // 
    // Fires only when the value changed
    final <T> void fireUpdatedValue(String property, T newValue, T oldValue) {
        logDebug("fireUpdatedValue : {}, {}, {}", property, newValue, oldValue);
        // Objects.equals also handles nulls: (true, true) fires nothing, (true, false) fires
        // propertyChanged with its final flag set to true, and (null, null) fires nothing.
        if (!Objects.equals(newValue, oldValue)) {
            propertyChanged(property, newValue, oldValue, true);
        }
    }


    // 
    // -------------------------------------------------------------------------------------------- FILTER UTILS
    // 
    /**
     * Filter with propertyNames and uids
     * Sample :<p>
     *    (|(property.name=A)(property.name=B))(|(uid=C)(uid=D))
     *
     * @param propertyNames The List of fields needed for property.name
     * @param uids The list of uid to subscribe to
     * @return The filter string, null if one of the collections is empty
     */
    static String filterWithPropertiesAndUids(Collection<String> propertyNames, Collection<String> uids) {
        // Returns null when either collection is null or empty. Callers such as the group's
        // getEventPropertiesAggregate can therefore get null for a kind of member that has no
        // uids.
        if (isNotEmpty(propertyNames)
        &&  isNotEmpty(uids)) {
            // LinkedTreeMap keeps insertion order, so the property.name clause comes before the
            // uid clause, as in the sample.
            Map<String, Collection<String>> m = new LinkedTreeMap<>();
            m.put("property.name", propertyNames);
            m.put("uid", uids);
            return LdapFilterUtils.stringWithOperatorAndForPropertiesWithValues(m);
        }
        return null;
    }

    /**
     * Build filter to retrieve HomeItems UIDs
     * Sample with uid 123:<p>
     * (linkedFunctionalItemUid=123)
     *
     * @param uid The uid of the linked {@link FunctionalItem}
     * @return The list of the retrieved UIDs, empty if not found
     */
    protected final Set<String> getHomeItemUidsLinkedToItemWithUid(String uid) {
        Set<String> ret = new HashSet<>();
        String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", uid);
        // An empty filter gives an empty set and no lookup. An InvalidSyntaxException is logged,
        // and the set collected up to that point is returned.
        if (!filter.isEmpty()) {
            try {
                FIUtils.forEachServiceByFilter(
                    filter,
                    HomeItem.class,
                    bundleContext,
                    hi -> ret.add(hi.getUID())
                );
            }
            catch (InvalidSyntaxException e) {
                logError("getHomeItemUidsLinkedToItemWithUid({}) -> Exception\n{}", uid, e);
            }
        }
        return ret;
    }

    /**
     * Collect the uids of a set of FunctionalItem
     *
     * @param fis The FI items to explore
     * @return The list of uids
     */
    public static Set<String> collectUids(Set<? extends FunctionalItem> fis) {
        // A null input gives an empty set; duplicate UIDs collapse into one entry.
        Set<String> uids = new HashSet<>();
        if (fis != null) {
            for (FunctionalItem fi : fis) {
                uids.add(fi.getUID());
            }
        }
        return uids;
    }

    /**
     * Retrieves the uids of set of HomeItem
     *
     * @param his The list of HomeItem
     * @return The list of linkedFunctionalItem uids
     */
    public static Set<String> getLinkedItemUids(Set<? extends HomeItem> his) {
        // Returns linked FunctionalItem uids, not the HomeItems' own UIDs, skipping items whose
        // link is null. A null input gives an empty set.
        Set<String> uids = new HashSet<>();
        if (his != null) {
            for (HomeItem hi : his) {
                String uid = hi.getLinkedFunctionalItemUid();
                if (uid != null) {
                    uids.add(uid);
                }
            }
        }
        return uids;
    }

    // 
    // -------------------------------------------------------------------------------------------------- RUN WITH UID
    // 
    protected void withFunctionalItemByUid(String uid, FIUtils.WithServiceClosure<FunctionalItem> withServiceClosure) {
        // The error is logged when FIUtils.withServiceByUid returns false, and the result is not
        // passed back to the caller.
        if (!FIUtils.withServiceByUid(uid, FunctionalItem.class, bundleContext, withServiceClosure)) {
            logError("withFunctionalItemByUid({}) -> Error (called by {})", uid, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }
    protected void runWithLinkedGroup(FIUtils.WithServiceClosure<Group> withServiceClosure) {
        if (!runWithLinkedService(Group.class, withServiceClosure)) {
            logError("runWithLinkedGroup() -> Error (called by {})", Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }


    // 
    // WithLinkedService ---------------------------------------------------------------------------------------------
    // 
    public <T> boolean runWithLinkedService(Class<T> clazz, FIUtils.WithServiceClosure<T> run) {
        // Returns false, with an error log, when there is no linked uid or when the lookup throws
        // IllegalArgumentException. Otherwise the FIUtils result is returned.
        if (linkedFunctionalItemUid != null) {
            try {
                return FIUtils.withServiceByUid(linkedFunctionalItemUid, clazz, bundleContext, run);
            }
            catch (IllegalArgumentException e) {
                logError("runWithLinkedService({}) -> Exception\n{}", linkedFunctionalItemUid, e);
                return false;
            }
        }
        else {
            logError("runWithLinkedService(null) -> Error");
            return false;
        }
    }
    public <T, V> V getWithLinkedService(Class<T> clazz, FIUtils.WithServiceClosureReturn<T,V> get) {
        V result = null;
        // Unlike runWithLinkedService, this looks the service up by a uid LDAP filter. It returns
        // null when the filter is empty, on an InvalidSyntaxException, or when the closure itself
        // returns null. The value is cast to V without a check.
        String filter = LdapFilterUtils.stringEqual("uid", linkedFunctionalItemUid);
        if (!filter.isEmpty()) {
            try {
                result = (V) FIUtils.runServiceByFilter(filter, clazz, bundleContext, get);
            }
            catch (InvalidSyntaxException e) {
                logError("getWithLinkedService({}) -> Exception\n{}", clazz.getSimpleName(), e);
            }
        }
        else {
            logError("getWithLinkedService({}) -> Error: filter empty", clazz.getSimpleName());
        }
        return result;
    }

    // 
    // -------------------------------------------------------------------------------------------- TOOLS
    // 
    protected static boolean isNotEmpty(String str) {
        // Null and "" both count as empty.
        return !Strings.isNullOrEmpty(str);
    }
    protected static <T> boolean isNotEmpty(Collection<T> l) {
        // Null and empty collections both count as empty.
        if (l != null 
        && !l.isEmpty()) {
            return true;
        }
        return false;
    }
}
