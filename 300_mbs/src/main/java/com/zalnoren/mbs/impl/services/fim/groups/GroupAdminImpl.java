/*
 * Manages FIM groups as functional items: it restores stored groups when registered, creates new
 * ones from a descriptor or property map, and removes them with an event for each change. register
 * must run first, because it builds the GroupsDataModel, the creation metadata and the next-id
 * counter that the other methods rely on. A created group is first validated and registered, then
 * linked to its items and parents by initGroupHierarchy, which undoes every step if linking throws
 * IllegalArgumentException. The counter groupId is read and advanced under the inherited lock and
 * is stored again after each item registration.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupDescriptor;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.TypeUtil;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * An implementation of a {@link FunctionalItemFactory factory} that creates
 * FIM groups.
 *
 */
public class GroupAdminImpl extends AbstractFunctionalItemFactory<Group>
        implements com.zalnoren.mbs.services.fim.groups.GroupAdmin {

    /**
     * The database key of the property that stores all group ids.
     */
    static final String GROUPS = "groups";

    /**
     * The database key of the property that stores the next unique group id to
     * be used on creation.
     */
    private static final String GROUP_UID = "fim:group";

    /**
     * The display name of the group factory.
     */
    private static final String GROUP_ADMIN_NAME = "Group Admin";

    /**
     * The functional interface class this factory supports.
     */
    private static final Set<String> CLASSES = Collections.singleton(Group.class.getName());

    /**
     * Indicates what is the next unique ID that should be used on group
     * creation.
     */
    private long groupId;

    /**
     * Membership data shared with every GroupImpl built here; created anew on each register and
     * closed in unregister.
     */
    private GroupsDataModel model;

    /**
     * Tracker of the registered functional items.
     */
    private final FunctionalItemsTracker functionalItemsTracker;
    /**
     * The beans metadata used on a call to {@link #getCreationMetadata(String)}
     */
    private CreationMetadata meta;
    /**
     * Constructs a new group factory.
     *
     * @param functionalItemsTracker
     *            tracker of the registered functional items
     */
    public GroupAdminImpl(FunctionalItemsTracker functionalItemsTracker) {
        // The same literal is the owner key for stored factory properties in
        // loadPropertyOnRegistration and is the creation metadata id.
        super("fim:group:admin");
        this.functionalItemsTracker = functionalItemsTracker;
    }

    @Override
    public <GroupAdmin> ServiceRegistration<GroupAdmin> register(BundleContext bc, FunctionalItemAdminSpi admin) {
        // The benchmark utility may be absent, so every begin and end call is guarded by a null
        // check.
        BenchmarkUtil bench = Activator.getBenchUtil();
        if (bench != null) {
            bench.begin("GroupAdmin.register");
        }
        try {
            // The model is built before any group is restored, because each restored GroupImpl is
            // handed this instance.
            this.model = new GroupsDataModel(bc, this, functionalItemsTracker);
            // Load the next Group unique ID
            ClassLoader loader = null;
            try {
                // Stored values are read back with this class's loader, which is fetched through
                // the privileged Dispatcher call.
                loader = (ClassLoader) Dispatcher.doPrivileged(Dispatcher.GET_CLASS_LOADER, getClass());
            } catch (Exception e) {
                Activator.throwRuntimeException("Error registering " + GROUP_ADMIN_NAME + ": " + e.getMessage(), Log.GROUPS);
            }
            Long gid = (Long) loadPropertyOnRegistration(admin, GROUP_UID, loader);
            // A missing counter, from a first start or a failed load, restarts numbering at 0; a
            // stored 5 makes "fim:group:5" the next candidate.
            this.groupId = gid != null ? gid.longValue() : 0;
            meta = new CreationMetadata(
                    "1.0.0",
                    "fim:group:admin",
                    admin.getBeanMetadata(GroupDescriptor.class).getFields());

            // Create all groups and register them as functional items
            if (bench != null) {
                bench.begin("GroupAdmin.loadGroups");
            }

            @SuppressWarnings("unchecked")
            List<String> guids = (List<String>) loadPropertyOnRegistration(admin, GROUPS, loader);
            if (guids != null && !guids.isEmpty()) {
                // The admin is assigned before any restored group registers, so those groups and
                // later calls can reach it.
                this.fiAdminSpi = admin;
                for (String guid : guids) {
                    boolean registered = false;
                    try {
                        // Collections.unmodifiableMap throws NullPointerException when no
                        // attributes are stored; the catch below logs it like any other failure
                        // for this group.
                        Map attributes = Collections.unmodifiableMap((Map) admin.loadProperty(guid, "attributes", loader));
                        GroupImpl group = new GroupImpl(guid, null, null, attributes, model, this);
                        // This goes through the override below, which also persists groupId after
                        // each group.
                        this.registerFunctionalItem(group, bc);
                        // The flag is set before init, so a failure while loading items or bulk
                        // support leaves the group registered and only logs it.
                        registered = true;
                        group.init();
                    } catch (Exception ex) {
                        Log.getLog().logError(Log.GROUPS, "Error registering group '" + guid + '\'', ex);
                        // clean the group from the model
                        if (!registered) {
                            // A group that never registered is only dropped from the model,
                            // passing false where rollbacks during creation pass true.
                            this.model.removeGroup(guid, false);
                        }
                    }
                }
            }
            if (bench != null) {
                bench.end("GroupAdmin.loadGroups");
            }
            // The factory registers itself only after every stored group was attempted; a failing
            // group is logged and skipped and does not abort the rest.
            return super.register(bc, admin);
        } finally {
            if (bench!= null) {
                bench.end("GroupAdmin.register");
            }
        }
    }

    /**
     * Loads a stored property of the group factory.
     *
     * @param admin
     *            the admin used to load the property
     * @param propertyName
     *            the name of the property
     * @param loader
     *            the class loader used to load the value
     * @return the loaded value or <code>null</code> if it could not be loaded
     */
    @SuppressWarnings("unchecked")
    private static <T> T loadPropertyOnRegistration(FunctionalItemAdminSpi admin, String propertyName, ClassLoader loader) {
        try {
            // Only IOException becomes null here; any other exception reaches the caller of
            // register.
            return (T) admin.loadProperty("fim:group:admin", propertyName, loader);
        } catch (IOException e) {
            if (Log.getPropertyDebug(Log.GROUPS)) {
                Log.debug(Log.GROUPS, "Error loading db value of 'fim:group:admin' property '" + propertyName + '\'', e);
            }
        }
        return null;
    }

    @Override
    public void unregister() {
        BenchmarkUtil bench = Activator.getBenchUtil();
        if (bench != null) {
            bench.begin("GroupAdmin.unregister");
        }
        try {
            // The base unregistration runs before the model is closed, so the model is still open
            // during it.
            super.unregister();
            this.model.close();
        } finally {
            if (bench != null) {
                bench.end("GroupAdmin.unregister");
            }
        }
    }

    /**
     * Holds one class name, Group, which getCreationMetadata also insists on.
     */
    public Set<String> getSupportedClasses() {
        return CLASSES;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalnoren.mbs.services.fim.FunctionalItemFactory#getCreationMetadata
     * (java.lang.String)
     */
    public CreationMetadata getCreationMetadata(String className) {
        // Checks run in order: permission, supported class, then registration state; on success it
        // returns the metadata built once in register.
        checkFIPermission("getCreationMetadata", "EXEC");
        if (!Group.class.getName().equals(className)) {
            Activator.throwIllegalArgumentException(
                    "The '" + className + "' is not supported by factory '" + uid + '\'', Log.GROUPS);
        }
        FunctionalItemAdminSpi admin = this.fiAdminSpi;
        if (admin == null) {
            Activator.throwIllegalStateException("GroupAdmin is not registered", Log.UTIL);
        }
        return meta;
    }

    @Override
    protected void registerFunctionalItem(FunctionalItem item, BundleContext context) {
        // Storing the counter after every registration means a restart continues past ids already
        // handed out instead of reusing them.
        super.registerFunctionalItem(item, context);
        synchronized (this.lock) {
            this.storeProperty(GROUP_UID, this.groupId);
        }
    }

    /**
     * A null descriptor is rejected, but null fields inside it pass through as null map values.
     */
    public Group createGroup(GroupDescriptor groupDescriptor) {
        if (groupDescriptor == null) {
            Activator.throwIllegalArgumentException("Null Group descriptor provided on group creation", Log.GROUPS);
        }
        HashMap<String, Object> creationProperties = new HashMap<String, Object>();
        creationProperties.put("name", groupDescriptor.getName());
        creationProperties.put("tags", groupDescriptor.getTags());
        creationProperties.put("attributes", groupDescriptor.getAttributes());
        creationProperties.put("parents", groupDescriptor.getParents());
        creationProperties.put("items", groupDescriptor.getItems());
        // Goes through the create override, so hierarchy wiring and the "create" event happen as
        // well.
        return create(Group.class.getName(), creationProperties);
    }

    @Override
    protected Group createFunctionalItemInternal(String className, Map creationProperties) {
        String name = null;
        Set<String> tags = null;
        Map<String, String> props = null;
        Set<String> items = null;
        Set<String> parents = null;
        // Casts to generic types check only the raw type, so a Set holding non-String elements
        // passes here; a map value of the wrong raw type becomes IllegalArgumentException.
        try {
            name = (String) creationProperties.get("name");
            tags = (Set<String>) creationProperties.get("tags");
            props = (Map<String, String>) creationProperties.get("attributes");
            items = (Set<String>) creationProperties.get("items");
            parents = (Set<String>) creationProperties.get("parents");
        } catch (ClassCastException ex) {
            Activator.throwIllegalArgumentException("Incorrect configuration properties", ex, Log.GROUPS);
        }
        // obtain unique identifier for group
        String guid;
        GroupImpl group;
        // Id search and counter update share one lock so two creations cannot take the same id.
        // With groupId 3 and "fim:group:3" taken, guid becomes "fim:group:4" and groupId becomes
        // 5; the id stays consumed even if the checks below reject the group.
        synchronized (this.lock) {
            long id = groupId;
            do {
                guid = "fim:group:" + id++;
            } while (Activator.getFunctionalItem(guid) != null);
            // Attributes always gain "factory.uid", which parent checks below and in
            // initGroupHierarchy compare against this factory.
            group = new GroupImpl(guid, name, tags, createGroupAttributes(props), model, this);
            // set id for next group
            groupId = id;
        }
        // pre-validations
        if (items != null) {
            // Items are only checked here, for existence and add permission; they are attached
            // after registration in initGroupHierarchy.
            for (String itemUID : items) {
                FunctionalItem item = Activator.getFunctionalItem(itemUID);
                if (item == null) {
                    Activator.throwIllegalArgumentException(
                            "Could not find the item '" + itemUID + "' that should be added to group '" + guid + '\'', Log.GROUPS);
                }
                model.checkGroupOpPermission("addItem", group, itemUID, item);
            }
        }
        if (parents != null) {
            for (String parentUID : parents) {
                FunctionalItem parent = Activator.getFunctionalItem(parentUID);
                // A null or unknown parent fails the instanceof test, and a group from another
                // factory fails the "factory.uid" match.
                if (!(parent instanceof Group) || !uid.equals(parent.getAttributes().get("factory.uid"))) {
                    Activator.throwIllegalArgumentException(
                            "Could not find parent group '" + parentUID + "' on creation of group '" + guid + '\'', Log.GROUPS);
                }
                // Validation only; the parent link is made after registration, since linking an
                // unregistered group would fail the model's checks.
                model.validateItemOnAdd((GroupImpl) parent, group);
            }
        }
        return group;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory#create
     * (java.lang.String, java.util.Map)
     */
    @Override
    public Group create(String className, Map<String, ?> creationProperties) {
        if (creationProperties != null && Log.getDebugGroups()) {
            Log.debugGroups(
                    "Creating group with name '" + creationProperties.get("name") + '\'');
        }
        // at first register the group, after that add items and parents (take
        // care because of validations during group tree construction)
        GroupImpl group = (GroupImpl) super.create(className, creationProperties);
        // The uid comes from the returned group because it is assigned inside the internal
        // creation step.
        String guid = group.getUID();
        initGroupHierarchy(creationProperties, group, guid);
        // Listeners get the new group's uid under "item" for a "create" operation on "items".
        Map<String, Object> props = new EventProperties(12, 1.0f);
        props.put("item", guid);
        this.operationExecuted("create", "items", props);
        if (Log.getDebugGroups()) {
            Log.debugGroups(
                    "Created new group '" + group.getUID() + "' with name '" + creationProperties.get("name") + '\'');
        }
        return group;
    }

    /**
     * Initialize the items and parent groups of the new group.
     *
     * @param creationProperties
     *            the properties provided on group creation
     * @param group
     *            the new group
     * @param guid
     *            the UID of the new group
     */
    private void initGroupHierarchy(Map<String, ?> creationProperties, GroupImpl group, String guid) {
        // With no properties there are no items or parents to link.
        if (creationProperties == null) {
            return;
        }
        Set<Group> parentsAdded = null;
        Set<String> items = (Set<String>) creationProperties.get("items");
        Set<String> parents = (Set<String>) creationProperties.get("parents");
        try {
            // All linking runs under the factory lock so the group becomes visible with its items
            // and parents together.
            synchronized (this.lock) {
                if (items != null) {
                    // Passes true, false to the model, whereas restoring stored items in init
                    // passes false, true.
                    group.addItems(items);
                }
                if (parents != null) {
                    for (String parentUID : parents) {
                        FunctionalItem parent = Activator.getFunctionalItem(parentUID);
                        // Parents are checked again because they may have been removed between
                        // pre-validation and registration.
                        if (!(parent instanceof Group) || !uid.equals(parent.getAttributes().get("factory.uid"))) {
                            Activator.throwIllegalArgumentException(
                                    "Could not add new group '" + guid + "' to parent '" + parentUID + '\'', Log.GROUPS);
                        }
                        GroupImpl parentG = (GroupImpl) parent;
                        this.model.addGroup(parentG, group);
                        // Records each parent actually linked, so the rollback removes the group
                        // only from those parents.
                        if (parentsAdded == null) {
                            parentsAdded = new HashSet<Group>();
                        }
                        parentsAdded.add(parentG);
                    }
                }
                // add support and initialize the group
                group.initBulk();
            }
        } catch (IllegalArgumentException ex) {
            // rollback
            try {
                // Each rollback step has its own try so one failure does not stop the rest; only
                // IllegalArgumentException triggers this rollback, and any other exception skips
                // it.
                this.model.removeGroup(guid, true);
            } catch (Exception rollbackEx) {
                if (Log.getDebugGroups()) {
                    Log.debug(Log.GROUPS, "Exception on group rollback", rollbackEx);
                }
            }
            try {
                // clean removes this uid from the stored list of group ids, so the group is not
                // restored on the next start.
                group.clean();
            } catch (Exception rollbackEx) {
                if (Log.getDebugGroups()) {
                    Log.debug(Log.GROUPS, "Exception on group rollback", rollbackEx);
                }
            }
            if (parentsAdded != null) {
                for (Group parentG : parentsAdded) {
                    try {
                        parentG.removeItem(guid);
                    } catch (Exception rollbackEx) {
                        if (Log.getDebugGroups()) {
                            Log.debug(Log.GROUPS, "Exception on group rollback", rollbackEx);
                        }
                    }
                }
            }
            try {
                // Passes false as the base unregister flag after the model removal and stored-list
                // cleanup above.
                unregisterFunctionaItem(group, false);
            } catch (Exception rollbackEx) {
                if (Log.getDebugGroups()) {
                    Log.debug(Log.GROUPS, "Exception on group rollback", rollbackEx);
                }
            }
            // rethrow
            throw ex;
        }
    }

    @Override
    public void remove(String functionalItemUID) {
        if (Log.getDebugGroups()) {
            Log.debugGroups("Removing group '" + functionalItemUID + '\'');
        }
        // The "remove" event is sent only if the base removal returns without throwing.
        super.remove(functionalItemUID);
        Map<String, Object> props = new EventProperties(12, 1.0f);
        props.put("item", functionalItemUID);
        this.operationExecuted("remove", "items", props);
        if (Log.getDebugGroups()) {
            Log.debugGroups("Removed group '" + functionalItemUID + '\'');
        }
    }

    public Set<Group> getParentGroups(String itemUID) {
        checkFIPermission("getParentGroups", "EXEC");
        // Results are wrapped by GroupUtils.createSecureSet before being returned to callers.
        return GroupUtils.createSecureSet(this.model.getGroups(itemUID));
    }

    public Set<Group> getRootGroups(String filter) {
        checkFIPermission("getRootGroups", "EXEC");
        return GroupUtils.createSecureSet(this.model.getRootGroups(filter));
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Falls back to the display name when loadData finds no stored name.
        if (name == null) {
            name = GROUP_ADMIN_NAME;
        }
    }


    @Override
    protected void storeProperty(String property, Object value) {
        // Overriding in this package lets GroupImpl, in the same package, call the protected
        // storeProperty and loadProperty on its factory.
        super.storeProperty(property, value);
    }

    @Override
    protected <T> T loadProperty(String property) {
        return super.loadProperty(property);
    }

    /**
     * Create group attributes by adding a new one with 'factory.uid' key.
     * @param creationAttributes
     *            attributes provided on group creation
     * @return the group attributes
     */
    @SuppressWarnings("unchecked")
    private Map createGroupAttributes(Map<String, String> creationAttributes) {
        // Null or empty input yields a map holding only "factory.uid".
        if (creationAttributes == null || creationAttributes.isEmpty()) {
            return Collections.singletonMap("factory.uid", uid);
        }
        // Null values are rejected outright rather than dropped.
        if (TypeUtil.contains(creationAttributes, null)) {
            Activator.throwIllegalArgumentException(
                    "Incorrect attributes. Group attributes could not contain 'null' values", Log.GROUPS);
        }
        // Capacity of size plus one at load factor 1.0 fits every copied entry plus "factory.uid"
        // without resizing.
        Map<String, String> attributes = new HashMap<String, String>(creationAttributes.size() + 1, 1.0f);
        // exclude uid, name, tags and objectClass from the group's properties
        for (Map.Entry<String, String> entry : creationAttributes.entrySet()) {
            String key = entry.getKey();
            // The keys uid, name, tags and objectClass are dropped; for example
            // {"multicast":"true","name":"x"} keeps only multicast.
            if (!"uid".equals(key) &&
                    !"name".equals(key) &&
                    !"tags".equals(key) &&
                    !"objectClass".equals(key)) {
                attributes.put(key, entry.getValue());
            }
        }
        // add attribute 'factory.uid'
        attributes.put("factory.uid", uid);
        // The unmodifiable view stops later changes through the group's getAttributes.
        return Collections.unmodifiableMap(attributes);
    }
}
