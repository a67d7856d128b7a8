/*
 * Builds and publishes, as an OSGi component, the collection of three master reset services, all
 * given the injected communicator and the configured restart timeout. activate runs on start and
 * on every configuration change: it reads restart.timeout, keeps one KnxFrameEventHandler across
 * changes, and init builds all services anew so a new timeout takes effect. The RF service is also
 * kept in its own field for getRfMasterResetService. deactivate stops the frame handler and drops
 * the services, so both getters return null afterwards.
 */
package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.eventhandler.impl.KnxFrameEventHandler;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;
import com.welvera.txa100.easy.knx.product.MasterResetServiceRFSEC;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.rf.workflow.RfWorkflowService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

/**
 * Implementation of the {@link MasterResetServiceFactory}.
 *
 */
@Component(metatype = true)
@Service
@Properties(value = { @Property(label = "restart.timeout", description = "Product restart timeout, in seconds", name = "restart.timeout", intValue = 20000), })
public class MasterResetServiceFactoryImpl
                implements
                    MasterResetServiceFactory {

    // -------------------------------------------------------------------------
    //
    // Dependencies
    //
    // -------------------------------------------------------------------------

    /** KNX communicator. */
    @Reference
    private KnxCommunicator communicator;

    /** Knx Coupler DAO. */
    @Reference
    private KnxCouplerDAO couplerDAO;

    /** KNX Coupler service. */
    @Reference
    private KnxCouplerService couplerService;

    // Used only to build the RF service in init.
    @Reference
    private CouplerFiltersControllerService couplerFiltersControllerService;

    // Used only to build the RF service in init.
    @Reference
    private RfWorkflowService rfWorkflowService;

    // -------------------------------------------------------------------------
    //
    // Fields
    //
    // -------------------------------------------------------------------------

    /** KNX frame event handler. */
    private KnxFrameEventHandler knxFrameEventHandler;

    /** The master reset services. */
    private Collection<MasterResetService> masterResetServices;

    // Same instance as the second element of masterResetServices.
    private MasterResetServiceRFSECImpl masterResetServiceRFSEC;

    /** OSGI configuration : product restart timeout */
    private int restartTimeoutTime;

    // -------------------------------------------------------------------------
    //
    // Component lifecycle
    //
    // -------------------------------------------------------------------------

    @Activate
    @Modified
    protected void activate(BundleContext bc, Map<String, Object> properties) {
        // Configuration is read before init because each service gets restartTimeoutTime in its
        // constructor.
        loadConfigurationProperties(properties);
        // The old collection is replaced, not cleared, so a caller still holding it keeps the
        // previous services.
        masterResetServices = null;
        // The handler is created only once and survives @Modified calls; init passes it to the RF
        // service.
        if (knxFrameEventHandler == null) {
            knxFrameEventHandler = new KnxFrameEventHandler(bc);
        }
        init();
    }

    /**
     * Charge the configuration properties
     * @param properties
     */
    private void loadConfigurationProperties(Map<String, Object> properties) {
        // set default values
        restartTimeoutTime = 20000;

        // With no properties or no restart.timeout key the default of 20000 stays.
        if (properties != null) {
            if(properties.containsKey("restart.timeout")) {
                // A value that is not an Integer fails this cast with ClassCastException.
                restartTimeoutTime = ((Integer) properties.get("restart.timeout")).intValue();
            }
        }
    }

    // Services are created in a fixed order, FEC, RF, then TP, and receive the dependency
    // references held now; a later bind changes only this component's fields until the next
    // activation.
    private void init() {
        masterResetServices = new ArrayList<MasterResetService>();
        masterResetServices.add(new MasterResetServiceFECImpl(communicator, restartTimeoutTime));
        masterResetServiceRFSEC = new MasterResetServiceRFSECImpl(communicator, restartTimeoutTime,
                couplerDAO, couplerService, couplerFiltersControllerService, rfWorkflowService,
                knxFrameEventHandler);
        masterResetServices.add(masterResetServiceRFSEC);
        masterResetServices.add(new MasterResetServiceTPSECImpl(communicator, restartTimeoutTime));
    }

    @Deactivate
    protected void deactivate() {
        // Listening stops before the handler is dropped so it no longer takes frames once the
        // services are gone.
        if (knxFrameEventHandler != null) {
            knxFrameEventHandler.stopListening();
            knxFrameEventHandler = null;
        }
        // Expects activate to have run; afterwards both getters return null.
        masterResetServices.clear();
        masterResetServices = null;
        masterResetServiceRFSEC = null;
    }

    @Override
    public Collection<MasterResetService> getMasterResetServices() {
        // Returns the live list, not a copy; null before activation and after deactivation.
        return masterResetServices;
    }

    @Override
    public MasterResetServiceRFSEC getRfMasterResetService() {
        return masterResetServiceRFSEC;
    }

    // -------------------------------------------------------------------------
    //
    // Bind/Unbind methods for SCR
    //
    // -------------------------------------------------------------------------

    /**
     * Bind.
     *
     * @param communicator
     *            the communicator
     */
    protected void bindCommunicator(final KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Unbind.
     *
     * @param communicator
     *            the communicator
     */
    protected void unbindCommunicator(final KnxCommunicator communicator) {
        // Clears the field only when the departing instance is the one held, so an unbind arriving
        // after a replacement bind keeps the new service.
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    /**
     * Bind a {@link KnxCouplerDAO} instance.
     *
     * @param couplerDAO
     */
    protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }

    /**
     * Unbind the current {@link KnxCouplerDAO} instance if it is the given one.
     *
     * @param dao
     */
    protected void unbindCouplerDAO(KnxCouplerDAO dao) {
        // Same identity check as unbindCommunicator.
        if (couplerDAO == dao) {
            couplerDAO = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService couplerService) {
        // Same identity check as unbindCommunicator.
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }

    /**
     * Bind a {@link CouplerFiltersControllerService} instance.
     *
     * @param couplerFiltersControllerService
     */
    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
        this.couplerFiltersControllerService = couplerFiltersControllerService;
    }

    /**
     * Unbind the current {@link CouplerFiltersControllerService} instance if it
     * is the given one.
     *
     * @param couplerFiltersControllerService
     *            the service to remove
     */
    protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
        // Same identity check as unbindCommunicator.
        if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
            this.couplerFiltersControllerService = null;
        }
    }

    /**
     * Bind a {@link RfWorkflowService} instance.
     *
     * @param rfWorkflowService
     */
    protected void bindRfWorkflowService(RfWorkflowService rfWorkflowService) {
        this.rfWorkflowService = rfWorkflowService;
    }

    /**
     * Unbind the current {@link RfWorkflowService} instance if it is the given
     * one.
     *
     * @param rfWorkflowService
     *            the service to remove
     */
    protected void unbindRfWorkflowService(RfWorkflowService rfWorkflowService) {
        // Same identity check as unbindCommunicator.
        if (this.rfWorkflowService == rfWorkflowService) {
            this.rfWorkflowService = null;
        }
    }

}
