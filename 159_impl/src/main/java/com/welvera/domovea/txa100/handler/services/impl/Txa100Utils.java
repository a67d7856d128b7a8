package com.welvera.domovea.txa100.handler.services.impl;

import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.utils.FIUtils;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;

/**
 * Item look-ups shared by the TXA100 communicator and monitor; a failed look-up is logged and gives null.
 */
final class Txa100Utils {

	private Txa100Utils() {
	}

	/**
	 * @return the item of that class registered with the UID, or null
	 */
	static <T> T getItemByUid(String uid, Class<T> clazz, BundleContext bundleContext, Logger logger) {
		// A null UID returns null without a look-up.
		if (uid == null) {
			return null;
		}
		try {
			return FIUtils.getItemByUid(uid, clazz, bundleContext);
		} catch (InvalidSyntaxException e) {
			logger.error("Cannot look up the item {}", uid, e);
			return null;
		}
	}

	/**
	 * @return the first parent of the item that is a home item group, or null
	 */
	static HomeItemGroup getParentHomeItemGroupByGroupUID(HomeItemAdmin homeItemAdmin, String uid, BundleContext bundleContext, Logger logger) {
		// Parents are tried in list order; those that resolve to null are skipped and the first
		// that resolves wins. A null list gives null.
		List<String> parents = homeItemAdmin.getParents(uid);
		if (parents != null) {
			for (String parentUid : parents) {
				HomeItemGroup parent = getItemByUid(parentUid, HomeItemGroup.class, bundleContext, logger);
				if (parent != null) {
					return parent;
				}
			}
		}
		return null;
	}
}
