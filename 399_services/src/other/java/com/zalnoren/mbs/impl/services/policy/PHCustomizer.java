/*
 * Keeps Activator's hook registry in step with registered PolicyHook services, using each
 * service's policyadmin.id.type property. A missing property makes the hook the fallback
 * allIdHook, while a String or a String[] adds one hooksMap entry per type. Every change holds the
 * hooksMap lock, which Activator.findHook also takes. A property of any other type leaves the
 * registry untouched, although the hook is still tracked.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.services.policy.spi.PolicyHook;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class PHCustomizer implements ServiceTrackerCustomizer<PolicyHook, PolicyHook> {
    public PolicyHook addingService(ServiceReference<PolicyHook> reference) {
        PolicyHook hook = null;
        // While Activator.bc is null, before start or after stop, null is returned, so
        // ServiceTracker does not track the service.
        BundleContext bc = Activator.bc;
        if (bc != null) {
            hook = bc.getService(reference);
            if(hook != null) {
                // no id type means the hook applies to all identity types
                Object id_type = reference.getProperty("policyadmin.id.type");
                synchronized (Activator.hooksMap) {
	                if (id_type == null) {
	                    // A later hook without the property replaces the earlier fallback, just as
	                    // a repeated type replaces its hooksMap entry.
	                    Activator.allIdHook = hook;
	                } else if (id_type instanceof String) {
	                    Activator.hooksMap.put((String) id_type, hook);
	                } else if (id_type instanceof String[]) {
	                    String[] typesArr = (String[]) id_type;
	                    for(int i=0; i < typesArr.length; i++) {
                            Activator.hooksMap.put(typesArr[i], hook);
	                    }
	                }
                }
            }
        }
        return hook;
    }
    public void modifiedService(ServiceReference<PolicyHook> reference, PolicyHook service) {
    }
    public void removedService(ServiceReference<PolicyHook> reference, PolicyHook service) {
        Object id_type = reference.getProperty("policyadmin.id.type");
        synchronized (Activator.hooksMap) {
		    if (id_type == null) {
		        // Entries are cleared only if they still point at this service, so removing a hook
		        // that was already replaced does not drop its successor.
		        if (Activator.allIdHook == service) {
		            Activator.allIdHook = null;
		        }
		    } else if (id_type instanceof String) {
		        if (Activator.hooksMap.get(id_type) == service) {
		            Activator.hooksMap.remove(id_type);
		        }
		    } else if (id_type instanceof String[]) {
		        String[] typesArr = (String[]) id_type;
		        for(int i=0; i < typesArr.length; i++) {
                    if (Activator.hooksMap.get(typesArr[i]) == service) {
                        Activator.hooksMap.remove(typesArr[i]);
                    }
		        }
		    }
        }
    }
}
