/*
 * Presents functional-item groups as control units. The constructor registers the instance as a
 * ControlUnitFactory for the group type, accepting both the group and root types as parents, and
 * as an EventHandler for property-changed and operation-executed events raised by Group or
 * GroupAdmin. Queries for children, parents and state variables, and actions such as renaming or
 * adding items, are answered through FunctionalItemAdmin lookups and GroupAdmin. Incoming events
 * become callback notifications: state-variable changes, control units added or removed, and
 * hierarchy attach or detach. The event paths use the callback without a null check, so
 * setControlUnitCallback is expected to run before events are delivered.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.groups.GroupDescriptor;
import com.zalnoren.mprm.gateway.fim.cu.common.GroupCUConstants;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp.ObjectClassMTPProvider;
import com.zalnoren.util.ref.Log;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class GroupsCUFactory implements ControlUnitFactory, 
                                        GroupCUConstants, 
                                        EventHandler {
    /**
     * Published as the factory's mbs.control.version; ROOT_CU_VERSION goes only to the root
     * control unit.
     */
    private static final String CU_VERSION = "1.0.11";
    private static final String ROOT_CU_VERSION = "1.0.1";
    
    /**
     * These two action IDs apply to any functional item; the group-specific actions are matched
     * separately in invokeAction.
     */
    private final String ACTION_SET_NAME = "$set.name";
    private final String ACTION_SET_TAGS = "$set.tags";
    
    private final ServiceRegistration cuFactoryRegistration;
    private final FunctionalItemAdmin fiAdmin;
    private final BundleContext bc;
    private ServiceRegistration eventHandlerRegistration;
    private CUAdminCallback callback;
    private final Logger logger;
    private final GroupAdmin groupAdmin;
    /**
     * Built with ID "Functional Item Groups" and type "mprm.osgi.fim.group.root". getControlUnits
     * and getParents compare against these same literals, so all of them must stay identical.
     */
    private final RootCU rootCU;

    public GroupsCUFactory(BundleContext bc, Log log, FunctionalItemAdmin fiAdmin, GroupAdmin groupAdmin) {
        this.fiAdmin = fiAdmin;
        this.groupAdmin = groupAdmin;
        this.bc = bc;
        this.logger = new Logger(log, "GroupsCUFactory");
        
        this.rootCU = new RootCU(bc, "Functional Item Groups", 
                                     "mprm.osgi.fim.group.root", 
                                     ROOT_CU_VERSION);
        
        Properties properties = new Properties();
        
        properties.put("mbs.control.type", "mprm.osgi.fim.group");
        properties.put("mbs.control.version", CU_VERSION);
        properties.put("mbs.control.parent.type", 
                       new String[] { "mprm.osgi.fim.group", "mprm.osgi.fim.group.root" });

        // The factory becomes visible in the registry before registerEventHandler runs, so both
        // registrations happen in the constructor, in that order.
        cuFactoryRegistration = bc.registerService(ControlUnitFactory.class.getName(), 
                                                   this,
                                                   (java.util.Dictionary) properties);
        registerEventHandler();
    }

    /**
     * The event handler is unregistered first, so no event reaches this factory after it stops
     * being a factory.
     */
    public void close() {
        eventHandlerRegistration.unregister();
        cuFactoryRegistration.unregister();
        
        rootCU.close();
    }
    
    /**
     * Any other topic is ignored.
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
            groupPropertyChanged(event);
        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic)) {
            handleGroupEevent(event);
        }
    }
    
    public void setControlUnitCallback(CUAdminCallback adminCallback) {
        this.callback = adminCallback;
    }

    /* 
     * Returns a group CU object for the given controlUnitID.
     */
    public ControlUnit getControlUnit(String controlUnitID) {
        // A new wrapper is built on every call; nothing is cached or checked against existing
        // groups here.
        return new FactoryControlUnit(this, controlUnitID, "mprm.osgi.fim.group");
    }
    
    /**
     * The root control unit's children are the root groups; a group's children are its items. An
     * IllegalArgumentException from GroupAdmin is logged and gives null. An unknown group ID
     * throws from fiAdmin.getFunctionalItem, and any other parent type gives null.
     */
    public String [] getControlUnits(String parentControlUnitType, 
                                     String parentControlUnitID) {
        
        String [] result = null;
        if ("mprm.osgi.fim.group.root".equals(parentControlUnitType) &&
            "Functional Item Groups".equals(parentControlUnitID)) {

            // Children of the root CU are the root groups
            try {
                Set<Group> rootGroups = groupAdmin.getRootGroups(null);
                result = Utils.itemsToUIDS(rootGroups);
            } catch (IllegalArgumentException e) {
                logger.error(null, e);
            }
        } else if ("mprm.osgi.fim.group".equals(parentControlUnitType)) {
            // Children of a group are its items
            Group group = (Group) fiAdmin.getFunctionalItem(parentControlUnitID);
            
            result = Utils.itemsToUIDS(group.getItems());
        }
        
        return result;
    }
    
    /**
     * For the root type, the root ID is returned only when the child has no parent group. For
     * example, a child inside group G yields null under the root type and [G] under the group
     * type.
     */
    public String [] getParents(String childControlUnitID, 
                                String parentControlUnitType) {
        
        String [] result = null;
        if ("mprm.osgi.fim.group".equals(parentControlUnitType)) {
            Set<Group> parents = groupAdmin.getParentGroups(childControlUnitID);
            result = Utils.itemsToUIDS(parents);
        } else if ("mprm.osgi.fim.group.root".equals(parentControlUnitType)) {
            Set<Group> parents = groupAdmin.getParentGroups(childControlUnitID);
            if (parents == null || parents.isEmpty()) {
                result = new String [] { "Functional Item Groups" };
            }
        }
        
        return result;
    }


    /**
     * Only registrations whose primary object class is exactly the Group class name are listed;
     * null if there are none.
     */
    public String [] listControlUnits() {
        String [] result = fiAdmin.filterControlUnits(Group.class.getName(), null);
        
        return result;
    }

    public String [] findControlUnits(String finderID, Object arguments) throws Exception {
        throw new UnsupportedOperationException("Group control units have no finders!");
    }
    
    /**
     * constructorID is not consulted. The argument array holds name, tags, parents, items and
     * attributes at indexes 0 to 4, one entry longer than the createChildGroup layout.
     */
    public String createControlUnit(String constructorID, Object argument) throws Exception {
        Object [] arguments = (Object[]) argument;
        
        return createGroup((String) arguments[0],
                            (String[]) arguments[1],
                            (String[]) arguments[2],
                            (String[]) arguments[3],
                            (Dictionary<String, String>) arguments[4]);
    }

    /**
     * No callback is sent here; removals reach the admin through the "remove" operation event
     * handled in handleGroupEevent.
     */
    public void destroyControlUnit(String controlUnitID) throws Exception {
        groupAdmin.remove(controlUnitID);
    }
    
    public Object queryStateVariable(String controlUnitID, String stateVariableID) {
        return getSVValue(controlUnitID, stateVariableID);
    }

    /**
     * The name and tag actions work on any functional item. The group actions cast to Group and
     * fail with ClassCastException for other items. A tag array becomes a set, so duplicate tags
     * collapse, and null is passed on unchanged. Unmatched IDs throw IllegalArgumentException.
     */
    public Object invokeAction(String controlUnitID, 
                               String actionID, 
                               Object argument) throws Exception {
        
        // controlUnitID = Group UID
        FunctionalItem functionalItem = fiAdmin.getFunctionalItem(controlUnitID);

        if (ACTION_SET_NAME.equals(actionID)) {
            functionalItem.setName((String) argument);
            
            return null;
        } else if (ACTION_SET_TAGS.equals(actionID)) {
            String [] tags = (String[]) argument;
            functionalItem.setTags(tags != null? new HashSet<String>(Arrays.asList(tags)) : null);
            
            return null;
        }

        /**
         * Handle Group specific actions
         */
        if ("createChildGroup".equals(actionID)) {
            // 0 - name; 1 - tags; 2 - items; 3 - attributes
            Object [] arguments = (Object[]) argument;
            // The invoking group's ID is injected as the sole parent, which is why items and
            // attributes sit at indexes 2 and 3 of this action's array.
            createGroup((String) arguments[0], 
                        (String []) arguments[1], 
                        new String[] { controlUnitID }, 
                        (String []) arguments[2], 
                        (Dictionary<String, String>) arguments[3]);
            
            return null;
        } 
        else if ("addItem".equals(actionID)) {
            Group group = (Group) functionalItem;
            group.addItem((String) argument);
            
            return null;
        }
        else if ("removeItem".equals(actionID)) {
            Group group = (Group) functionalItem;
            group.removeItem((String) argument);
            
            return null;
        }
        
        throw new IllegalArgumentException("Unknown action ID: " + actionID);  
    }

    /**
     * Each ID maps to one accessor, and unknown IDs throw. ".displayName" falls back to the
     * control unit ID, so an unnamed group "g1" displays as "g1". "items" and "tags" are turned
     * into string arrays, and null tags stay null.
     */
    private Object getSVValue(String controlUnitID, String stateVariableID) {
        FunctionalItem functionalItem = fiAdmin.getFunctionalItem(controlUnitID);
        if ("uid".equals(stateVariableID)) {
            return functionalItem.getUID();
        } else if ("name".equals(stateVariableID)) {
            return functionalItem.getName();
        } else if ("attributes".equals(stateVariableID)) {
            return Utils.mapToDictionary(functionalItem.getAttributes(), logger);
        } else if ("tags".equals(stateVariableID)) {
            Set<String> tags = functionalItem.getTags();
            return tags != null ? tags.toArray(new String[tags.size()]) : null;
        } else if ("items".equals(stateVariableID)) {
            Group group = (Group) functionalItem;
            return Utils.itemsToUIDS(group.getItems());
        } else if (".displayName".equals(stateVariableID)) {
            String name = functionalItem.getName();
            return name != null ? name : controlUnitID;
        }
        
        throw new IllegalArgumentException("Unknown state variable ID: " + stateVariableID);
    }

    /**
     * Reports a changed group property as a state variable change.
     * 
     * @param event
     */
    private void groupPropertyChanged(Event event) {
        String uid = (String) event.getProperty("uid");
        if (uid == null) {
            logger.error("FunctionalItem UID not available in event properties: " +
                               Utils.eventPropertiesToString(event) + "!", null);
            return;
        }
        
        String property = (String) event.getProperty("property.name");
        Object value = event.getProperty("property.value.new");
        FunctionalItem fi = fiAdmin.getFunctionalItem(uid);
        if (fi == null) {
            if (logger.isDebugON()) {
                logger.debug("Functional item '" + uid + "' not available - skipping state variable event for property '" + property + "'.", null);
            }
            
            return;
        }
        
        // 'items' need special handling
        if ("items".equals(property)) {
            // The new value arrives as a set of items, but it is reported as a UID array, the same
            // shape getSVValue returns for "items".
            Set<FunctionalItem> items = (Set<FunctionalItem>) value;
            callback.stateVariableChanged("mprm.osgi.fim.group", uid, property, Utils.itemsToUIDS(items));
        }
        else {
            callback.stateVariableChanged("mprm.osgi.fim.group", uid, property, Utils.convertFIProperty(value, logger));
        }
        
        // A name change also changes the display name
        if ("name".equals(property)) {
            callback.stateVariableChanged("mprm.osgi.fim.group", uid, ".displayName", value);
        }
    }

    /**
     * Builds the descriptor from the arguments, converting the attribute dictionary to a map, and
     * lets GroupAdmin create the group. If a callback is set, it sends event code 1, which the
     * debug line labels CONTROL_UNIT_ADDED.
     */
    private String createGroup(String name, 
                               String [] tags,
                               String [] parents,
                               String [] items,
                               Dictionary<String, String> properties) {
        
        GroupDescriptor descriptor = new GroupDescriptor(name,
                                                            tags, 
                                                            parents, 
                                                            items, 
                                                            Utils.dictionaryToMap(properties)); 

        Group group = groupAdmin.createGroup(descriptor);
        String groupID = group.getUID();
        
        if (callback != null) {
            callback.controlUnitEvent(1, "mprm.osgi.fim.group", groupID);
            if (logger.isDebugON()) {
                logger.debug("CONTROL_UNIT_ADDED event sent for cu type=mprm.osgi.fim.group, id=" + groupID, null);
            }
        }
        
        return groupID;
    }
    
    private void registerEventHandler() {
        Properties properties = new Properties();
        String [] topics = new String[] {"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", 
                                         "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"};

        // Both topics share one registration, and handleEvent tells them apart by topic.
        properties.put("event.topics", topics);
        
        // An LDAP OR over the event's objectClass property, so only events whose objectClass is
        // the Group or GroupAdmin class name are delivered.
        properties.put("event.filter", 
                       "(|" + 
                       "(" + Constants.OBJECTCLASS + "=" + Group.class.getName() + ")" +
                       "(" + Constants.OBJECTCLASS + "=" + GroupAdmin.class.getName() + ")" +
                       ")");
                       
        eventHandlerRegistration = bc.registerService(EventHandler.class.getName(), this, (java.util.Dictionary) properties);
    }
    
    /**
     * For "create" and "remove", the "item" property is the affected group's ID. For "addItem" and
     * "removeItem", it is the child item and "uid" is the parent group. Any other operation name
     * is ignored.
     */
    private void handleGroupEevent(Event event) {
        String operation = (String) event.getProperty("operation.name");
        String itemUID = (String) event.getProperty("item");
        String groupUID = (String) event.getProperty("uid");

        if ("create".equals(operation)) {
            callback.controlUnitEvent(1, "mprm.osgi.fim.group", itemUID);
            if (logger.isDebugON()) {
                logger.debug("CONTROL_UNIT_ADDED event sent for cu type=mprm.osgi.fim.group, id=" + itemUID, null);
            }
        } else if ("remove".equals(operation)) {
            callback.controlUnitEvent(2, "mprm.osgi.fim.group", itemUID);
            if (logger.isDebugON()) {
                logger.debug("CONTROL_UNIT_REMOVED event sent for cu type=mprm.osgi.fim.group, id=" + itemUID, null);
            }
        } else if ("addItem".equals(operation)) {
            String childType = getCUType(itemUID);
            // 2 - hierarchy attached
            callback.hierarchyChanged(2,
                    childType, 
                    itemUID, 
                    "mprm.osgi.fim.group", 
                    groupUID);

            logger.debugHierarchyEvent(2,
                    childType, 
                    itemUID, 
                    "mprm.osgi.fim.group", 
                    groupUID);
        } else if ("removeItem".equals(operation)) {
            String childType = getCUType(itemUID);
            // 1 - hierarchy detached
            callback.hierarchyChanged(1,
                    childType, 
                    itemUID, 
                    "mprm.osgi.fim.group", 
                    groupUID);

            logger.debugHierarchyEvent(1,
                    childType, 
                    itemUID, 
                    "mprm.osgi.fim.group", 
                    groupUID);
        }
    }
    
    /**
     * Groups map straight to the group type; any other item is mapped from its primary object
     * class by ObjectClassMTPProvider. An unknown UID throws from fiAdmin.getFunctionalItem.
     */
    private String getCUType(String itemUID) {
        FunctionalItem functionalItem = fiAdmin.getFunctionalItem(itemUID);
        if (functionalItem instanceof Group) {
            return "mprm.osgi.fim.group";
        }
        
        String objectClass = fiAdmin.getObjectClass(itemUID);
        return ObjectClassMTPProvider.getCUType(objectClass);
    }

}
