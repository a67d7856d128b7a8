package com.zalnoren.mbs.impl.services.fim.core.tracker;

import com.zalnoren.mbs.framework.ExtServiceTrackerCustomizer;
import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemValidationUtil;
import com.zalnoren.util.ldap.LDAPFilterUtil;

import java.security.AccessControlContext;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks and provides fast access to the registered FunctionalItem and EventAdmin services.
 */
public final class FunctionalItemsTracker implements ExtServiceTrackerCustomizer {

	/**
	 * These characters have special meaning in LDAP filters, and the backslash is also the filter
	 * escape character.
	 */
	private static final String ILLEGAL_CHARACTERS = "()&|=!><~*/\\";
    
    /**
     * A filter for services of FunctionalItem type or EventAdmin.
     */
    private static final String SERVICE_FILTER =
    	  "(|(" + Constants.OBJECTCLASS + '=' + FunctionalItem.class.getName() + ")"
    	+ "(" + Constants.OBJECTCLASS + '=' + EventAdmin.class.getName() + "))";

    private static final String FI_UID_FILTER_PFX = "(uid=";

    private BundleContext bc;
    
    private ServiceTracker fiEventTracker;
    
    private EventAdmin eventAdmin;
    private ServiceReference eventAdminRef;
    
    /**
     * Map<UID, FunctionalItem>.
     * An item is registered iff {@code items.get(uid) != null}.
     * 
     * This map is guarded by {@link #lock}.
     */
    private final Map<String, FunctionalItem> items = new HashMap<String, FunctionalItem>();
    
    /**
     * Map<UID, ServiceReference>.
     * 
     * This map is guarded by {@link #lock}.
     */
    private final Map<String, ServiceReference<?>> refs = new HashMap<String, ServiceReference<?>>();

    /**
     * Map<UID, Map<PROP_KEY, PROP_VALUE>>
     * An item has cached properties iff {@code props.get(uid) != null}.
     * 
     * This map is guarded by {@link #lock}.
     */
    private final Map<String, Map<String, Object>> props = new HashMap<String, Map<String, Object>>();
    
    /**
     * Holds the registered listeners.
     */
    private final CopyOnWriteArrayList<FunctionalItemListener> listeners =
            new CopyOnWriteArrayList<FunctionalItemListener>();
    
    private final Object lock = new Object();
    
    /**
     * Starts the main tracker, that listens for services of type
     * {@link FunctionalItem} or {@link EventAdmin}
     * 
     * @param bundleContext a BundleContext
     */
    public void open(final BundleContext bundleContext) {
        this.bc = bundleContext;
        Filter filter = null;
        try {
            filter = bundleContext.createFilter(SERVICE_FILTER);
        } catch (InvalidSyntaxException ise) {
            // This shouldn't happen
    	    Log.errorEvent(ise.getMessage(), ise);
    	    // On a filter syntax error the tracker is never created, so a later close() would
    	    // throw a NullPointerException.
    	    return;
        }
        fiEventTracker = new ServiceTracker(bundleContext, filter, this);
        fiEventTracker.open();
    }
    
    public void close() {
        fiEventTracker.close();
    }
    
    /**
     * A new FunctionalItem service is registered.
     */
    public Object addingService(final ServiceReference ref) {
        Object s = bc.getService(ref);
        if (s instanceof FunctionalItem) {
            // register new FunctionalItem
            FunctionalItem fi = (FunctionalItem) s;
            addFI(ref, fi);
            // send an event to EventAdmin
            try {
                // The item is stored in the maps before the event is posted and the listeners are
                // notified, so both can already look the item up by uid.
                postEvent(FunctionalItemEvents.functionalItemAddedEvent(fi, null));
            } catch (Throwable t) {
                // A failure here is rethrown through Activator instead of being ignored. Listeners
                // are not notified in that case, although the item stays registered.
                Activator.throwIllegalArgumentException("Unable to post event for registered functional item '" + fi.getUID()+'\'', t, Log.FIM_EVENT);
            }
            // notify registered listeners.
            for (FunctionalItemListener l: this.listeners) {
                l.notifyAdded(ref, fi);
            }
        } else if (s instanceof EventAdmin) {
            // Only the reference is stored here. The EventAdmin object is obtained on the first
            // postEvent.
            eventAdminRef = ref;
        }
        return s;
    }
    
    /**
     * An existing FunctionalItem or EventAdmin service is modified.
     */
    public void modifiedService(final ServiceReference ref, final Object service) {
        if (service instanceof EventAdmin) {
            eventAdminRef = ref;
        	eventAdmin = (EventAdmin) service;
        } else {
            // Anything that is not an EventAdmin is taken to be a FunctionalItem, because the
            // tracker filter only admits those two object classes.
            FunctionalItem fi = (FunctionalItem) service;
        	modifiedFI(ref, fi);
        }
    }
    
    /**
     * An existing FunctionalItem service is removed.
     */
    public void removedService(final ServiceReference ref, final Object service) {
        if (service instanceof FunctionalItem) {
            // unregister FunctionalItem
            FunctionalItem fi = (FunctionalItem) service;
            // The maps are cleared before the listeners run, so during notifyRemoved the uid no
            // longer resolves from the local maps. The removed event is posted later, from
            // removedServiceCompleted.
            removeFI(ref, fi);
            // notify registered listeners.
            for (FunctionalItemListener l: this.listeners) {
                l.notifyRemoved(ref, fi);
            }
        } else if (service instanceof EventAdmin) {
            eventAdminRef = null;
            eventAdmin = null;
        }
    }
    
    /**
     * An existing FunctionalItem service is removed - post the functional item removed event.
     */
    public void removedServiceCompleted(final ServiceReference ref, final Object service) {
        if (service instanceof FunctionalItem) {
            FunctionalItem fi = (FunctionalItem) service;
            // send an event to EventAdmin
            try {
                postEvent(FunctionalItemEvents.functionalItemRemovedEvent(fi, null));
            } catch (Throwable t) {
                Activator.throwIllegalArgumentException("Unable to post event for unregistred  functional item '" + fi.getUID()+'\'', t, Log.FIM_EVENT);
            }
        }
    }
     
    public void postEvent(final Event event) {
        try {
            logEvent(event);
            // Both fields are read once into locals because tracker callbacks can change them
            // concurrently, so the null checks and the use work on one consistent pair.
            final ServiceReference eAdminRef = this.eventAdminRef;
            EventAdmin eAdmin = this.eventAdmin;
            // The EventAdmin instance is fetched lazily from the tracker on first use and then
            // cached. addingService only records the reference, and removedService clears both
            // fields, so after a removal this stays null until a new EventAdmin is added.
            if (eAdmin == null && eAdminRef != null) {
                try {
                    eAdmin = (EventAdmin) fiEventTracker.getService(eAdminRef);
                    eventAdmin = eAdmin;
                } catch (IllegalStateException ise) {
                    // the tracker is no longer usable - treat EventAdmin as unavailable
                    eAdmin = null;
                }
            }
            if (eAdmin == null) {
                if (Log.getDebugEvent()) {
                    Log.debugEvent("EventAdmin is not available. Unable to send event ");
                }
                return;
            }
            eAdmin.postEvent(event);
        } catch (Throwable t) {
            Log.errorEvent(t.getMessage(), t);
        }
    }
        
    /**
     * Log fim event to the debug log.
     * 
     * @param event the event
     */
    private static void logEvent(final Event event) {
        if ( !Log.getDebugEvent()) {
            return;
        }
        // Log registered and unregistered events.
        String topic = event.getTopic();
        if (topic.equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED")) {
            String uid = (String) event.getProperty("uid");
            Log.debugEvent("Post event: Functional item is registered with UID '" + uid + '\'');
        } else if (topic.equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED")) {
            String uid = (String) event.getProperty("uid");
            Log.debugEvent("Post event: Functional item is unregistered with UID '" + uid + '\'');
        }
    }
  
    /**
     * Adds a FunctionalItem service.
     * @param fi the FunctionalItem service.
     * @return the added FunctionalItem service
     */
    private FunctionalItem addFI(final ServiceReference ref, final FunctionalItem fi) {
        // Validation only logs problems and never rejects the item. A duplicate uid is still
        // stored, replacing the earlier entry in items and refs.
        validateFI(ref, fi);
        String uid = fi.getUID();
        synchronized (this.lock) {
            items.put(uid, fi);
            refs.put(uid, ref);
        }
        return fi;
    }
    
    /**
     * Modifies a FunctionalItem service.
     * @param item the FunctionalItem service.
     */
    private void modifiedFI(final ServiceReference ref, final FunctionalItem item) {
        String uid = item.getUID();
        synchronized (lock) {
            refs.put(uid, ref);
            // The cached properties are dropped so that the next getFIServiceProperties rebuilds
            // them from the modified reference.
            props.remove(uid);
        }
    }
    
    /**
     * Removes a FunctionalItem service.
     * @param item the FunctionalItem service.
     */
    private void removeFI(final ServiceReference ref, final FunctionalItem item) {
        String uid = item.getUID();
        synchronized (this.lock) {
            items.remove(uid);
            refs.remove(uid);
            props.remove(uid);
        }
    }

    /********************************************************************************************/
    
    /* FI validations. */
    
    /**
     * Validates the newly registered FunctionalItem.
     * @param fiRef the service reference of the FunctionalItem
     */
    private void validateFI(final ServiceReference fiRef, final FunctionalItem item) {
        if ( !FunctionalItemValidationUtil.isValidationOn()) {
            return;
        }
        String status;
        String uid = item.getUID();
        // Check if the new FI is already registered
        boolean isDuplicated;
        // The duplicate check is a snapshot only. Another registration can add the same uid before
        // addFI takes the lock.
        synchronized (lock) {
            isDuplicated = items.containsKey(uid);
        }
        if (isDuplicated) {
            Log.errorValidation("FunctionalItem '" + uid + "' identifier is not unique", null);
        }
        status = validateUID(uid);
        if (status != null) {
            Log.warningValidation(status);
        }
        if (item.getItemMetadata() == null) {
            // log: Functional item has no Metadata
            Log.errorValidation("FunctionalItem '" + uid + "' has no metadata", null);
        }
        status = FunctionalItemValidationUtil.validateObjectClasses(uid, item.getObjectClass());
        if (status != null) {
            // log: Invalid object classes
            Log.errorValidation(status, null);
        }
        validateMainInterface(fiRef, item);
        status = FunctionalItemValidationUtil.validateTags(uid, item.getTags());
        if (status != null) { // log Invalid tags
            Log.errorValidation(status, null);
        }
        status = FunctionalItemValidationUtil.validateAttributes(item, item.getAttributes());
        if (status != null) { // log Invalid attributes
            Log.errorValidation(status, null);
        }
    }

    private void validateMainInterface(final ServiceReference fiRef, final FunctionalItem item) {
        // The first object class is treated as the main interface. An empty list throws
        // IndexOutOfBoundsException before the try block is entered.
        String mainInterface = item.getObjectClass().get(0);
        try {
            // loads the main interface class through the item's bundle
            Class<?> itemInterface = (Class<?>) Dispatcher.doPrivileged(Dispatcher.LOAD_CLASS, fiRef.getBundle(), mainInterface);
            if (!FunctionalItem.class.isAssignableFrom(itemInterface)) {
                Log.warningValidation("Functional item '" + item.getUID() + "' has main interface '" + itemInterface.getName() + "' which doesn't extend FunctionalItem interface.");
            }
        } catch (Exception e) {
            // Only ClassNotFoundException is reported. Every other failure while loading the class
            // is ignored silently.
            if (e instanceof ClassNotFoundException) {
                Log.errorValidation("Error loading class " + mainInterface, e);
            }
        }
    }
    
    /**********************************************************************************************/
    
    /* load FI methods */
    
    /**
     * Get FunctionalItem by given &lt;UID&gt;.
     *
     * @param uid the requested UID
     * @return  {@link FunctionalItem} service;
     *           <code>null</code> when there isn't such FI with this <code>uid</code>
     */
    public FunctionalItem getFunctionalItem(final String uid) {
        FunctionalItem item;
        synchronized (lock) {
            item = items.get(uid);
        }
        if (item == null) {
            // as secondary possibility - try getting from ServiceRegistry
            item = findFIService(FI_UID_FILTER_PFX + LDAPFilterUtil.escapeValue(uid) + ')');
        }
        return item;
    }
    
    /**
     * Get a FunctionalItem service which is matched by {@code filter} expression.
     * 
     * @param filter expression to be matched by FunctionalItem service property
     * @return the FunctionalItem service from service registry; <code>null</code> on error
     */
    private FunctionalItem findFIService(String filter) {
        try {
            return (FunctionalItem) Dispatcher.doPrivileged(Dispatcher.GET_FI_SERVICE, bc, filter);
        } catch (Exception e) {
            Log.errorUtil("Error finding functional item service " + filter, e);
        }
        return null;
    }

    /**
     * Get set of FunctionalItems matching the specified filter.
     *
     * @param filter search criteria
     * @return set of {@link FunctionalItem}; <code>null</code> when no matches found
     */
    public Collection<FunctionalItem> getFunctionalItems(final String filter) throws InvalidSyntaxException {
        final Filter f = bc.createFilter(filter);
        synchronized (lock) {
            // A load factor of 1 keeps the set compact because results are expected to be few; it
            // grows normally past 10 entries.
            final HashSet<FunctionalItem> res = new HashSet<FunctionalItem>(10, 1/*load factor*/);
            for (ServiceReference<?> ref: refs.values()) {
                if (f.match(ref)) {
                    // A matching reference is turned back into its item by uid. getFunctionalItem
                    // takes the same lock again, which is allowed because Java monitors are
                    // reentrant.
                    res.add(getFunctionalItem((String) ref.getProperty("uid")));
                }
            }
            // An empty result gives null, not an empty set, so callers must test for null.
            return res.isEmpty() ? null : res;
        }
    }

    /**
     * Gets the FunctionalItem service reference by given UID.
     *
     * @param uid the UID of a functional item
     * @return the service reference
     */
    public ServiceReference<?> getFIServiceReference(String uid) {
        ServiceReference<?> ref;
        synchronized (lock) {
            ref = refs.get(uid);
        }
        if (ref == null) {
            // as secondary possibility - try getting from ServiceRegistry
            ref = findFIServiceReference(FI_UID_FILTER_PFX + LDAPFilterUtil.escapeValue(uid) + ')');
        }
        return ref;
    }
    
    private ServiceReference<?> findFIServiceReference(String filter) {
        try {
            return (ServiceReference<?>) Dispatcher.doPrivileged(Dispatcher.GET_FI_SERVICE_REF, bc, filter);
        } catch (Exception e) {
            Log.errorUtil("Error finding functional item service " + filter, e);
        }
        return null;
    }
    
	/**
	 * Checks if caller has permission of type {@link ServicePermission} corresponding to
	 * the according to <code>uid</code> functional item's service reference and
	 * the new {@link FunctionalItemPermission} with actions "GET".
	 * <br>This method skip checking for permission of type {@link ServicePermission}
	 * when <code>skipServicePermissionCheck</code> is set to <code>true</code>.
	 *
	 * @param uid							the uid of registered functional item which
	 * 								    	service should be checked
	 * @param sm							used to check for the required {@link ServicePermission} 
	 * 									    the uid service reference and {@link FunctionalItemPermission}
	 * @param acc							if not <code>null</code> used for checking the
	 * 										required {@link ServicePermission} for the uid service
	 * 										reference and {@link FunctionalItemPermission} in the
	 * 										given AccessControlContext
	 * @param throwException				<code>true</code> then {@link SecurityException} could
	 * 										be thrown
	 * @param skipServicePermissionCheck	<code>true</code> then checking for service
	 * 										permission will be skipepd
	 * @return <code>true</code> if permission of type {@link ServicePermission} on the FI service
	 *         and {@link FunctionalItemPermission} is "granted" like
	 *         <code>SecurityManager#checkPermission(Permission)</code> or
	 *         AccessControlContext#checkPermission(Permission)</code> dosn't thrown an SecurityException;
	 *         <code>false</code> otherwise
	 * 
	 * @throws SecurityException				if an error occurs and
	 * 										<code>throwException</code> is equal to <code>true</code>
	 */
	public boolean checkFIServiceAccess(String uid, SecurityManager sm, AccessControlContext acc,
	        boolean throwException, boolean skipServicePermissionCheck) {
	    ServicePermission servicePermission = null;
	    // check permission of type ServicePermission ("get") on the FI service reference
	    // in case not skipped
	    if (!skipServicePermissionCheck) {
	        // The lookups go through FunctionaItemTrackerAccess rather than this instance's maps.
	        // A missing reference returns false even when throwException is true, so no
	        // SecurityException is thrown in that case.
	        ServiceReference<?> ref = FunctionaItemTrackerAccess.getFIServiceReference(uid);
	        if (ref == null) {
	            return false; // fi service reference couldn't be found by uid
	        }
	        // The ServicePermission stays null when the service check is skipped. checkPermission
	        // skips null entries, so only the item permission is checked.
	        servicePermission = new ServicePermission(ref, ServicePermission.GET);
	    }
	    FunctionalItem fi = FunctionaItemTrackerAccess.getFunctionalItem(uid);
	    if (fi == null) {
	        return false; // fi couldn't be found by uid
	    }
	    // check permission of type FunctionalItemPermission on the FI with uid
	    FunctionalItemPermission itemGetPermission = new FunctionalItemPermission(fi, "GET");
	    if (throwException) {
	        // The item permission is checked before the service permission, so the first denial
	        // determines which SecurityException is thrown.
	        FunctionalItemsTracker.checkPermission(sm, acc, itemGetPermission, servicePermission);
	    } else {
	        try {
	            FunctionalItemsTracker.checkPermission(sm, acc, itemGetPermission, servicePermission);
	        } catch (SecurityException se) {
	            // fi or services permissions doesn't found
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Checks if caller has permission corresponding to {@link AccessControlContext#checkPermission(Permission)}
	 * if it is specified access control context or , by default {@link SecurityManager#checkPermission(Permission)}
     *
	 * @param sm			used to check for required permission through {@link SecurityManager#checkPermission(Permission)}
	 * @param acc 			the access control context to determine whether necessary permissions are granted
	 * @param perms			permissions to check
	 * 
	 * @throws SecurityException if any of the specified permissions is not granted
	 */
	private static void checkPermission(SecurityManager sm, AccessControlContext acc, Permission... perms) throws SecurityException {
	    // sm is used on both paths and must not be null. With an AccessControlContext, the check
	    // runs against that context instead of the calling thread.
	    if (acc == null) {
	        // check through the default security manager
	        for (Permission perm: perms) {
	            if (perm != null) {
	                sm.checkPermission(perm);
	            }
	        }
	    } else {
	        // check through the provided access control context
	        for (Permission perm: perms) {
	            if (perm != null) {
	                sm.checkPermission(perm, acc);
	            }
	        }
	    }
	}
	
	/**
	 * Gets the cached service properties of a registered FunctionalItem, caching them on first access.
	 * @param uid the UID of a functional item
	 * @return unmodifiable service properties; <code>null</code> if no such item is registered
	 */
	public Map<String, Object> getFIServiceProperties(final String uid) {
	    Map<String, Object> itemProperties;
	    synchronized (lock) {
            // Only items tracked in items are answered, with no fallback to the service registry.
            // Returning null here also ensures refs.get below is non-null, since addFI puts into
            // both maps together.
            if (!items.containsKey(uid)) {
                return null;
            }
            itemProperties = props.get(uid);
            // A null entry means the properties were never cached, or the cache was dropped by
            // modifiedFI after a property change. Rebuilding here from the current reference picks
            // up the new values.
            if (itemProperties == null) {
                ServiceReference<?> ref = refs.get(uid);
                String[] pks = ref.getPropertyKeys();
                // A load factor of 1 with capacity equal to the key count avoids a rehash while
                // the copy is filled.
                itemProperties = new HashMap<String, Object>(pks.length, 1);
                for (String pk: pks) {
                    itemProperties.put(pk, ref.getProperty(pk));
                }
                itemProperties = Collections.unmodifiableMap(itemProperties);
                props.put(uid, itemProperties);
            }
	    }
        return itemProperties;
	}

	/**
	 * Get properties for all registered FunctionalItem services.
	 * @return properties for all registered FunctionalItem services.
	 */
	public Collection<Map<String, Object>> getAllFIServiceProperties() {
	    synchronized (lock) {
	        // The sizes can differ only when some registered item has no cached properties yet,
	        // because props only gains a key through getFIServiceProperties, which requires the
	        // uid to be in items. Every missing uid is filled before the view is returned.
	        if (items.size() != props.size()) {
	            // Some of the properties has not been cached.
	            // Cache the missing ones.
	            Set<String> missing = new HashSet<String>(items.keySet());
	            missing.removeAll(props.keySet());
	            for (String uid: missing) {
	                // getFIServiceProperties(String) returns properties for
	                // the specified item and aside caches this properties.
	                getFIServiceProperties(uid);
	            }
	        }
	        // The collection is a read-only copy of props.values() taken under the lock. Later
	        // add, modify or remove calls do not show through it.
	        return Collections.unmodifiableCollection(new ArrayList<Map<String, Object>>(props.values()));
	    }
	}
	
    /**
     * Adds listeners for registered and unregistered services of type {@link FunctionalItem}. 
     * 
     * @param listener the added listener.  
     */
    public void addListener(final FunctionalItemListener listener) {
        // addIfAbsent keeps one listener from being notified twice. The copy-on-write list lets
        // listeners be added or removed while a notification loop is running.
        this.listeners.addIfAbsent(listener);
    }
    
    /**
     * Unregisters the specified listener.
     * 
     * @param listener the listener to remove. 
     */
    public void removeListener(final FunctionalItemListener listener) {
        this.listeners.remove(listener);
    }

    
    /**
     * Checks whether the specified FI identifier is valid uid
     * @param uid the uid to check
     * @return error message in case <code>uid</code> is not valid
     */
    private static String validateUID(String uid) {
        // The search stops at the first illegal character found. The message lists the whole set
        // of illegal characters rather than the one that matched.
        for(int i = 0; i < ILLEGAL_CHARACTERS.length(); i++) {
            if (uid.indexOf(ILLEGAL_CHARACTERS.charAt(i)) != -1) {
                return String.format("Usage of characters '%s' is not recommended for uid '%s'", ILLEGAL_CHARACTERS, uid);
            }
        }
        return null;
    }
}
