package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A FIM group implementation.
 *
 */
public final class GroupImpl extends AbstractFunctionalItem implements com.zalnoren.mbs.services.fim.groups.Group {

    /**
     * The data model that stores all operational group's data.
     */
    private final GroupsDataModel model;

    /**
     * The group factory that created this group.
     */
    private final GroupAdminImpl admin;

    /**
     * The attributes of the group.
     */
    private final Map<String, String> attributes;

    /** The support for bulk operations. */
    private BulkGroup bulkGroup;

    /**
     * Creates a group implementation.
     *
     * @param name
     *            the name of the group that will be displayed
     * @param attributes
     *            the attributes of the group
     * @param tags
     *            the tags of the group
     * @param admin
     *            the factory of the group
     * @param uid
     *            uid of this item, unique globally
     * @param model
     *            the data model stored all ops' items
     */
    protected GroupImpl(String uid, String name, Set<String> tags, Map<String, String> attributes,
            final GroupsDataModel model, GroupAdminImpl admin) {
        super(uid);
        this.model = model;
        this.admin = admin;
        if (name != null) {
            this.name = name;
        }
        if (tags != null) {
            this.tags = new HashSet<String>(tags);
            // A null tag is dropped from the copy; the caller's set is not changed.
            this.tags.remove(null);
        }
        this.attributes = attributes;
    }

    @Override
    public void clean() {
        try {
            // This removes the group's id from the factory's list of all groups, so it is not
            // rebuilt on the next registration of the factory.
            final List<String> groupsIds = (List<String>) this.admin.loadProperty(GroupAdminImpl.GROUPS);
            if (groupsIds == null) {
                return;
            }
            if (groupsIds.remove(this.uid)) {
                this.admin.storeProperty(GroupAdminImpl.GROUPS, groupsIds);
            }
        } finally {
            // The base clean runs even if updating the id list fails.
            super.clean();
        }
    }

    @Override
    public <Group> ServiceRegistration<Group> register(BundleContext bc, FunctionalItemAdminSpi spiAdmin) {
        if (Log.getDebugGroups()) {
            Log.debugGroups("Registering group '" + uid + '\'');
        }
        BenchmarkUtil bench = Activator.getBenchUtil();
        if (bench != null) {
            bench.begin("Group.register", new String[] {uid});
        }
        try {
            // The group enters the model before its service is registered, so that lookups done
            // during registration can find it.
            this.model.addGroup(this);
            ServiceRegistration<Group> reg = super.register(bc, spiAdmin);
            try {
                if (this.name != null) {
                    storeProperty("name", this.name);
                }
                // An empty tag set removes the stored property rather than storing an empty set.
                if (this.tags.isEmpty()) {
                    deleteProperty("tags");
                } else {
                    storeProperty("tags", this.tags);
                }
                storeProperty("attributes", this.attributes);
                // add group id to the list of all group ids
                final List<String> groupsIds = (List<String>) this.admin.loadProperty(GroupAdminImpl.GROUPS);
                if (groupsIds == null) {
                    // The first group starts the list as a singleton. Later groups and clean() add
                    // to or remove from the copy that loadProperty reads back from the storage,
                    // never from this list.
                    this.admin.storeProperty(GroupAdminImpl.GROUPS, Collections.singletonList(this.uid));
                } else if (!groupsIds.contains(this.uid)) {
                    groupsIds.add(this.uid);
                    this.admin.storeProperty(GroupAdminImpl.GROUPS, groupsIds);
                }
                if (Log.getDebugGroups()) {
                    Log.debugGroups("Group '" + this.uid + "' with name '" + this.name + "' is registered");
                }
                return reg;
            } catch (RuntimeException ex) {
                // rollback already registered group
                try {
                    // If persisting fails, the group is taken back out of the model and its
                    // service registration is unregistered.
                    try {
                        this.model.removeGroup(uid, true);
                    } finally {
                        super.unregister(false);
                    }
                } catch (Exception rollbackEx) {
                    if (Log.getDebugGroups()) {
                        Log.debug(Log.GROUPS, "Exception on group rollback", rollbackEx);
                    }
                }
                // rethrow
                throw ex;
            }
        } finally {
            if (bench != null) {
                bench.end("Group.register");
            }
        }
    }

    @Override
    public void unregister(boolean clean) {
        if (Log.getDebugGroups()) {
            Log.debugGroups("Unregistering group '" + uid + '\'');
        }
        BenchmarkUtil bench = Activator.getBenchUtil();
        if (bench != null) {
            bench.begin("Group.unregister", new String[]{uid});
        }
        try {
            if (bulkGroup != null) {
                // Bulk support is disposed first so no bulk call reaches items while the group is
                // being removed.
                bulkGroup.dispose();
            }
            try {
                this.model.removeGroup(this.uid, clean);
            } finally {
                // The base unregister runs even if removing the group from the model throws.
                super.unregister(clean);
            }
            if (Log.getDebugGroups()) {
                Log.debugGroups("Group '" + uid + "' with name '" + this.name + "' is unregistered");
            }
        } finally {
            if (bench != null) {
                bench.end("Group.unregister");
            }
        }
    }

    public Set<FunctionalItem> getItems() {
        checkFIPermission("items", "READ");
        // The result is a copy of the model's items, wrapped in a secure set.
        return GroupUtils.createSecureSet(new HashSet<FunctionalItem>(this.model.getItems(this.uid).values()));
    }

    public Set<FunctionalItem> filterItems(String filter) {
        checkFIPermission("filterItems", "EXEC");
        return GroupUtils.createSecureSet(this.model.filterItems(this.uid, filter));
    }

    public <T> Set<T> filterItemsByType(Class<T> itemClass, String filter) {
        checkFIPermission("filterItems", "EXEC");
        return GroupUtils.createSecureSet(this.model.filterItemsByType(this.uid, itemClass, filter));
    }

    public void addItem(String itemUID) {
        this.model.addItem(this, itemUID);
    }

    @Override
    public void removeItem(String itemUID) {
        this.model.removeItem(this, itemUID);
    }

    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }

    public <T extends FunctionalItem> T adapt(final Class<T> itemClass) {
        if (itemClass == null) {
            throw new IllegalArgumentException("Item class is expected");
        }
        validateAccess(itemClass);
        // The field is read once into a local, so the null check and its later use see the same
        // value even if initBulk runs on another thread.
        final BulkGroup bulkGroup = this.bulkGroup;
        if (bulkGroup == null) {
            throw new IllegalArgumentException(String.format("Bulk support not initialized for '%s'", getUID()));
        }
        final ItemMetadata imd = this.fiAdminSpi.getItemMetadata(itemClass);
        // The proxy is created in a privileged block, so the caller's permissions do not limit
        // creating it from the item class's loader.
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T run() {
                return (T) Proxy.newProxyInstance(itemClass.getClassLoader(), new Class<?>[] {itemClass},
                        new BulkItemHandler(GroupImpl.this, itemClass, imd));
            }
        });
    }

    @Override
    public void set(String itemClass, String property, String value) {
        if (itemClass == null) {
            throw new IllegalArgumentException("Item class is expected");
        }
        if (property == null) {
            throw new IllegalArgumentException("Property name is expected");
        }
        final BulkGroup bulkGroup = this.bulkGroup;
        if (bulkGroup == null) {
            throw new IllegalArgumentException(String.format("Bulk support not initialized for '%s'", getUID()));
        }
        bulkGroup.set(itemClass, property, value);
    }

    @Override
    public void invoke(String itemClass, String operation, String... parameters) {
        if (itemClass == null) {
            throw new IllegalArgumentException("Item class is expected");
        }
        if (operation == null) {
            throw new IllegalArgumentException("Operation name is expected");
        }
        final BulkGroup bulkGroup = this.bulkGroup;
        if (bulkGroup == null) {
            throw new IllegalArgumentException(String.format("Bulk support not initialized for '%s'", getUID()));
        }
        bulkGroup.invoke(itemClass, operation, parameters);
    }

    @Override
    protected void storeProperty(String property, Object value) {
        // Stores are made under the item lock so they do not interleave with init, which loads
        // properties under the same lock.
        synchronized (this.lock) {
            super.storeProperty(property, value);
        }
    }

    @Override
    protected void propertyChanged(String property, Object newValue, Object oldValue, boolean checkPropertyAccess) {
        super.propertyChanged(property, newValue, oldValue, checkPropertyAccess);
    }

    @SuppressWarnings("unused")
    @Override
    protected void operationExecuted(String operation, String memberAccessName, Map<String, Object> eventProperties) {
        super.operationExecuted(operation, memberAccessName, eventProperties);
    }

    @Override
    protected void checkFIPermission(String name, String accessType, Map<String, ?> permProperies) {
        super.checkFIPermission(name, accessType, permProperies);
    }

    /**
     * Returns all items of this group.
     *
     * @return the all items of this group
     */
    Set<FunctionalItem> getItems0() {
        // Unlike getItems, this skips the permission check and the secure wrapper; it is meant for
        // use inside the package.
        return new FunctionalItemSet<FunctionalItem>(this.model.getItems(this.uid).values());
    }

    /**
     * Passes a property set to the group's bulk support.
     *
     * @param itemClass
     *            the item class the property belongs to
     * @param property
     *            the property name
     * @param value
     *            the new value
     */
    void set0(final Class<?> itemClass, String property, Object value) {
        final BulkGroup bulkGroup = this.bulkGroup;
        if (bulkGroup == null) {
            throw new IllegalArgumentException(String.format("Bulk support not initialized for '%s'", getUID()));
        }
        bulkGroup.set0(itemClass, property, value);
    }

    /**
     * Passes an operation invocation to the group's bulk support.
     *
     * @param itemClass
     *            the item class the operation belongs to
     * @param operation
     *            the operation name
     * @param parameters
     *            the operation parameters
     */
    void invoke0(final Class<?> itemClass, String operation, final Object[] parameters) {
        final BulkGroup bulkGroup = this.bulkGroup;
        if (bulkGroup == null) {
            throw new IllegalArgumentException(String.format("Bulk support not initialized for '%s'", getUID()));
        }
        bulkGroup.invoke0(itemClass, operation, parameters);
    }

    /**
     * Adds the stored items of the group.
     */
    void init() {
        synchronized (this.lock) {
            Set<String> itemUIDs = (Set<String>) loadProperty("items");
            if (itemUIDs != null) {
                // The two flags differ from addItems(Set): stored items are re-added at startup,
                // and new items at creation.
                this.model.addItems(this, itemUIDs, false, true);
            }
        }
        // init bulk group
        initBulk();
    }

    /**
     * Initializes group's item bulk support.
     */
    void initBulk() {
        // The "multicast" attribute picks the bulk implementation. It is read once, so it holds
        // for this group's lifetime.
        this.bulkGroup = isMulticastGroup() ? new MulticastGroup(this, this.fiAdminSpi) : new BulkGroup(this, this.fiAdminSpi);
    }

    /**
     * Adds the provided items to this group.
     *
     * @param itemUIDs
     *            the UIDs of the items to be added to this group
     */
    void addItems(Set<String> itemUIDs) {
        this.model.addItems(this, itemUIDs, true, false);
    }

    /**
     * Adds the provided item to group's bulk support by the current thread.
     *
     * @param item
     *            the item to add
     * @param client
     *            <code>true</code> if the thread is outer client and requires a
     *            service invocation to add support
     */
    void addBulkSupport(FunctionalItem item, boolean client) {
        // Before initBulk has run there is no bulk group, and items are added to the group without
        // bulk support.
        if (bulkGroup != null) {
            bulkGroup.add(item, client);
        }
    }

    /**
     * Removes the item including it's supported interfaces.
     *
     * @param item
     *            the item to remove
     * @param client
     *            <code>true</code> if the thread is outer client and requires a
     *            service invocation to remove support
     */
    void removeBulkSupport(FunctionalItem item, boolean client) {
        if (bulkGroup != null) {
            bulkGroup.remove(item, client);
        }
    }

    /**
     * Checks whether this group is marked as multicast by its 'multicast'
     * attribute.
     *
     * @return <code>true</code> if this group is multicast
     */
    boolean isMulticastGroup() {
        // A missing attribute counts as false, since Boolean.parseBoolean(null) returns false.
        return Boolean.parseBoolean(this.attributes.get("multicast"));
    }

    /**
     * Validates that the provided class is allowed to be accessed.
     *
     * @param itemClass the item class
     *
     * @throws IllegalArgumentException
     *             if the class does not extend {@link FunctionalItem}
     */
    static void validateAccess(Class<?> itemClass) {
        // Only FunctionalItem subtypes pass, so the proxies made in adapt are always functional
        // item interfaces.
        if (!FunctionalItem.class.isAssignableFrom(itemClass)) {
            throw new IllegalArgumentException(String.format("Class '%s' must extend '%s'",
                    itemClass.getName(), FunctionalItem.class.getName()));
        }
    }

}
