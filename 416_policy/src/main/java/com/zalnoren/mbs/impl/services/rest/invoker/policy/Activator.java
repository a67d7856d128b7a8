/*
 * Exposes a JAX-RS request filter as an OSGi service whose registration follows the PolicyAdmin
 * services in the framework. start opens a ServiceTracker with this class as its customizer, so
 * addingService and removedService keep the filter registration in step with the tracked
 * PolicyAdmins, and stop closes the tracker. The fields policyContextSetterReg and
 * policyContextSetter together record whether a filter is registered and which instance it is.
 */
package com.zalnoren.mbs.impl.services.rest.invoker.policy;

import com.zalnoren.mbs.services.policy.PolicyAdmin;

import java.util.Dictionary;

import javax.ws.rs.container.ContainerRequestFilter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registers the request filter only while at least one PolicyAdmin is tracked; the filter is bound
 * to the first PolicyAdmin seen, and to a remaining one after that is removed.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin> {
    /**
     * Saved in start because the tracker callbacks need it to fetch services and register the
     * filter.
     */
    private BundleContext bundleContext;

    private ServiceTracker<PolicyAdmin, PolicyAdmin> policyAdminTracker;
    /**
     * Null means no filter is registered; addingService checks it so that a second PolicyAdmin
     * does not register a second filter.
     */
    private ServiceRegistration<ContainerRequestFilter> policyContextSetterReg;
    private PolicySecurityContextSetter policyContextSetter;

    @Override
    public final void start(BundleContext context) {
        bundleContext = context;
        policyAdminTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, this);
        policyAdminTracker.open();
    }

    @Override
    public final void stop(BundleContext context) {
        if (policyAdminTracker != null) {
            policyAdminTracker.close();
            policyAdminTracker = null;
        }
    }

    @Override
    public PolicyAdmin addingService(ServiceReference<PolicyAdmin> reference) {
        // The service object is fetched for every added reference and returned, so the tracker
        // keeps it even when the filter is already bound to an earlier PolicyAdmin.
        PolicyAdmin policyAdmin = bundleContext.getService(reference);
        if (policyContextSetterReg == null) {
            // The filter is registered with no service properties.
            Dictionary<String, Object> properties = null;
            policyContextSetterReg = bundleContext.registerService(ContainerRequestFilter.class,
                              policyContextSetter = new PolicySecurityContextSetter(policyAdmin),
                              properties);
        }
        return policyAdmin;
    }

    @Override
    public void modifiedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
    }

    /**
     * Any single PolicyAdmin removal unregisters the filter; it is registered again with another
     * PolicyAdmin if one is still tracked.
     */
    @Override
    public void removedService(ServiceReference<PolicyAdmin> reference, PolicyAdmin service) {
        if (policyContextSetter != null) {
            policyContextSetter = null;
        }
        if (policyContextSetterReg != null) {
            policyContextSetterReg.unregister();
            policyContextSetterReg = null;
        }
        // This is read after the old registration is gone, so the new filter wraps whichever
        // PolicyAdmin the tracker returns at this point, and nothing is registered if it returns
        // null.
        PolicyAdmin remaining = policyAdminTracker != null ? policyAdminTracker.getService() : null;
        if (remaining != null) {
            Dictionary<String, Object> properties = null;
            policyContextSetterReg = bundleContext.registerService(ContainerRequestFilter.class,
                              policyContextSetter = new PolicySecurityContextSetter(remaining),
                              properties);
        }
    }
}
