/*
 * Keeps one MulticastItem per object class found among a group's members and fans set and invoke
 * calls out to them. The constructor buckets the current members by the first entry of their
 * object class list, builds a MulticastItem from the first member whose class can be loaded, and
 * hands it every member of that class. add and remove keep a per-class member count, creating the
 * MulticastItem on first use and disposing it when the count reaches zero. Both maps are guarded
 * by this object's monitor, and calls into MulticastItem are made after that lock is released.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link BulkGroup}, which immediately reflects all changes upon adding or removing an item. One
 * {@link MulticastItem} is kept per item object class, built from the item metadata of that class.
 */
final class MulticastGroup extends BulkGroup {

	/**
	 * map item-class -> number of items from this class
	 */
	private final Map<String, Integer> usageMap = new HashMap<>();
	/**
	 * Holds only classes whose class could be loaded, so a class can be counted in usageMap
	 * without having an entry here.
	 */
	private final Map<String, MulticastItem> bulkItems = new HashMap<>();

	public MulticastGroup(final GroupImpl group, final FunctionalItemHelper fiHelper) {
		super(group, fiHelper);
		Map<String, Set<FunctionalItem>> itemsMap = new HashMap<>();
		// Each member is filed under the first element of its object class list, so an item
		// listing several classes counts only toward the first.
		Set<FunctionalItem> filtered = GroupUtils.filter(group, (String) null, true, null);
		for (FunctionalItem item : filtered) {
			String objectClass = item.getObjectClass().get(0);
			// Counts members per class, e.g. three members of class A give {A=3}.
			usageMap.compute(objectClass, (c, n) -> n == null ? 1 : n + 1);
			Set<FunctionalItem> items = itemsMap.computeIfAbsent(objectClass, (v) -> new FunctionalItemSet<>());
			items.add(item);
		}

		for (Map.Entry<String, Set<FunctionalItem>> e : itemsMap.entrySet()) {
			String itemClassName = e.getKey();
			for (FunctionalItem item : e.getValue()) {
				// createItem returns null when the class cannot be loaded through this item's
				// class loader, so the next item of the same class is tried; the loop stops at the
				// first success.
				MulticastItem bulkItem = createItem(itemClassName, item);
				if (bulkItem != null) {
					bulkItems.put(itemClassName, bulkItem);
					// The whole bucket, not just the item that produced the MulticastItem, is
					// handed over in one call.
					bulkItem.addAll(e.getValue(), false);
					break;
				}
			}
		}
	}

	@Override
	public void set(String itemClass, String property, String value) {
		// filterItems matches on the interfaces in each MulticastItem's metadata, so one call can
		// reach several MulticastItems whose classes implement itemClass; the inherited recursive
		// variant then runs with the same arguments.
		for (MulticastItem item : filterItems(itemClass)) {
			item.set(property, value);
		}
		setPropertyRecursive(itemClass, property, value);
	}

	@Override
	public void set0(Class<?> itemClass0, String property, Object value) {
		// Same routing as set, keyed by the class's fully qualified name.
		for (MulticastItem item : filterItems(itemClass0.getName())) {
			item.set0(property, value);
		}
		setPropertyRecursive0(itemClass0, property, value);
	}

	@Override
	public void invoke(String itemClass, String operation, String[] parameters) {
		for (MulticastItem item : filterItems(itemClass)) {
			item.invoke(operation, parameters);
		}
		invokeOperationRecursive(itemClass, operation, parameters);
	}

	@Override
	public void invoke0(Class<?> itemClass0, String operation, Object[] parameters) {
		for (MulticastItem item : filterItems(itemClass0.getName())) {
			item.invoke0(operation, parameters);
		}
		invokeOperationRecursive0(itemClass0, operation, parameters);
	}

	@Override
	public void add(FunctionalItem item, boolean client) {
		MulticastItem bulkItem = null;
		String objectClass = item.getObjectClass().get(0);
		// Lookup, creation and the count increment happen together under the monitor so concurrent
		// adds of one class share a single MulticastItem; the item's own add runs after the lock
		// is released.
		synchronized (this) {
			bulkItem = bulkItems.get(objectClass);
			if (bulkItem == null) {
				bulkItem = createItem(objectClass, item);
				if (bulkItem != null)
					bulkItems.put(objectClass, bulkItem);
			}

			// An item whose class cannot be loaded is dropped and not counted.
			if (bulkItem == null)
				return;

			usageMap.compute(objectClass, (c, n) -> n == null ? 1 : n + 1);
		}
		bulkItem.add(item, client);
	}

	@Override
	public void remove(FunctionalItem item, boolean client) {
		boolean dispose = false;
		MulticastItem bulkItem = null;
		String objectClass = item.getObjectClass().get(0);
		synchronized (this) {
			bulkItem = bulkItems.get(objectClass);
			if (bulkItem == null)
				return;
			// A missing count maps to 0; e.g. a count of 1 becomes 0, which unregisters the class
			// and marks its MulticastItem for disposal.
			int uses = usageMap.compute(objectClass, (c, n) -> n == null ? 0 : n - 1);
			if (uses == 0) {
				bulkItems.remove(objectClass);
				dispose = true;
			}
		}

		// The removal is delivered before dispose so the MulticastItem still sees its last member
		// leave.
		bulkItem.remove(item, client);
		if (dispose)
			bulkItem.dispose();
	}

	@Override
	public void dispose() {
		// Items are copied out under the lock and disposed after it is released; the shared empty
		// list avoids allocating when nothing is registered.
		List<MulticastItem> dispose = Collections.emptyList();
		synchronized (this) {
			usageMap.clear();
			if (!bulkItems.isEmpty())
				dispose = new ArrayList<>(bulkItems.values());
			bulkItems.clear();
		}

		for (MulticastItem item : dispose) {
			item.dispose();
		}
	}

	private List<MulticastItem> filterItems(String clazz) {
		// Returns the shared empty list when nothing matches; a list is allocated only on the
		// first match.
		List<MulticastItem> filtered = Collections.emptyList();
		synchronized (this) {
			for (MulticastItem bulkitem : bulkItems.values()) {
				ItemMetadata imd = bulkitem.getItemMetadata();
				if (imd.getInterfaces().contains(clazz)) {
					if (filtered.isEmpty())
						filtered = new ArrayList<>(3);
					filtered.add(bulkitem);
				}
			}
		}
		return filtered;
	}

	/**
	 * Any failure to load the class is logged with the item's UID and turned into a null result.
	 */
	private MulticastItem createItem(String objectClass, FunctionalItem item) {
		Class<?> itemClass;
		try {
			itemClass = getObjectClass(objectClass, item);
		} catch (Exception e) {
			Log.errorGroups(String.format("Malformed functional item '%s'", item.getUID()), e);
			return null;
		}
		ItemMetadata imd = helper.getItemMetadata(itemClass);
		return new MulticastItem(group, this, imd, itemClass.getName());
	}

	private Class<?> getObjectClass(final String objectClass, final FunctionalItem item) throws Exception {
		// Loads the class by name without initializing it, through the item's own class loader and
		// inside a privileged block.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<Class>() {
			@Override
			public Class<?> run() throws Exception {
				return Class.forName(objectClass, false, item.getClass().getClassLoader());
			}
		});
	}
}
