/*
 * Keeps the in-memory membership of groups: for each group uid, it holds the functional items that
 * are registered now, plus the uids of members whose items are not registered at the moment. Add
 * and remove calls validate the group, check permission and update the maps under one lock. They
 * then pass the group through PrivilegedRunner back to dispatchPrivileged, which persists the
 * member uids and fires operation and property-change events. Tracker callbacks move members
 * between the registered and unregistered sets as items come and go. A per-bundle uid map, stored
 * through the admin, lets an uninstalled bundle's members be dropped.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemListener;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Acts in three roles: as a bundle listener, registered only when cleanOnUninstall is set; as a
 * tracker listener for item registration changes; and as the dispatcher that PrivilegedRunner is
 * handed together with ADD_ITEM or REMOVE_ITEM.
 */
public class GroupsDataModel implements SynchronousBundleListener, FunctionalItemListener, PrivilegedDispatcher {
	/**
	 * Property keys used in the permission-check map, next to "item" and "item.objectClass".
	 */
	private static final String ITEM_NAME = "item.name";
	private static final String ITEM_TAGS = "item.tags";

	/**
	 * Key under which the admin stores a map from bundle id (a decimal string) to the set of item
	 * uids provided by that bundle.
	 */
	private static final String BUNDLE_IDS = "itemProviderIDs";
	/**
	 * Initial size passed to EventProperties when building per-operation event props.
	 */
	static final int EVENT_PROPS_SIZE = 12;

    /**
     * Action codes that dispatchPrivileged switches on; each caller passes its own code along with
     * the arguments the matching private method expects.
     */
    private static final int ADD_ITEM = 0;
    private static final int REMOVE_ITEM = 1;

	/**
	 * Guards all three maps; every read or write of them happens inside synchronized(lock),
	 * including from tracker and bundle callbacks.
	 */
	private final Object lock = new Object();
	private final FunctionalItemsTracker tracker;
	private final BundleContext bc;
	private final GroupAdminImpl admin;
	/**
	 * Registered groups by uid; close sets it to null, and that null is the closed marker tested
	 * by checkValidGroup and the tracker callbacks.
	 */
	private Map<String, GroupImpl> guidToGroup = new HashMap<String, GroupImpl>();
	private Map<String, Set<String>> guidToHidden = new HashMap<String, Set<String>>(); // group uid to fi uids
	// group uid to (fi uid to fi)
	private Map<String, Map<String, FunctionalItem>> guidToItems = new HashMap<String, Map<String, FunctionalItem>>();

	public GroupsDataModel(BundleContext bc, GroupAdminImpl admin, FunctionalItemsTracker tracker) {
		this.bc = bc;
		this.admin = admin;
		this.tracker = tracker;
		// The tracker callbacks start at once, so the maps must already be initialised, which the
		// field initialisers guarantee.
		tracker.addListener(this);

		// Register for bundle events
		if (Activator.cleanOnUninstall()) {
			bc.addBundleListener(this);
		}
	}

	/**
	 * After this, every query or mutation throws IllegalStateException through checkValidGroup,
	 * and late tracker callbacks return early.
	 */
	public void close() {
		synchronized(lock) {
			tracker.removeListener(this);
			bc.removeBundleListener(this);

			guidToGroup = null;
			guidToItems = null;
			guidToHidden = null;
		}
	}

	/**
	 * Returns the stored inner map itself, so the caller sees later changes to it; a null or
	 * unknown uid throws before the lookup.
	 */
	Map<String, FunctionalItem> getItems(String groupUid) {
		synchronized(lock) {
			checkValidGroup(groupUid, true);
			return guidToItems.get(groupUid);
		}
	}

	Set<Group> getGroups(String itemUid) {
		synchronized(lock) {
			checkValidGroup(null, false);

			// The uid must belong to an item the tracker knows right now; a member that is only in
			// a hidden set is rejected here.
			if (itemUid == null ||
					tracker.getFunctionalItem(itemUid) == null) {
				Activator.throwIllegalArgumentException("Invalid item uid '" + itemUid + '\'', Log.GROUPS);
			}

			if (guidToGroup.isEmpty()) {
				return Collections.emptySet();
			}

			Set<Group> ret = new HashSet<Group>();

			// Scans every group's registered-item map; hidden members are not matched. Example: if
			// A holds x and B holds y, getGroups("x") returns {A}.
			for (Map.Entry<String, Map<String, FunctionalItem>> e : guidToItems.entrySet()) {
				if (e.getValue().containsKey(itemUid)) {
					ret.add(guidToGroup.get(e.getKey()));
				}
			}

			if (ret.isEmpty()) {
				return Collections.emptySet();
			}

			return ret;
		}
	}

	/**
	 * A null filter string gives a null Filter, which GroupUtils.filterItems receives as-is; bad
	 * syntax is rethrown as IllegalArgumentException, keeping the cause.
	 */
	private Filter createFilter(String filter) throws IllegalArgumentException {
		try {
			return filter == null ? null : bc.createFilter(filter);
		} catch (final InvalidSyntaxException e) {
			throw new IllegalArgumentException("Invalid filter", e);
		}
	}

	Set<Group> getRootGroups(String filter) {
		synchronized(lock) {
			checkValidGroup(null, false);

			// first copy all groups
			// remove those ones that're children
			Set<Group> filtered = GroupUtils.filterItems(new HashSet(guidToGroup.values()), null, createFilter(filter));

			// Drops every group that appears as a member of any group, so only top-level groups
			// are left. Example: with groups A and B and B inside A, the result is {A}. The loop
			// stops early once nothing is left to remove.
			Iterator<Map<String, FunctionalItem>> iter = guidToItems.values().iterator();

			while (iter.hasNext() && !filtered.isEmpty()) {
				filtered.removeAll(iter.next().values());
			}

			if (filtered.isEmpty()) {
				return Collections.emptySet();
			}

			return filtered;
		}
	}

	Set<FunctionalItem> filterItems(String groupUid, String filter) {
		synchronized(lock) {
			checkValidGroup(groupUid, true);
			// Works on a copy of the group's registered items, so filtering never touches the
			// stored map.
			return GroupUtils.filterItems(new HashSet(guidToItems.get(groupUid).values()), null, createFilter(filter));
		}
	}

	<T> Set<T> filterItemsByType(String groupUid, Class<T> itemClass, String filter) {
		synchronized(lock) {
			checkValidGroup(groupUid, true);
			return GroupUtils.filterItems(new HashSet(guidToItems.get(groupUid).values()), itemClass, createFilter(filter));
		}
	}

	/**
	 * The props carry the item uid and, when the item exists, its object class, name and tags, so
	 * a permission can match on any of them. For an unknown item only the uid is present. The
	 * check is made on the group with action and "EXEC".
	 */
	void checkGroupOpPermission(String action, GroupImpl group, String uid, FunctionalItem item) {
		Map<String, Object> props = new HashMap<String, Object>(4, 1);
		props.put("item", uid);

		if (item != null) {
			// put item object class property to perform filtering by it
			props.put("item.objectClass", item.getObjectClass());
			props.put(ITEM_NAME, item.getName());
			props.put(ITEM_TAGS, item.getTags());
		}

		group.checkFIPermission(action, "EXEC", props);
	}

	/**
	 * Adds a group as a member of another without the uid lookup or permission check of
	 * addItem(group, uid); the private addItem still rejects duplicates and loops.
	 */
	void addGroup(GroupImpl parent, GroupImpl child) {
		String childUid = child.getUID();

		if (Log.getDebugGroups()) {
			Log.debugGroups("Adding item '" + childUid + "' to group '" + parent.getUID() + '\'');
		}

		synchronized(lock) {
			String parentUid = parent.getUID();

			addItem(parent, parentUid, child, childUid);
		}

		if (Log.getDebugGroups()) {
			Log.debugGroups("Item '" + childUid + "' added to group '" + parent.getUID() + '\'');
		}
	}

	void addItem(GroupImpl group, String itemUid) {
		if (Log.getDebugGroups()) {
			Log.debugGroups("Adding item '" + itemUid + "' to group '" + group.getUID()  + '\'');
		}

		synchronized(lock) {
			String groupUid = group.getUID();

			checkValidGroup(groupUid, true);

			if (itemUid == null) {
				Activator.throwIllegalArgumentException("Unable to add item to group '" + groupUid + "'. Its UID is not specified.", Log.GROUPS);
			}

			FunctionalItem item = Activator.getFunctionalItem(itemUid);

            // Runs before the null test, so for an unknown uid the permission is judged on the uid
            // alone, and a denial surfaces before the not-exists error.
            checkGroupOpPermission("addItem", group, itemUid, item);

            if (item == null) {
                Activator.throwIllegalArgumentException("Functional item with the specified UID '" + itemUid + "' does not exist!", Log.GROUPS);
            }
            
			addItem(group, groupUid, item, itemUid);
		}

		if (Log.getDebugGroups()) {
			Log.debugGroups("Item '" + itemUid + "' added to group '" + group.getUID()  + '\'');
		}
	}

	/**
	 * Caller must hold lock. The old-value snapshot is taken before the put, so the
	 * property-change event can compare the member sets before and after.
	 */
	private void addItem(GroupImpl group, String groupUid, FunctionalItem item, String itemUid) {
		Map<String, FunctionalItem> items = guidToItems.get(groupUid);

		if (items.containsKey(itemUid)) {
			Activator.throwIllegalArgumentException("Item '" + itemUid + "' already added to group '" + groupUid + '\'', Log.GROUPS);
		}
		
		Set<FunctionalItem> oldValue = GroupUtils.createSecureSet(new HashSet<FunctionalItem>(items.values()));
		
		// Loop checks run only for group members: a group can't contain itself, and checkLoops
		// walks the child's subgroups for the parent. Example: if A holds B, adding A to B finds B
		// among A's members and throws.
		if (item instanceof Group) {
			// avoid loops
			if (groupUid.equals(itemUid)) {
				Activator.throwIllegalArgumentException("Group loop detected when adding group '" + itemUid + "' to '" + groupUid +'\'', Log.GROUPS);
			}

			checkLoops(groupUid, item.getUID(), (Group)item);
		}

		items.put(itemUid, item);

        try {
			// Runtime failures from the event and persistence step propagate, while checked
			// exceptions are dropped; the put above is not undone in either case.
			PrivilegedRunner.doPrivileged(null, this, ADD_ITEM, group, item, null, oldValue);
        } catch (final RuntimeException e) {
        	throw e;
        } catch (final Exception e) {
        	// ignore. add item methods doesn't throw exception
        }        
	}
	
	/**
	 * Checks group, permission and duplication for an item object already in hand and returns it
	 * unchanged; nothing is stored here.
	 */
	FunctionalItem validateItemOnAdd(GroupImpl group, FunctionalItem item) {
		synchronized (lock) {
			String groupUid = group.getUID();

			checkValidGroup(groupUid, true);

			String itemUid = item.getUID();
			Map<String, FunctionalItem> items = guidToItems.get(groupUid);

            checkGroupOpPermission("addItem", group, itemUid, item);
            
			if (items.containsKey(itemUid)) {
				Activator.throwIllegalArgumentException("Item '" + itemUid + "' already added to group '" + groupUid + '\'', Log.GROUPS);
			}
			
			return item;
		}
	}

	/**
	 * Batch add under one lock with one property-change event for the whole batch. When
	 * uncheckedPermission is true, each uid passes the permission check. A uid with no registered
	 * item fails the batch if failOnMissing is set, and otherwise becomes a hidden member.
	 */
	void addItems(GroupImpl group, Set<String> itemUids, boolean failOnMissing, boolean uncheckedPermission) {
		synchronized (lock) {
			String groupUid = group.getUID();

			checkValidGroup(groupUid, true);

			Map<String, FunctionalItem> groupItems = guidToItems.get(groupUid);
			Set<FunctionalItem> oldValue = GroupUtils.createSecureSet(new HashSet(groupItems.values()));
			Set<String> hidden = guidToHidden.get(groupUid);
			// Loaded lazily, once per call, and only when a missing uid needs the stored-bundle
			// test.
			Set<String> allStoredFIs = null;
			final Set<FunctionalItem> addedItems = new HashSet<FunctionalItem>(itemUids.size(), 1);
			
			try {
				for (String itemUid : itemUids) {
					FunctionalItem item = Activator.getFunctionalItem(itemUid);

					if (uncheckedPermission) {
	                    checkGroupOpPermission("addItem", group, itemUid, item);
					}
					
					if (item == null) {
						if (failOnMissing) {
							Activator.throwIllegalArgumentException("Could not add item '" + itemUid + "' to group '" + groupUid + '\'', Log.GROUPS);
						} else {
							// With cleanOnUninstall, a missing uid that no stored bundle entry
							// lists is skipped rather than kept hidden, because bundleChanged has
							// already dropped that bundle's uids.
							if (Activator.cleanOnUninstall()) {
								allStoredFIs = allStoredFIs != null ? allStoredFIs : getAllStoredFIs();

								// don't add here if item was removed by bundle listener
								if (!allStoredFIs.contains(itemUid)) {
									continue;
								}
							}

							if (hidden == null) {
								hidden = new HashSet<String>();
								guidToHidden.put(groupUid, hidden);
							}

							hidden.add(itemUid);
						}
					} else {
						// avoid loops
						if (item instanceof Group) {
							if (groupUid.equals(itemUid)) {
								Activator.throwIllegalArgumentException("Group loop detected when adding group '" + itemUid + "' to '" + groupUid +'\'', Log.GROUPS);
							}

							checkLoops(groupUid, itemUid, (Group)item);
						}

						// Uids already present are skipped silently, so addedItems holds only new
						// members and events fire only for them.
						if (!groupItems.containsKey(itemUid)) {
							groupItems.put(itemUid, item);
							addedItems.add(item);
						}
					}
				}
			} catch (final RuntimeException e) {
				// Removes from the group's map every item this call put there and then rethrows,
				// so no events fire for a partial batch.
				for (FunctionalItem addedItem : addedItems) {
					groupItems.remove(addedItem.getUID());
				}
				throw e;
			}
			
            try {
				PrivilegedRunner.doPrivileged(null, this, ADD_ITEM, group, null, addedItems, oldValue);
            } catch (final RuntimeException e) {
            	throw e;
            } catch (final Exception e) {
            	// ignore. add item methods doesn't throw exception
            }            
		}
	}
	
	/**
	 * Runs with lock held by the caller. The member-uid set, registered and hidden, is persisted
	 * first. Then each added item's providing bundle is recorded and bulk support and an addItem
	 * operation event are fired for it. A final "items" change compares the snapshot with the
	 * current set.
	 */
	private void addItems0(final GroupImpl group, final FunctionalItem item,
			final Set<FunctionalItem> addedItems, final Set<FunctionalItem> oldValue) {
		final String groupUid = group.getUID();
		
		group.storeProperty("items", getItemUids(groupUid));

		if (item != null) {
			// The bundle comes from the tracker's service reference for the item, which links the
			// member to the bundle that registered it, for cleanup on uninstall.
			storeBundleFI(tracker.getFIServiceReference(item.getUID()).getBundle(), item);
			group.addBulkSupport(item, true);
			group.operationExecuted("addItem", "item", getOperationProps(item));
		} else {
			for (FunctionalItem addedItem : addedItems) {
				storeBundleFI(tracker.getFIServiceReference(addedItem.getUID()).getBundle(), addedItem);
				group.addBulkSupport(addedItem, false);
				group.operationExecuted("addItem", "item", getOperationProps(addedItem));
			}
		}
		
		// prevent items modification
		Set<FunctionalItem> newValue = GroupUtils.createSecureSet(new HashSet<FunctionalItem>(guidToItems.get(groupUid).values()));
		
		group.propertyChanged("items", newValue, oldValue, true);
	}

	private Set<String> getAllStoredFIs() {
		// Returns the union of uids across all bundle entries, or an empty set when nothing has
		// been stored yet.
		Map<String, Set<String>> bundleIds = (Map<String, Set<String>>) admin.loadProperty(BUNDLE_IDS);

		if (bundleIds == null) {
			return Collections.emptySet();
		}

		Set<String> ret = new HashSet<String>();

		for (Map.Entry<String, Set<String>> e : bundleIds.entrySet()) {
			ret.addAll(e.getValue());
		}

		return ret;
	}

	/**
	 * Removing a hidden member only drops the uid from the hidden set. item and oldValue then stay
	 * null, so removeItem0 persists the uids and cleans the bundle map but fires no events.
	 */
	void removeItem(GroupImpl group, String itemUid) {
		if (Log.getDebugGroups()) {
			Log.debugGroups("Removing item '" + itemUid + "' from group '" + group.getUID()  + '\'');
		}

		FunctionalItem item = null;
		
		synchronized(lock) {
			String groupUid = group.getUID();

			checkValidGroup(groupUid, true);

			if (itemUid == null) {
				Activator.throwIllegalArgumentException("Unable to remove the item from group '" + groupUid + "'. Its UID is not specified.", Log.GROUPS);
			}
			
			// Permission is checked before the membership tests, with the item looked up fresh,
			// which is null for an unregistered uid.
			checkGroupOpPermission("removeItem", group, itemUid, Activator.getFunctionalItem(itemUid));
			
			Set<String> hidden = guidToHidden.get(groupUid);
			Set<FunctionalItem> oldValue = null; 
			
			if (hidden != null && hidden.contains(itemUid)) {
				hidden.remove(itemUid);

				// An emptied hidden set is removed, so guidToHidden holds only non-empty sets.
				if (hidden.isEmpty()) {
					guidToHidden.remove(groupUid);
				}
			} else {
				Map<String, FunctionalItem> items = guidToItems.get(groupUid);

				if (!items.containsKey(itemUid)) {
	                Activator.throwIllegalArgumentException("Functional item with the specified UID '" + itemUid + "' does not exist in current group!", Log.GROUPS);
				}

				item = items.get(itemUid);
			    oldValue = GroupUtils.createSecureSet(new HashSet<FunctionalItem>(items.values()));
				items.remove(itemUid);
			}
			
            try {
            	PrivilegedRunner.doPrivileged(null, this, REMOVE_ITEM, group, itemUid, item, oldValue);
            } catch (final RuntimeException e) {
            	throw e;
            } catch (final Exception e) {
            	// ignore. remove item methods doesn't throw exception
            }            
		}

		if (Log.getDebugGroups()) {
			Log.debugGroups("Item '" + itemUid + "' removed from group '" + group.getUID()  + '\'');
		}
	}
	
	/**
	 * Runs with lock held by the caller. Events fire only when a registered item was removed.
	 * removeFIFromDB runs in both cases and clears the bundle record only if no group still
	 * references the uid.
	 */
	private void removeItem0(final GroupImpl group, final String itemUid,
			FunctionalItem item, Set<FunctionalItem> oldValue) {
		final String groupUid = group.getUID();
		
		group.storeProperty("items", getItemUids(groupUid));
	
		if (item != null) {
			group.removeBulkSupport(item, true);
			group.operationExecuted("removeItem", "item", getOperationProps(item));

			// prevent items modification
			Set<FunctionalItem> newValue = GroupUtils.createSecureSet(new HashSet<FunctionalItem>(guidToItems.get(groupUid).values()));
			group.propertyChanged("items", newValue, oldValue, true);
		}

		removeFIFromDB(itemUid);
	}

	/**
	 * Also creates the group's empty registered-item map, which every later per-group lookup
	 * needs; adding an existing uid replaces both entries.
	 */
	void addGroup(GroupImpl group) {
		synchronized(lock) {
			checkValidGroup(null, false);

			String guid = group.getUID();
			guidToGroup.put(guid, group);
			guidToItems.put(guid, new HashMap<String, FunctionalItem>());
		}
	}

	GroupImpl removeGroup(String groupUid, boolean clearDb) {
		GroupImpl removed;

		synchronized(lock) {
			checkValidGroup(groupUid, true);

			removed = guidToGroup.get(groupUid);
			guidToGroup.remove(groupUid);
			// Takes the group out of every parent through removeItem, which re-enters the same
			// lock; per-parent failures are logged rather than thrown.
			removeFromAll(removed);
			guidToHidden.remove(groupUid);
			// The removed group's member uids go to removeFIsFromDB only when clearDb is set; that
			// call trims the set to uids no other group still uses.
			Set<String> removedItems = guidToItems.remove(groupUid).keySet();
			guidToGroup.remove(groupUid);
			if (clearDb) {
				removeFIsFromDB(removedItems);
			}
		}

		return removed;
	}

	/**
	 * Needs lock. Order matters: a closed model fails first with IllegalStateException. A null uid
	 * is rejected only when checkNull is true. A non-null uid must be registered.
	 */
	private void checkValidGroup(String groupUid, boolean checkNull) {
		if (guidToGroup == null) {
			Activator.throwIllegalStateException("Group admin is not registered", Log.GROUPS);
		}

		if (groupUid == null) {
			if (checkNull) {
				Activator.throwIllegalArgumentException("Invalid group uid 'null'", Log.GROUPS);
			}
		} else if (!guidToGroup.containsKey(groupUid)) {
			Activator.throwIllegalArgumentException("Invalid group uid '" + groupUid + '\'', Log.GROUPS);
		}
	}

	/**
	 * Removes the functional item from the bundle - fi map in GroupAdmin
	 * @param removedItem FI's uid to remove
	 */
	private void removeFIFromDB(String removedItem) {
		// check if still in use
		for (Map<String, FunctionalItem> items : guidToItems.values()) {
			if (items.containsKey(removedItem)) {
				return;
			}
		}

		for (Set<String> items : guidToHidden.values()) {
			if (items.contains(removedItem)) {
				return;
			}
		}

		removeBundleFIs(Collections.singleton(removedItem));
	}

	/**
	 * Mutates removedItems by subtracting every uid still referenced by any group, registered or
	 * hidden. Example: {x, y} with x still in another group leaves {y}, and only y leaves the
	 * bundle map. It returns early when nothing remains.
	 */
	private void removeFIsFromDB(Set<String> removedItems) {
		// check if still in use
		for (Map<String, FunctionalItem> items : guidToItems.values()) {
			removedItems.removeAll(items.keySet());

			if (removedItems.isEmpty()) {
				return;
			}
		}

		for (Set<String> items : guidToHidden.values()) {
			removedItems.removeAll(items);

			if (removedItems.isEmpty()) {
				return;
			}
		}

		removeBundleFIs(removedItems);
	}

	private void removeFromAll(GroupImpl removed) {
		String removedUid = removed.getUID();

		for (Map.Entry<String, Map<String, FunctionalItem>> items : guidToItems.entrySet()) {
			try {
				if (items.getValue().containsKey(removedUid)) {
					removeItem(guidToGroup.get(items.getKey()), removed.getUID());
				}
			} catch (final Exception ex) {
				Log.errorGroups("Error deletig group " + removed.getUID(), ex);
			}
		}
	}

	/**
	 * Only UNINSTALLED events matter. Every hidden set is pruned of the bundle's uids, and each
	 * changed group's member uids are persisted again. Then the bundle's entry is dropped and the
	 * map is stored back. Registered members are not touched here.
	 */
	public void bundleChanged(BundleEvent event) {
		if (event.getType() != BundleEvent.UNINSTALLED) {
			return;
		}
                
		synchronized(lock) {
			Map<String, Set<String>> bundleIds = (Map<String, Set<String>>) admin.loadProperty(BUNDLE_IDS);
			// Keys are the bundle id as a decimal string, matching storeBundleFI; for example, id
			// 42 is looked up as "42".
			String bundleId = String.valueOf(event.getBundle().getBundleId());
			Set<String> bundleFIs;

			if (bundleIds != null && (bundleFIs = bundleIds.get(bundleId)) != null) {
				// remove functional items from groups
				for (Map.Entry<String, Set<String>> e : guidToHidden.entrySet()) {
					Set<String> hidden = e.getValue();

					if (hidden.removeAll(bundleFIs)) {
						guidToGroup.get(e.getKey()).storeProperty("items", getItemUids(e.getKey()));
					}
				}

				// remove from bundleid - fi mappings
				bundleIds.remove(bundleId);
                admin.storeProperty(BUNDLE_IDS, bundleIds);
			}
		}
	}

	/**
	 * Depth-first walk from the group being added: if it or any subgroup below it already contains
	 * puid, adding would close a cycle. guid is used only in the error message. Each visited group
	 * must be registered, since its map is read directly.
	 */
	private void checkLoops(String puid, String guid, Group group) {
		Map<String, FunctionalItem> litems = guidToItems.get(group.getUID());

		if (litems.containsKey(puid)) {
			Activator.throwIllegalArgumentException("Group loop detected when adding group '" + guid + "' to '" + puid + '\'', Log.GROUPS);
		}

		for (FunctionalItem iitem : litems.values()) {
			if (iitem instanceof Group) {
				checkLoops(puid, guid, (Group)iitem);
			}
		}
	}
	
	/**
	 * Builds the persisted member list as the union of registered and hidden uids, so members
	 * whose items are unregistered survive a restart.
	 */
	private Set<String> getItemUids(String groupUid) {
		Set<String> uids = new HashSet<String>();
		Collection<FunctionalItem> items = guidToItems.get(groupUid).values();

		for (FunctionalItem item : items) {
			uids.add(item.getUID());
		}

		Set<String> hidden = guidToHidden.get(groupUid);

		if (hidden != null) {
			for (String uid : hidden) {
				uids.add(uid);
			}
		}

		return uids;
	}
	
	private static Map<String, Object> getOperationProps(FunctionalItem item) {
		String uid = item.getUID();
		Map<String, Object> props = new EventProperties(EVENT_PROPS_SIZE, 1);
		props.put("item", uid);
		props.put("item.objectClass", item.getObjectClass());

		return props;
	}

	/**
	 * When a registered item matches a hidden uid, it moves into that group's registered map. Bulk
	 * support and an "items" change fire, but no addItem operation event, and nothing is persisted
	 * since the uid set is unchanged.
	 */
	@Override
	public void notifyAdded(ServiceReference<FunctionalItem> ref, FunctionalItem functionalItem) {
		synchronized(lock) {
			// skip if closed
			if (guidToGroup == null) {
				return;
			}

			String itemUid = functionalItem.getUID();

			// don't notify group op here - this should appear as fi registered
			for (Map.Entry<String, Set<String>> e : guidToHidden.entrySet()) {
				Set<String> hidden = e.getValue();

				if (hidden.contains(itemUid)) {
					String groupUid = e.getKey();
					Map<String, FunctionalItem> items = guidToItems.get(groupUid);
					Object oldValue = GroupUtils.createSecureSet(new HashSet(items.values()));

					hidden.remove(itemUid);
					items.put(itemUid, functionalItem);

					GroupImpl group = guidToGroup.get(groupUid);
					group.addBulkSupport(functionalItem, false);
					group.propertyChanged("items", GroupUtils.createSecureSet(new HashSet(items.values())), oldValue, true);
				}
			}
		}
	}
	
	/**
	 * The mirror of notifyAdded: the item moves from every group's registered map into its hidden
	 * set, which is created on demand. Membership is kept, so the persisted uid set stays as it
	 * is.
	 */
	@Override
	public void notifyRemoved(ServiceReference<FunctionalItem> ref, FunctionalItem functionalItem) {
		synchronized(lock) {
			// skip if closed
			if (guidToGroup == null) {
				return;
			}

			String itemUid = functionalItem.getUID();

			// don't notify group op here - this should appear as fi unregistered
			for (Map.Entry<String, Map<String, FunctionalItem>> e : guidToItems.entrySet()) {
				Map<String, FunctionalItem> items = e.getValue();

				if (items.containsKey(itemUid)) {
					Object oldValue = GroupUtils.createSecureSet(new HashSet(items.values()));
					String groupUid = e.getKey();
					Set<String> hidden = guidToHidden.get(groupUid);

					if (hidden == null) {
						hidden = new HashSet<String>();
						guidToHidden.put(groupUid, hidden);
					}

					hidden.add(itemUid);
					items.remove(itemUid);

					GroupImpl group = guidToGroup.get(groupUid);
					group.removeBulkSupport(functionalItem, false);
					group.propertyChanged("items", GroupUtils.createSecureSet(new HashSet(items.values())), oldValue, true);
				}
			}
		}
	}

	// bundle - fi association management
	private void storeBundleFI(Bundle bundle, FunctionalItem fi) {
		String uid = fi.getUID();
		String id = String.valueOf(bundle.getBundleId());
		Map<String, Set<String>> bundleFIs = (Map<String, Set<String>>) admin.loadProperty(BUNDLE_IDS);

		if (bundleFIs == null) {
			bundleFIs = new HashMap<String, Set<String>>();
		}

		Set<String> uids = bundleFIs.get(id);

		if (uids == null) {
			uids = new HashSet<String>();
			bundleFIs.put(id, uids);
		} else if (uids.contains(uid)) {
			// already stored
			return;
		}

		uids.add(uid);
		admin.storeProperty(BUNDLE_IDS, bundleFIs);
	}

	/**
	 * Strips the uids from every bundle entry and drops entries that became empty through this
	 * call. The map is stored back whenever one was loaded.
	 */
	private void removeBundleFIs(Set<String> removedUids) {
		Map<String, Set<String>> bundleFIs = (Map<String, Set<String>>) admin.loadProperty(BUNDLE_IDS);

		if (bundleFIs == null) {
			return;
		}

		Iterator<Map.Entry<String, Set<String>>> iter = bundleFIs.entrySet().iterator();

		while (iter.hasNext()) {
			Set<String> uids = iter.next().getValue();

			if (uids.removeAll(removedUids) && uids.isEmpty()) {
				iter.remove();
			}
		}

		admin.storeProperty(BUNDLE_IDS, bundleFIs);
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public Object dispatchPrivileged(final int type, final Object group, final Object itemArg,
			final Object itemsArg, final Object oldValue) throws Exception {
		// Arguments change meaning with the type. ADD_ITEM passes a single item or, when that is
		// null, the added set, plus the old snapshot. REMOVE_ITEM passes the uid string, the
		// removed item (possibly null) and the snapshot. Any other code throws.
		switch (type) {
		case ADD_ITEM:
			addItems0((GroupImpl) group, (FunctionalItem) itemArg, (Set) itemsArg, (Set)oldValue);
			break;
			
		case REMOVE_ITEM:
			removeItem0((GroupImpl) group, (String) itemArg, (FunctionalItem) itemsArg, (Set)oldValue);
			break;

		default:
			throw new IllegalArgumentException("Unknown privileged action type: " +type);
		}
		
		return null;
	}
}
