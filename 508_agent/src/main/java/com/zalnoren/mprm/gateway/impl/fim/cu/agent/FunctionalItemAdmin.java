/*
 * Tracks every FunctionalItem service in the OSGi registry, keeps a map from item UID to its
 * ServiceReference, and relays each item's arrival and departure to registered
 * FunctionalItemListener instances. open must run before any lookup, because it builds the tracker
 * and the attribute definitions factory and stores the helper and the GroupAdmin tracker; close
 * tears these down again. Lookups by UID go through the reference map, then resolve the service
 * object through the tracker, or through the bundle context if the tracker lacks it. An item's
 * object class is the first interface in its ItemMetadata. Property reads, writes and operation
 * calls are passed straight to the helper.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp.AttributeDefinitionsFactory;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * As the tracker's customizer, this class receives addingService and removedService for every
 * FunctionalItem registration, which keeps referencesMap and the listeners in step with the
 * registry.
 */
public class FunctionalItemAdmin implements ServiceTrackerCustomizer {
    
    private final BundleContext bc;
    private final Logger logger;
    private ServiceTracker functionalItemsTracker;
    private ServiceTracker groupAdminTracker;
    /**
     * Guarded by synchronizing on the list itself; callbacks are made on a snapshot or outside the
     * lock, so listeners never run while it is held.
     */
    private final List<FunctionalItemListener> listeners = new ArrayList<FunctionalItemListener>(); 
    private AttributeDefinitionsFactory adFactory;
    private FunctionalItemHelper helper;
    /**
     * Keyed by FunctionalItem UID and filled only by the tracker callbacks. A second item with the
     * same UID replaces the earlier reference, and removing either one drops the key.
     */
    private final Map<String, ServiceReference> referencesMap = Collections.synchronizedMap(new HashMap<String, ServiceReference>());

    public FunctionalItemAdmin(BundleContext bc, Log log) {
        this.bc = bc;
        this.logger = new Logger(log, "FunctionalItemAdmin");
    }

    /**
     * The factory is built before the tracker opens, because opening a ServiceTracker reports
     * already registered services at once through addingService.
     */
    public void open(Log log, ServiceTracker groupAdminTracker, FunctionalItemHelper helper) {
        this.adFactory = new AttributeDefinitionsFactory(bc, log, helper);
        this.groupAdminTracker = groupAdminTracker;
        this.helper = helper;        
        this.functionalItemsTracker = new ServiceTracker(bc, FunctionalItem.class.getName(), this);
        this.functionalItemsTracker.open();
    }
    
    /**
     * Expects open to have run first; otherwise the tracker and factory fields are still null.
     */
    public void close() {
        functionalItemsTracker.close();
        listeners.clear();
        adFactory.close();
    }
    
    public FunctionalItemHelper getHelper() {
        return helper;
    }
    
    public AttributeDefinitionsFactory getAttributeDefinitionsFactory() {
        return adFactory;
    }
    
    /**
     * Throws IllegalArgumentException when the UID has no entry in referencesMap, rather than
     * returning null.
     */
    public FunctionalItem getFunctionalItem(String uid) {
        ServiceReference reference = getFunctionalItemReference(uid);
        return getFunctionalItem(reference);
    }
    
    /**
     * Only an exact match with the item's primary object class counts. For example, an item whose
     * first metadata interface is the Group class name, requested with any other class name,
     * yields null.
     */
    public FunctionalItem getFunctionalItem(String uid, String objectClass) {
        FunctionalItem functionalItem = getFunctionalItem(uid);
        if (functionalItem == null) {
            return null;
        }
        
        String fiObjectClass = getObjectClass(functionalItem);
        return objectClass.equals(fiObjectClass) ? functionalItem : null;
    }
    
    /**
     * True only between addingService and removedService for that UID.
     */
    public boolean isFunctionalItemAvailable(String uid) {
        return referencesMap.containsKey(uid);
    }
    
    public String getObjectClass(ServiceReference reference) {
        FunctionalItem functionalItem = getFunctionalItem(reference);
        return functionalItem != null ? getObjectClass(functionalItem) : null;
    }

    public String getObjectClass(String uid) {
        FunctionalItem functionalItem = getFunctionalItem(uid);
        if (functionalItem == null) {
            if (logger.isDebugON()) {
                logger.debug("Failed to find object class of Function Item '" + uid + "': Functional Item not available!", null);
            }
            
            return null;
        }
        
        return getObjectClass(functionalItem);
    }
    
    /**
     * The first entry of the metadata interface list is taken as the object class, so for
     * interfaces [A, B] the result is A. The errors are logged with a fresh Throwable so the log
     * shows the caller's stack.
     */
    public String getObjectClass(FunctionalItem functionalItem) {        
        ItemMetadata metadata = functionalItem.getItemMetadata();
        if (metadata == null) {
            logger.error("ItemMetadata not found for functional item '" + functionalItem.getUID() + "'!", new Throwable());
            
            return null;
        }
        
        List<String> interfaces = metadata.getInterfaces();
        if (interfaces == null || interfaces.size() == 0) {
            logger.error("No interfaces defined in ItemMetadata for for functional item '" + functionalItem.getUID() + "'!", new Throwable());
            
            return null;
        }

        return interfaces.get(0);
    }

    /**
     * Reads the registry's objectClass property, which may list names in a different order from
     * the metadata interfaces used by getObjectClass. An unknown UID throws
     * IllegalArgumentException.
     */
    public String [] getInterfaces(String uid) {
        ServiceReference reference = getFunctionalItemReference(uid);
        return (String[]) reference.getProperty(Constants.OBJECTCLASS);
    }
    
    /**
     * Asks the registry for services under the given interface name with an LDAP filter (null
     * matches all). It then keeps only items whose primary object class equals that interface
     * exactly and returns their "uid" properties. It returns null rather than an empty array when
     * nothing qualifies, and also when the filter syntax is invalid.
     */
    public String [] filterControlUnits(String functionalItemInterface,
                    String filter) {
        
        try {
            ServiceReference [] references = bc.getServiceReferences(functionalItemInterface, filter);
            if (references == null || references.length == 0) {
                return null;
            }
            
            List<String> ids = new ArrayList<String> (references.length);
            for (int i = 0; i < references.length; i++) {
                ServiceReference reference = references[i];
                FunctionalItem functionalItem = getFunctionalItem(reference);
                String objectClass = getObjectClass(functionalItem);
                
                if (functionalItemInterface.equals(objectClass)) {
                    String uid = (String) reference.getProperty("uid");
                    if (uid != null) {
                        ids.add(uid);
                    } else {
                        logger.error("No 'uid' property specified for FunctionalItem " + functionalItemInterface, null);
                        // Bundle details are only looked up when debug is on, and any error while
                        // reading them is swallowed so the rest of the listing still completes.
                        if (logger.isDebugON()) {
                            try {
                                Bundle bundle = reference.getBundle();
                                if (bundle != null) {
                                    logger.debug("FunctionalItem is regitered by '" + bundle.getBundleId() + "/" + 
                                           bundle.getSymbolicName() + "' bundle!", null);
                                }
                            } catch (Throwable t) {
                                // ignored
                            }
                        }
                    }                    
                }
            }
            
            return ids.size() > 0? ids.toArray(new String[ids.size()]) : null;
        } catch (InvalidSyntaxException isyex) {
            logger.error(null, isyex);
            
            return null;
        }
    }
    
    /**
     * Returns null while no GroupAdmin service is tracked.
     */
    public String [] getParentGroups(String functionalItemUID) {
        GroupAdmin groupAdmin = (GroupAdmin) groupAdminTracker.getService();
        if (groupAdmin == null) {
            return null;
        }
        
        Set<Group> parents = groupAdmin.getParentGroups(functionalItemUID);
        return Utils.itemsToUIDS(parents);
    }

    /**
     * The bulk replay runs after the listener is stored and outside the lock, so the listener sees
     * every item already tracked as an add event.
     */
    public void addFunctionalItemListener(FunctionalItemListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }

        // Notify the new listener about all currently tracked items
        bulkSendEvent(listener, true);
    }    
    
    /**
     * The listener gets a removal event for every tracked item before it is detached, so it can
     * drop whatever it built from the earlier add events.
     */
    public void removeFunctionalItemListener(FunctionalItemListener listener) {
        // Notify the listener that all currently tracked items are gone
        bulkSendEvent(listener, false);
        
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * bc.getService takes a use count that removedService later releases. The item is mapped
     * before listeners are told, so a listener can already look it up by UID. The returned object
     * is what the tracker stores and later passes to removedService.
     */
    public Object addingService(ServiceReference reference) {
        FunctionalItem functionalItem = (FunctionalItem) bc.getService(reference);
        referencesMap.put(functionalItem.getUID(), reference);
        
        String objectClass = getObjectClass(functionalItem);
        sendFunctionaItemEvent(objectClass, functionalItem, true);
        
        return functionalItem;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        return;
    }

    /**
     * Listeners are notified while the service is still held and still mapped, so they can query
     * the item. Only afterwards is the use count from addingService released and the UID unmapped.
     */
    public void removedService(ServiceReference reference, Object service) {
        FunctionalItem functionalItem = (FunctionalItem) service;
        String objectClass = getObjectClass(functionalItem);
        sendFunctionaItemEvent(objectClass, functionalItem, false);

        bc.ungetService(reference);
        referencesMap.remove(functionalItem.getUID());
    }
    
    /**
     * Works on a copy taken under the lock, so listeners may add or remove listeners during the
     * callback without disturbing the loop. A Throwable from one listener is logged and the others
     * are still notified.
     */
    private void sendFunctionaItemEvent(String objectClass, 
                                        FunctionalItem functionalItem, 
                                        boolean added) {
        
        List<FunctionalItemListener> copy = null;
        synchronized (listeners) {
            copy = new ArrayList<FunctionalItemListener>(listeners);
        }

        Iterator<FunctionalItemListener> iterator = copy.iterator(); 
        while (iterator.hasNext()) {
            FunctionalItemListener listener =  iterator.next();
            
            try {
                if (added) {
                    listener.functionalItemAdded(objectClass, functionalItem);
                } else {
                    listener.functionalItemRemoved(objectClass, functionalItem);
                }
            } catch (Throwable t) {
                logger.error("Error while notifying FunctionalItemListener!", t);
            }
        }
    }
    
    /**
     * Replays every reference the tracker currently holds to this one listener. The tracker
     * returns null rather than an empty array when it holds nothing, hence the early return.
     */
    private void bulkSendEvent(FunctionalItemListener listener, boolean added) {
        
        ServiceReference [] references = functionalItemsTracker.getServiceReferences();
        if (references == null) {
            return;
        }
        
        for (ServiceReference reference : references) {
            FunctionalItem functionalItem = (FunctionalItem) functionalItemsTracker.getService(reference);
            String objectClass = getObjectClass(functionalItem);

            try {
                if (added) {
                    listener.functionalItemAdded(objectClass, functionalItem);
                } else {
                    listener.functionalItemRemoved(objectClass, functionalItem);
                }
            } catch (Throwable t) {
                logger.error("Error while notifying FunctionalItemListener!", t);
            }
        }        
    }    
    
    /**
     * The fallback covers references the tracker does not hold, such as those returned by
     * bc.getServiceReferences in filterControlUnits.
     */
    private FunctionalItem getFunctionalItem(ServiceReference reference) {
        FunctionalItem result = (FunctionalItem) functionalItemsTracker.getService(reference);
        return result != null ? 
                        result : (FunctionalItem) bc.getService(reference);
    }
    
    /**
     * Missing UIDs raise IllegalArgumentException, so the public UID-based lookups never reach
     * their null checks for unknown items.
     */
    private ServiceReference getFunctionalItemReference(String uid) {
        ServiceReference reference = referencesMap.get(uid);
        if (reference == null) {
            throw new IllegalArgumentException("FunctionalItem with id '" + uid + "' not found!");
        }
        
        return reference;
    }
    
    // Delegation
    public void setProperty(FunctionalItem functionalItem,
                            String property,
                            Object value) {
        
        // helper is only set by open, so these delegates need open to have run first.
        helper.setProperty(functionalItem, property, value);
    }
    
    public Object invokeOperation(FunctionalItem functionalItem,
                                  String operation,
                                  Object [] parameters) {
        
        return helper.invokeOperation(functionalItem, 
                                      operation, 
                                      parameters);
    }
    
    public Object getProperty(FunctionalItem functionalItem,
                              String property) {
        
        return helper.getProperty(functionalItem, property);
    }

}
