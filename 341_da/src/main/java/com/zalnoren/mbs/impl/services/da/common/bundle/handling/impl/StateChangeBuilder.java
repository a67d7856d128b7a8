/*
 * Holds one items builder and one bundle infos builder, so code handling a bundle event can fill
 * both and build a single StateChange from them.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfosStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StateChange;

/**
 * Pairs the items change and the bundle infos change of one bundle event.
 */
class StateChangeBuilder<U, T> {

	private final ItemsStateChangeBuilder<U, T> items;
	private final BundleInfosStateChangeBuilder<U> infos;

	StateChangeBuilder(ItemsStateChangeBuilder<U, T> items, BundleInfosStateChangeBuilder<U> infos) {
		this.items = items;
		this.infos = infos;
	}

	ItemsStateChangeBuilder<U, T> getItemsStateChangeBuilder() {
		return items;
	}

	BundleInfosStateChangeBuilder<U> getBundleInfosStateChangeBuilder() {
		return infos;
	}

	StateChange<U, T> build() {
		// Both parts are built here at once; the items part is a snapshot in new collections,
		// while the infos part shares the infos builder's sets, so later infos additions still
		// show in it.
		final ItemsStateChange<U, T> itemsChange = items.build();
		final BundleInfosStateChange<U> infosChange = infos.build();
		return new StateChange<U, T>() {
			public BundleInfosStateChange<U> getBundleInfoChangeState() {
				return infosChange;
			}

			public ItemsStateChange<U, T> getItemsChangeState() {
				return itemsChange;
			}
		};
	}
}
