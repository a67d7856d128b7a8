/*
 * Throws from modifying whenever a property update would change the "uid" of a service registered
 * under the FunctionalItem interface, so an item's UID stays fixed after registration; register
 * and unregister publish and withdraw this object as a ModifyHook service.
 */
package com.zalnoren.mbs.impl.services.fim.core.hooks;

import com.zalnoren.mbs.framework.hooks.service.ModifyHook;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.Dictionary;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public final class FunctionalItemModifyHook implements ModifyHook {
	
	private static final String FUNCTIONAL_ITEM_SERVICE_NAME = FunctionalItem.class.getName();
	
	private ServiceRegistration<ModifyHook> hookServiceReg;

	public void modifying(ServiceReference<?> ref, Dictionary<String,?> props) {
		// The check also covers new properties with a missing or non-String "uid".
		Object newUid = props.get("uid");

		String[] objectClasses = (String[]) ref.getProperty("objectClass");
		// Services not registered under the FunctionalItem interface pass through unchecked,
		// whatever their new properties are.
		if (TypeUtil.contains(objectClasses, FUNCTIONAL_ITEM_SERVICE_NAME)) {
			String itemUID = (String) ref.getProperty("uid");

			// Objects.equals matches a null new uid only to a null current uid, so a change from
			// 'a' to 'b', or from 'a' to an absent uid, both throw.
			if (!Objects.equals(newUid, itemUID)) {
				throw new IllegalArgumentException("FunctionalItem with UID '" +
						itemUID + "' cannot be changed after registration");
			}
		}
	}

	public void register(BundleContext bc) {
		hookServiceReg = bc.registerService(ModifyHook.class, this, null);
		if (Log.getDebugHooks()) {
			Log.debugHooks("[FunctionalItemModifyHook] ModifyHook registered");
		}
	}

	public void unregister() {
		if (hookServiceReg != null) {
			hookServiceReg.unregister();
			hookServiceReg = null;
			if (Log.getDebugHooks()) {
				Log.debugHooks("[FunctionalItemModifyHook] ModifyHook unregistered");
			}
		}
	}
}
