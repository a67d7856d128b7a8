/*
 * Gathers bundle infos into three sets, added, updated and removed, and wraps them in a
 * BundleInfosStateChange on build.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import java.util.HashSet;
import java.util.Set;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfosStateChange;

/**
 * Collects the bundle infos a bundle event adds, updates and removes, for the persister.
 */
class BundleInfosStateChangeBuilder<U> {

	/**
	 * Hash sets deduplicate by BundleInfo equality; for BundleInfoImpl an info with the same name,
	 * version and files as one already held is not added again.
	 */
	private final Set<BundleInfo<U>> added = new HashSet<BundleInfo<U>>();
	private final Set<BundleInfo<U>> updated = new HashSet<BundleInfo<U>>();
	private final Set<BundleInfo<U>> removed = new HashSet<BundleInfo<U>>();

	void addedBundleInfo(BundleInfo<U> info) {
		added.add(info);
	}

	void updatedBundleInfo(BundleInfo<U> info) {
		updated.add(info);
	}

	void removedBundleInfo(BundleInfo<U> info) {
		removed.add(info);
	}

	/**
	 * The returned change shares these sets rather than copying them, so infos recorded after
	 * build still show up in it.
	 */
	BundleInfosStateChange<U> build() {
		return new BundleInfosStateChange<U>() {
			public Set<BundleInfo<U>> getAddedBundleInfos() {
				return added;
			}

			public Set<BundleInfo<U>> getUpdatedBundleInfos() {
				return updated;
			}

			public Set<BundleInfo<U>> getRemovedBundleInfos() {
				return removed;
			}
		};
	}
}
