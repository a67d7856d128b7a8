/*
 * Vets each new FunctionalItem registration in registering: it rejects a UID already known to the
 * FunctionalItems tracker held by Activator, then, if a SecurityManager was supplied, demands
 * REGISTER permission under the given access control context; register and unregister publish and
 * withdraw this object as a RegisterHook service.
 */
package com.zalnoren.mbs.impl.services.fim.core.hooks;

import com.zalnoren.mbs.framework.hooks.service.RegisterHook;
import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.security.AccessControlContext;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FunctionalItemRegisterHook implements RegisterHook {
	
	private static final String FUNCTIONAL_ITEM_SERVICE_NAME = FunctionalItem.class.getName();

	/**
	 * May be null, in which case only the duplicate UID check runs.
	 */
	private final SecurityManager sm;
	private ServiceRegistration<RegisterHook> hookServiceReg;

	public FunctionalItemRegisterHook(SecurityManager sm) {
		this.sm = sm;
	}

	public void registering(Bundle provider, String[] objectClasses, Object serviceObject,
	                        Dictionary<String, ?> props, AccessControlContext context) {
		// Both conditions must hold, the object implementing FunctionalItem and being registered
		// under that interface name; any other registration is ignored.
		if (serviceObject instanceof FunctionalItem &&
				TypeUtil.contains(objectClasses, FUNCTIONAL_ITEM_SERVICE_NAME)) {
			FunctionalItem item = (FunctionalItem) serviceObject;

			String itemUID = item.getUID();
			if (Log.getDebugHooks()) {
				Log.debugHooks("[FunctionalItemRegisterHook] [" + provider + "] Invoked on registering " +
						"item '" + itemUID + "' with properties '" + props + '\'');
			}

			// Prevent services registration using already used UID.
			FunctionalItem registeredItem =
					Activator.getFunctionalItemsTracker().getFunctionalItem(itemUID);
			// The duplicate check comes before the permission check, so even a caller without
			// REGISTER permission gets IllegalArgumentException for a UID in use.
			if (registeredItem != null) {
				if (Log.getDebugHooks()) {
					Log.debugHooks("[FunctionalItemRegisterHook] [" + provider + "] Caller tries " +
							"to register FunctionalItem service with already used UID '" + itemUID + "'. " +
							"Registration properties: " + props);
				}
				throw new IllegalArgumentException("FunctionalItem with UID '" +
						itemUID + "' is already registered");
			}

			// Check whether caller has permissions to REGISTER
			// a FunctionalItem service with the specified UID.
			if (sm != null) {
				FunctionalItemPermission itemRegisterPermission =
						new FunctionalItemPermission(item, "REGISTER");

				try {
					// The decision rests on the context passed with the registration, not on the
					// current thread's context.
					sm.checkPermission(itemRegisterPermission, context);
				} catch (SecurityException ex) {
					if (Log.getDebugHooks()) {
						Log.debugHooks("[FunctionalItemRegisterHook] [" + provider + "] Caller has not " +
								"REGISTER permission for FunctionalItem service '" + itemUID + "' " +
								"with properties '" + props + '\'');
					}
					// The original SecurityException propagates after logging, so the caller sees
					// the denial itself.
					throw ex;   // Rethrow the exception.
				}
			}
		}
	}

	public void register(BundleContext bc) {
		hookServiceReg = bc.registerService(RegisterHook.class, this, null);
		if (Log.getDebugHooks()) {
			Log.debugHooks("[FunctionalItemRegisterHook] RegisterHook registered");
		}
	}

	/**
	 * Does nothing if register was never called or unregister already ran, because the
	 * registration is nulled after use.
	 */
	public void unregister() {
		if (hookServiceReg != null) {
			hookServiceReg.unregister();
			hookServiceReg = null;
			if (Log.getDebugHooks()) {
				Log.debugHooks("[FunctionalItemRegisterHook] RegisterHook unregistered");
			}
		}
	}
}
