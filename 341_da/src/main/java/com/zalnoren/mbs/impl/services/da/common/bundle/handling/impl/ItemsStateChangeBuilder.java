/*
 * Accumulates items and UIDs over several calls; build derives the added, updated and removed
 * groups from them without altering the accumulated state.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;

/**
 * Collects the items a bundle event adds and the UIDs it removes; an item whose UID is both
 * removed and added comes out as updated.
 */
class ItemsStateChangeBuilder<U, T> {

	private final Map<U, T> added = new HashMap<U, T>();
	private final Set<U> removed = new HashSet<U>();

	/**
	 * putAll means a later item for a UID overwrites an earlier one.
	 */
	void addedItems(Map<U, T> items) {
		added.putAll(items);
	}

	void putRemovedUID(U uid) {
		removed.add(uid);
	}

	void putRemovedUIDs(Set<U> uids) {
		removed.addAll(uids);
	}

	boolean isEmpty() {
		return added.isEmpty() && removed.isEmpty();
	}

	ItemsStateChange<U, T> build() {
		final Map<U, T> addedItems = new HashMap<U, T>();
		final Map<U, T> updatedItems = new HashMap<U, T>();
		// Working on a copy keeps the removed set intact, so build can run again with the same
		// result. Example: removed {a, b} and added {b: x, c: y} give updated {b: x}, added {c:
		// y}, removed {a}.
		final Set<U> removedUIDs = new HashSet<U>(removed);
		for (Map.Entry<U, T> e : added.entrySet()) {
			if (removedUIDs.remove(e.getKey())) {
				updatedItems.put(e.getKey(), e.getValue());
			} else {
				addedItems.put(e.getKey(), e.getValue());
			}
		}
		return new ItemsStateChange<U, T>() {
			public Map<U, T> getAddedItems() {
				return addedItems;
			}

			public Set<U> getRemovedUIDs() {
				return removedUIDs;
			}

			public Map<U, T> getUpdatedItems() {
				return updatedItems;
			}
		};
	}
}
