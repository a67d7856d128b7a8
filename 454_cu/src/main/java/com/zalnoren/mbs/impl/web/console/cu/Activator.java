/*
 * Exposes a web console plugin only while both a control unit admin and a metadata manager service
 * are available. start first takes any matching services already registered, then listens for
 * later registrations and unregistrations that match the same filter. addingService and
 * removedService keep one reference of each kind and register or unregister the plugin as the pair
 * becomes complete or broken. The servlet reads the services through the package-level getters,
 * which fetch each service object lazily.
 */
package com.zalnoren.mbs.impl.web.console.cu;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator, ServiceListener {

    private static final String CU_CLASS       = ControlUnitAdmin.class.getName();
    private static final String MDM_CLASS      = MetaDataManager.class.getName();

    /**
     * LDAP filter matching services registered under either interface name, used for both the
     * initial lookup and the listener.
     */
    private static final String SERVICE_FILTER = "(|(" + Constants.OBJECTCLASS + "=" + CU_CLASS + ")"
            + "(" + Constants.OBJECTCLASS + "=" + MDM_CLASS + "))";
    
    private ControlUnitAdmin controlUnitAdmin;
    private MetaDataManager  metaDataManager;

    /**
     * Only the first matching reference of each kind is kept, and later ones are ignored until it
     * is removed.
     */
    private ServiceReference refCU;
    private ServiceReference refMDM;

    private BundleContext    bc;
    private Servlet          servlet;
    private WebConsolePlugin webConsolePlugin;

    public void start(BundleContext bc) throws Exception {
        this.bc = bc;  // Store the BundleContext.
        // First check if present
        ServiceReference[] serviceReferences = bc.getServiceReferences((String) null, SERVICE_FILTER);
        for (int i = 0; serviceReferences != null && i < serviceReferences.length; i++) {
            addingService(serviceReferences[i]);
        }
        this.bc.addServiceListener(this, SERVICE_FILTER);
    }
    public void stop(BundleContext context) throws Exception {
        // Passing both stored references unregisters the plugin and clears the cached service
        // objects before the listener is dropped.
        removedService(refCU);
        removedService(refMDM);
        Serializer.clearCache();
        bc.removeServiceListener(this);
        bc = null;
    }
    
    /**
     * Synchronized so that events update the reference fields and the plugin one at a time;
     * MODIFIED events change nothing.
     */
    public synchronized void serviceChanged(ServiceEvent event) {
        switch (event.getType()) {
            case ServiceEvent.MODIFIED : break;
            case ServiceEvent.REGISTERED : addingService(event.getServiceReference()); break;
            case ServiceEvent.UNREGISTERING : removedService(event.getServiceReference()); break;
        }
    }
    
    /**
     * Gets the service from the stored reference on first use and keeps it until that reference is
     * removed; returns null while no reference is held.
     */
    ControlUnitAdmin getControlUnitAdmin() {
        if (controlUnitAdmin == null && refCU != null) {
            controlUnitAdmin = (ControlUnitAdmin) bc.getService(refCU);
        }
        return controlUnitAdmin;
    }
    
    MetaDataManager getMetaDataManager() {
        if (metaDataManager == null && refMDM != null) {
            metaDataManager = (MetaDataManager) bc.getService(refMDM);
        }
        return metaDataManager;
    }
    
    /**
     * One reference may carry either interface or both, so it is tested against each empty slot in
     * turn.
     */
    private final void addingService(ServiceReference refCU) {
        boolean isNew = false;
        if (this.refCU == null && isService(refCU, CU_CLASS)) {
            isNew = true;
            this.refCU = refCU;
        }
        if (refMDM == null && isService(refCU, MDM_CLASS)) {
            isNew = true;
            this.refMDM = refCU;
        }
        // Register servlet if everything present
        if (isNew && this.refCU != null && refMDM != null) {
            registerServlet();
        }
    }
    
    /**
     * shouldUnreg makes a reference held in both fields unregister only once; clearing the cached
     * service makes the getter fetch from the next reference.
     */
    private final void removedService(ServiceReference reference) {
        boolean shouldUnreg = true;
        if (reference == refCU) {
            if (shouldUnreg) {
                unregisterServlet();
                shouldUnreg = false;
            }
            controlUnitAdmin = null;    
            refCU = null;
        }
        if (reference == refMDM) {
            if (shouldUnreg) {
                unregisterServlet();
            }
            metaDataManager = null;
            refMDM = null;
        }
    }
    
    private final void registerServlet() {
        // Registers at most once, and the same servlet instance is reused across re-registrations.
        if (null == webConsolePlugin) {
            if (servlet == null) {
                servlet = new Servlet(this);
            }
            webConsolePlugin = new WebConsolePlugin(servlet);
            ((SimpleWebConsolePlugin) webConsolePlugin).register(bc);
        }
    }
    
    private final void unregisterServlet() {
        if (null != webConsolePlugin) {
            ((SimpleWebConsolePlugin) webConsolePlugin).unregister();
            webConsolePlugin = null;
        }
    }
    
    private static final boolean isService(ServiceReference reference, String clazz) {
        String[] classes = (String[]) reference.getProperty(Constants.OBJECTCLASS);
        for (String cls : classes) {
            if (clazz.equals(cls)) {
                return true;
            }
        }
        return false;
    }

}
