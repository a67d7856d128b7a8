/*
 * Builds a functional item that runs as an OSGi component instead of being created by a factory,
 * so it passes null properties and factory to the parent. Declarative Services binds the admin
 * service, then calls activate, which stores the bundle context, registers the item when
 * autoregister is set, and runs the subclass hook; deactivate runs its hook before unregistering.
 */
package com.welvera.domovea.utils.services.impl;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class defining an independent FI. It is created without a factory and, when autoregister is set,
 * registers itself on component activation.
 *
 */
public abstract class AbstractIndependentFunctionalItem extends AbstractExtendedFunctionalItem {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private boolean autoregister;


    protected AbstractIndependentFunctionalItem(String uid) {
        // Defaults to registering on activation.
        this(uid, true);
    }

    protected AbstractIndependentFunctionalItem(String uid, boolean autoregister) {
        super(uid, null, null);
        this.autoregister = autoregister;
        isVisible = true;
    }

    /**
     * Mandatory and static, so the admin is bound before activate runs and a change of service
     * restarts the component instead of rebinding it.
     */
    @Reference(name = "fiAdminSpi", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    public void bindFiAdmin(FunctionalItemAdminSpi newFiAdmin) {
        this.fiAdminSpi = newFiAdmin;
    }

    @Activate
    protected void activate(ComponentContext cc) {
        logInfo("activating.");
        // The bundle context must be stored before register, which receives it.
        this.bundleContext = cc.getBundleContext();
        if (autoregister) {
            register(this.bundleContext, this.fiAdminSpi);
        }
        activateCallback();
        logInfo("activated.");
    }

    protected void activateCallback() {
        logDebug("AbstractIndependentFunctionalItem activateCallback empty.");
    }

    @Deactivate
    protected void deactivate() {
        logInfo("deactivating.");
        deactivateCallback();
        // Unregister runs regardless of autoregister, after the subclass hook.
        unregister();
        logInfo("deactivated.");

    }

    protected void deactivateCallback() {
        logDebug("AbstractIndependentFunctionalItem deactivateCallback empty.");
    }
}
