/*
 * Base for a functional item that keeps a uid, interface names, a name and a tag set, persists
 * name and tags through a FunctionalItemAdminSpi and publishes itself as an OSGi service. register
 * sets up the admin SPI and bundle context, loads stored name and tags, resolves metadata and
 * interfaces, then registers the service with attribute, uid, name and tags properties; unregister
 * undoes these steps. The public setters check a WRITE permission and hand the action type and
 * value to securityUtil, and dispatchPrivileged maps SET_NAME and SET_TAGS to setName0 and
 * setTags0. Those update state under lock, store the value, and post a change event and refresh
 * the service properties while registered. Storage needs register to have run first, because it
 * reads fiAdminSpi, and event posting needs bundleContext, which register also sets.
 */
package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.impl.services.fim.Activator;
import com.zalnoren.mbs.impl.services.fim.EventAdminTrackers;
import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.util.TypeUtil;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.security.AccessControlContext;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

/**
 * The base abstract class of Functional Items.
 * 
 */
@ConsumerType
public abstract class AbstractFunctionalItem implements FunctionalItem {
    /**
     * The privileged action type for setting the item name.
     */
    protected static final int SET_NAME = 0;

    /**
     * The privileged action type for setting the item tags.
     */
    protected static final int SET_TAGS = 1;

    /**
     * Identifier of the item; published as the "uid" service property and used as the key for
     * loading, deleting and clearing stored data.
     */
    protected final String uid;

    /**
     * Service interface names; stays null until given to the constructor or filled from metadata
     * during register, and toString prints only its first entry.
     */
    protected List<String> fiInterfaces;

    /**
     * Null until set or loaded from storage in loadData.
     */
    protected String name;

    /**
     * Null before loadData or setTags0 run; after either it holds a read-only set, empty when no
     * tags exist.
     */
    protected Set<String> tags;

    /**
     * Set by register and cleared at the end of unregister; every store, load, delete and clear
     * goes through it.
     */
    protected FunctionalItemAdminSpi fiAdminSpi;

    /**
     * Non-null only between register and unregister; setName0 and setTags0 use it to decide
     * whether to post events, and postEvent requires it.
     */
    protected BundleContext bundleContext;

    protected FunctionalItemSecurityUtil securityUtil;

    /**
     * Guards name and tag updates and the hand-over of registration state in unregister; the
     * factory subclass reads bundleContext under it too.
     */
    protected final Object lock;

    /**
     * Decimal bundle id of the registering bundle, passed to storeProperty; cleared on unregister.
     */
    private String bundleId;

    /**
     * Non-null while registered; register returns it without redoing work when already set.
     */
    private ServiceRegistration serviceReg;

    /**
     * Resolved during register and kept after unregister, so the base getItemMetadata returns it
     * on a later registration.
     */
    private ItemMetadata metadata;

    /**
     * Passed to loadProperty with every load from storage.
     */
    private ClassLoader classLoader;

    protected AbstractFunctionalItem(String uid) {
        this(uid, null, null);
    }

    protected AbstractFunctionalItem(String uid, List<String> fiInterfaces) {
        this(uid, fiInterfaces, null);
    }

    protected AbstractFunctionalItem(String uid,
            List<String> fiInterfaces, AccessControlContext accessControlContext) {
        this.uid = uid;
        this.lock = new Object();
        this.securityUtil = new FunctionalItemSecurityUtil(accessControlContext);
        this.fiInterfaces = fiInterfaces;
        try {
            // With no security manager the loader is read directly; otherwise PrivilegedRunner
            // runs the dispatcher's GET_CLASS_LOADER action with the item class as target, which
            // returns that class's loader.
            this.classLoader = System.getSecurityManager() == null ? getClass().getClassLoader() : (ClassLoader) PrivilegedRunner.doPrivileged(null, securityUtil.getDispatcher(),
                    Dispatcher.GET_CLASS_LOADER, getClass(), null, null, null);
            // A class loaded by the bootstrap loader reports a null loader, which is treated as an
            // error.
            if (this.classLoader == null) {
                Activator.throwIllegalStateException("Unable to get the class loader of functional item '" + uid + '\'', Log.ITEMS);
            }
        } catch (Exception e) {
            Activator.throwIllegalStateException("Unable to get the class loader of functional item '" + uid + "'. "
                    + e.getMessage(), Log.ITEMS);
        }
    }

    public final String getUID() {
        return uid;
    }

    public List<String> getObjectClass() {
        return fiInterfaces;
    }

    public final String getName() {
        return name;
    }

    /**
     * Values TypeUtil.deepEquals reports equal return before the permission check, so re-setting
     * the same name needs no WRITE permission and posts no event.
     */
    public void setName(String name) {
        if (TypeUtil.deepEquals(this.name, name)) {
            return;
        }
        checkFIPermission("name", "WRITE");
        doPrivileged(SET_NAME, name);
    }

    /**
     * The value is stored before the registration check, so fiAdminSpi must already be set; the
     * event and service property refresh happen only while bundleContext is set.
     */
    protected void setName0(String name) {
        synchronized (lock) {
            String oldName = this.name;
            this.name = name;
            storeProperty("name", name);
            if (bundleContext != null) {
                propertyChanged("name", this.name, oldName, false);
                updateRegistrationProperties();
            }
        }
    }

    public final Set<String> getTags() {
        return tags;
    }

    /**
     * Same early return as setName: equal tag sets skip the permission check and the privileged
     * action.
     */
    public void setTags(Set<String> tags) {
        if (TypeUtil.deepEquals(this.tags, tags)) {
            return;
        }
        checkFIPermission("tags", "WRITE");
        doPrivileged(SET_TAGS, tags);
    }

    @SuppressWarnings("unchecked")
    protected void setTags0(Set<String> tags) {
        // Validation runs before the lock is taken, so a rejected set leaves the current tags and
        // storage untouched.
        String status = FunctionalItemValidationUtil.validateTags(getUID(), tags);
        if (status != null) {
            throw new IllegalArgumentException(status);
        }
        synchronized (lock) {
            Set<String> oldTags = this.tags;
            // An empty set removes the stored entry instead of storing an empty value, and the
            // field becomes the shared empty set.
            if (tags.isEmpty()) {
                this.tags = Collections.EMPTY_SET;
                deleteProperty("tags");
            } else {
                // The caller's set is copied into a new HashSet before wrapping, so later changes
                // to it do not reach the item.
                this.tags = Collections.unmodifiableSet(new HashSet<String>(tags));
                storeProperty("tags", tags);
            }
            if (bundleContext != null) {
                propertyChanged("tags", this.tags, oldTags, false);
                updateRegistrationProperties();
            }
        }
    }

    public ItemMetadata getItemMetadata() {
        return metadata;
    }

    public Map<String, ?> getAttributes() {
        return Collections.emptyMap();
    }

    /**
     * Registration method of this Functional Item. It loads the stored item
     * data, resolves and checks the metadata information and registers the
     * item as a service with the uid, name and tags service properties.
     * 
     * @see ItemMetadata
     * 
     * @param bc
     *            the {@link BundleContext} instance associated with the
     *            registration.
     * @param adminSpi {@link FunctionalItemAdminSpi} instance
     * 
     * @return the {@link ServiceRegistration}
     * 
     */
    public <I> ServiceRegistration<I> register(BundleContext bc,
            FunctionalItemAdminSpi adminSpi) {
        if (adminSpi == null) {
            Activator.throwIllegalArgumentException("FunctionalItemAdminSpi is not set", Log.ITEMS);
            return null;
        }
        // A call while already registered skips every step and returns the existing registration.
        if (serviceReg == null) {
            fiAdminSpi = adminSpi;
            // loadData must follow the SPI assignment, because loadProperty reads fiAdminSpi.
            loadData();
            if (Log.getDebugItems()) {
                Log.debugItems(FunctionalItemValidationUtil.printUID(uid) + "registration started", null);
            }
            bundleContext = bc;
            bundleId = String.valueOf(bundleContext.getBundle().getBundleId());
            // A subclass override of getItemMetadata wins; the base version returns the metadata
            // field, which is null on first registration, so the SPI is asked by class.
            ItemMetadata providedMetadata = getItemMetadata();
            if (providedMetadata != null) {
                metadata = providedMetadata;
            } else {
                metadata = fiAdminSpi.getItemMetadata(getClass());
            }
            // Interfaces given to the constructor take precedence; metadata interfaces are used
            // only when none were given.
            if (metadata != null && getObjectClass() == null) {
                fiInterfaces = metadata.getInterfaces();
            }
            if (metadata == null) {
                Activator.throwIllegalArgumentException(FunctionalItemValidationUtil.printUID(uid) + "has no metadata", Log.ITEMS);
                return null;
            }
            String status = FunctionalItemValidationUtil.validateObjectClasses(getUID(), getObjectClass());
            if (status != null) {
                Activator.throwIllegalArgumentException(status, Log.VALIDATION);
            }
            if (FunctionalItemValidationUtil.isValidationOn()) {
                FunctionalItemValidationUtil.validateFI(this, bundleContext);
            }
            
            // The service is registered under every interface name; serviceReg is assigned only
            // after the tracker is opened, so updateRegistrationProperties skips any refresh until
            // then.
            ServiceRegistration aServiceReg = bc.registerService(fiInterfaces.toArray(new String[fiInterfaces.size()]), this, getRegistrationProperties());
            openEventAdminTracker();
            serviceReg = aServiceReg;
            if (Log.getDebugItems()) {
                Log.debugItems(FunctionalItemValidationUtil.printUID(uid) + "registration finished", null);
            }
        }
        return serviceReg;
    }

    /**
     * Only fields that are still null are loaded, so a name or tags set before register are kept;
     * absent stored tags become an empty set and loaded tags are wrapped in a read-only view.
     */
    protected void loadData() {
        if (name == null) {
            name = (String) loadProperty("name");
        }
        if (tags == null) {
            Set<String> storedTags = (Set<String>) loadProperty("tags");
            if (storedTags == null) {
                tags = Collections.emptySet();
            } else {
                tags = Collections.unmodifiableSet(storedTags);
            }
        }
    }

    /**
     * Attributes go in first and uid, name and tags are added afterwards, so those three keys are
     * written after the attributes. Capacity is 3 plus the attribute count with load factor 1; for
     * example one attribute gives capacity 4.
     */
    @SuppressWarnings("unchecked")
    private Dictionary getRegistrationProperties() {
        Map<String, ?> additionalProps = getAttributes();
        Hashtable props = new Hashtable(3 + additionalProps.size(), 1);
        if (TypeUtil.contains(additionalProps, null)) {
            Activator.throwIllegalStateException("The functional item '"
                    + uid + " attributes could not contain 'null' values", Log.ITEMS);
        }
        props.putAll(additionalProps);
        FunctionalItemEvents.addPropertyValue(props, "uid", uid, uid, false);
        FunctionalItemEvents.addPropertyValue(props, "name", name, uid, true);
        FunctionalItemEvents.addPropertyValue(props, "tags", tags, uid, true);
        return props;
    }

    /**
     * Unregistration method of the Functional Item. The stored Functional
     * Item's data is kept.
     */
    public void unregister() {
        unregister(false);
    }

    /**
     * Unregistration method of the Functional Item.
     * 
     * @param clean if <code>true</code>, clean the fi service data. Otherwise
     *            do nothing.
     */
    protected void unregister(boolean clean) {
        // Registration and bundle state are swapped out under lock while the service unregister
        // and tracker close run outside it; a second call finds both null and skips them.
        ServiceRegistration aServiceReg;
        synchronized (lock) {
            aServiceReg = serviceReg;
            serviceReg = null;
            bundleId = null;
        }
        if (aServiceReg != null) {
            if (Log.getDebugItems()) {
                Log.debugItems(FunctionalItemValidationUtil.printUID(uid) + "unregistration started", null);
            }
            aServiceReg.unregister();
        }
        BundleContext aBundleContext;
        synchronized (lock) {
            aBundleContext = bundleContext;
            bundleContext = null;
        }
        if (aBundleContext != null) {
            closeEventAdminTracker(aBundleContext);
        }
        // clean runs while fiAdminSpi is still set, since clean reads it; the SPI reference is
        // dropped only after this.
        if (clean) {
            clean();
        }
        fiAdminSpi = null;
        if (Log.getDebugItems()) {
            Log.debugItems(FunctionalItemValidationUtil.printUID(uid) + "unregistration finished", null);
        }
    }

    /**
     * Removes all stored data for this uid through the SPI; an IOException is reported as an
     * illegal state with the cause attached.
     */
    protected void clean() {
        FunctionalItemAdminSpi fiAdminSpi = this.fiAdminSpi;
        if (fiAdminSpi == null) {
            Activator.throwIllegalStateException("FunctionalItemAdminSpi is not set functional item '"
                    + uid + '\'', Log.ITEMS);
        }
        try {
            fiAdminSpi.clearData(uid);
        } catch (IOException e) {
            Activator.throwIllegalStateException("Cannot remove stored data for functional item with UID '" + uid + "'.", e, Log.ITEMS);
        }
    }

    private void updateRegistrationProperties() {
        // A local copy keeps the null check and the setProperties call on the same registration.
        ServiceRegistration aServiceReg = serviceReg;
        if (aServiceReg != null) {
            aServiceReg.setProperties(getRegistrationProperties());
        }
    }

    /**
     * Posts an event that a change of a property has taken place on this
     * Functional Item.
     * 
     * @param property the name of the changed property.
     * @param newValue the new value of the changed property.
     * @param oldValue the value of the changed property before the property
     *                 change.
     */
    protected <T> void propertyChanged(String property, T newValue,
            T oldValue, boolean checkPropertyReadAccess) {
        propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, null);
    }

    /**
     * Posts an event that a change of a property has taken place on this
     * Functional Item. Persistable properties are stored first.
     * 
     * @param property the name of the changed property.
     * @param newValue the new value of the changed property.
     * @param oldValue the value of the changed property before the property
     *                 change.
     * @param eventProperties - contains the event properties to be posted
     */
    protected <T> void propertyChanged(String property, T newValue,
            T oldValue, boolean checkPropertyReadAccess, Map<String, Object> eventProperties) {
        // Subclasses name properties to persist by overriding getPersistableProperties; listed
        // ones are stored before the event is built and posted.
        if (TypeUtil.contains(getPersistableProperties(), property)) {
            storeProperty(property, newValue);
        }
        postEvent(FunctionalItemEvents.propertyChangedEvent(this, property, newValue, oldValue, checkPropertyReadAccess, eventProperties));
    }

    /**
     * Posts an event that an execution of an operation has taken place.
     * 
     * @param operation the name that identifies the operation that has been
     *                  executed.
     * @param memberAccessName The name of method being executed
     * @param eventProperties - contains the event properties to be posted
     */
    protected void operationExecuted(String operation, String memberAccessName,
            Map<String, Object> eventProperties) {
        postEvent(FunctionalItemEvents.operationExecutedEvent(this, operation, memberAccessName, eventProperties));
    }

    private void openEventAdminTracker() {
        EventAdminTrackers.openEventAdminTracker(bundleContext);
    }

    private static void closeEventAdminTracker(BundleContext bc) {
        EventAdminTrackers.closeEventAdminTracker(bc);
    }

    /**
     * Posts an event taken place on this Functional Item through the event
     * admin.
     * 
     * @param event the event to post
     * 
     */
    protected void postEvent(Event event) {
        // bundleContext is null before register and after unregister, so events can be posted only
        // while registered.
        BundleContext bc = this.bundleContext;
        if (bc == null) {
            Activator.throwIllegalStateException("EventAdmin is not available because functional item '" + uid + "' is not registered. "
                    + "Call register(BundleContext bc) or skip sending events after unregistering.", Log.EVENT);
        }
        // The EventAdmin is looked up for each post through the tracker opened at registration,
        // and the post goes through securityUtil.
        securityUtil.postEvent(EventAdminTrackers.getEventAdmin(bc, uid), event);
    }

    protected void checkFIPermission(String name, String accessType) {
        checkFIPermission(name, accessType, null);
    }

    protected void checkFIPermission(String name, String accessType, Map<String, ?> permProperies) {
        FunctionalItemSecurityUtil.checkPermission(this, name, accessType, permProperies);
    }

    /**
     * Checks a lifecycle permission against another item rather than a named member of this one.
     */
    protected void checkFIPermission(FunctionalItem item, String lifecycleType, Map<String, ?> permProperies) {
        FunctionalItemSecurityUtil.checkPermission(item, lifecycleType, permProperies);
    }

    protected <T> void storeProperty(String property, T value) {
        // A local copy keeps the check and the store on the same SPI instance; bundleId passes the
        // registering bundle's id.
        FunctionalItemAdminSpi fiAdminSpi = this.fiAdminSpi;
        if (fiAdminSpi == null) {
            Activator.throwIllegalStateException("FunctionalItemAdminSpi is not set for functional item '" + uid + '\'', Log.ITEMS);
        }
        try {
            fiAdminSpi.storeProperty(bundleId, this, property, value);
        } catch (IOException e) {
            Activator.throwIllegalStateException(e.getMessage(), e, Log.ITEMS);
        }
    }

    protected <T> T loadProperty(String property) {
        FunctionalItemAdminSpi fiAdminSpi = this.fiAdminSpi;
        if (fiAdminSpi == null) {
            Activator.throwIllegalStateException("FunctionalItemAdminSpi is not set for functional item '" + uid + '\'', Log.ITEMS);
        }
        try {
            // Values are loaded by uid with the item's class loader; an IOException is reported as
            // an illegal state with its cause.
            return fiAdminSpi.loadProperty(uid, property, classLoader);
        } catch (IOException e) {
            Activator.throwIllegalStateException(e.getMessage(), e, Log.ITEMS);
        }
        return null;
    }
    
    protected void deleteProperty(String property) {
        FunctionalItemAdminSpi fiAdminSpi = this.fiAdminSpi;
        if (fiAdminSpi == null) {
            Activator.throwIllegalStateException("FunctionalItemAdminSpi is not set for functional item '" + uid + '\'', Log.ITEMS);
        }
        try {
            fiAdminSpi.deleteProperty(uid, property);
        } catch (IOException e) {
            Activator.throwIllegalStateException(e.getMessage(), e, Log.ITEMS);
        }
    }

    /**
     * The base names no persistable properties; override to have propertyChanged store the listed
     * properties.
     */
    protected String[] getPersistableProperties() {
        return null;
    }

    protected Object doPrivileged(int type, Object value) {
        return doPrivileged(type, value, null, null);
    }
    
    protected Object doPrivileged(int type, Object first, Object second, Object third) {
        // This item is passed as the target together with the action type and up to three values.
        return securityUtil.doPrivilegedOmissible(type, this, first, second, third);
    }
    
    /**
     * Unknown action types do nothing and return null; subclasses add their own cases and delegate
     * the rest here, as the factory does with CREATE_ITEM.
     */
    protected Object dispatchPrivileged(int type, Object first, Object second, Object third) {
        switch (type) {
        case SET_NAME:
            setName0((String) first);
            break;
        case SET_TAGS:
            setTags0((Set<String>) first);
            break;
        default:
            break;
        }
        return null;
    }

    /**
     * For interfaces [Light], uid l1, name 'Desk' and tags [a] this builds Light [uid=l1,
     * name='Desk', tags=[a]]; tags and attributes appear only when non-empty.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        List<String> objectClass = getObjectClass();
        if (objectClass != null) {
            sb.append(objectClass.get(0));
        }
        sb.append(" [uid=").append(uid);
        if (name != null) {
            sb.append(", name='").append(name).append('\'');
        }
        if (tags.isEmpty() == false) {
            sb.append(", tags=").append(tags);
        }
        Map<String, ?> attributes = getAttributes();
        if (attributes.isEmpty() == false) {
            sb.append(", attributes=").append(attributes);
        }
        sb.append(']');
        return sb.toString();
    }
}
