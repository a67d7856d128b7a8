/*
 * Keeps Activator's hook routing in step with PolicyHook services, using the "policyadmin.id.type"
 * property. Without the property, a hook becomes the catch-all allIdHook. A String value maps one
 * type to the hook, and a String[] value maps each element. A value of any other type leaves the
 * hook tracked but unmapped. The last hook added for a type wins, and removal clears only entries
 * that still point at the removed hook.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.policy.spi.PolicyHook;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Customizer of service tracker to prepare hooksMap
 */
class PHCustomizer implements ServiceTrackerCustomizer<PolicyHook, PolicyHook> {
	@Override
	public PolicyHook addingService(final ServiceReference<PolicyHook> reference) {
		PolicyHook hook = null;
		// Null before start and after stop; the hook is then not fetched, and the tracker ignores
		// the service because null is returned.
		BundleContext bc = Activator.bc;
		if (bc != null) {
			hook = bc.getService(reference);
			if (hook != null) {
				Object id_type = reference.getProperty("policyadmin.id.type");
				synchronized (Activator.hooksMap) {
					if (id_type == null) {
						// A later hook without the property replaces the earlier catch-all hook.
						Activator.allIdHook = hook;
					} else if (id_type instanceof String) {
						Activator.hooksMap.put((String) id_type, hook);
					} else if (id_type instanceof String[]) {
						String[] typesArr = (String[]) id_type;
						for (int i = 0; i < typesArr.length; i++) {
							Activator.hooksMap.put(typesArr[i], hook);
						}
					}
				}
			}
		}
		return hook;
	}
	@Override
	public void modifiedService(final ServiceReference<PolicyHook> reference, final PolicyHook service) {
			//noop
	}

	@Override
	public void removedService(final ServiceReference<PolicyHook> reference, final PolicyHook service) {
		// Removal reads the same property and clears only the entries this hook still holds.
		Object id_type = reference.getProperty("policyadmin.id.type");
		synchronized (Activator.hooksMap) {
			if (id_type == null) {
				if (Activator.allIdHook == service) {
					Activator.allIdHook = null;
				}
			} else if (id_type instanceof String) {
				if (Activator.hooksMap.get(id_type) == service) {
					Activator.hooksMap.remove(id_type);
				}
			} else if (id_type instanceof String[]) {
				String[] typesArr = (String[]) id_type;
				for (int i = 0; i < typesArr.length; i++) {
					// Example: if hook A held "user" and hook B then replaced it, removing A
					// leaves B mapped.
					if (Activator.hooksMap.get(typesArr[i]) == service) {
						Activator.hooksMap.remove(typesArr[i]);
					}
				}
			}
		}
	}

}
