/*
 * Starts RF product discovery as a linear workflow step created by a component factory, but only
 * when the coupler reports that it is available. Activation builds one RfDiscoveryWorkflow from
 * the inherited product collection, bundle context and progress info, plus the injected address
 * repository. beforeProcess records the RF_PRODUCT_DISCOVERY step and resets the processed count.
 * processList launches the workflow, and afterProcess hands over to the base class. With no
 * coupler, neither the launch nor the base afterProcess runs.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;
import com.welvera.txa100.rf.workflow.RfProductsDiscoveryService;
import com.hg.osgi.fwk.utils.workflow.WorkflowManager;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;

/**
 * Class principale de lancement de la découverte des appareils Rf si le Coupler est présent.
 *
 */
@Component( factory = "RfProductsDiscoveryServiceFactory" )
public class RfProductsDiscoveryServiceImpl extends AbstractGenericLinearWorkflowStep implements RfProductsDiscoveryService {

    /**
     * Set once in activate and launched by processList; null before activation.
     */
    private WorkflowManager         discoveryWorkFlow = null;

    /** l'interface Coupler */
    @Reference
    private KnxCouplerDAO           couplerService;

    @Reference
    private IndividualAddressRepository individualAddressRepository;

    @Override
    protected void activate( final ComponentContext componentContext, final Map<String, Object> properties ) {
        super.activate( componentContext, properties );

        // The workflow receives the repository bound at activation, so a later rebind does not
        // reach it. The coupler service is not passed in; it is used here only for the
        // availability checks.
        this.discoveryWorkFlow = new RfDiscoveryWorkflow( products, bc, individualAddressRepository, discoveryProgressInfo );

    }

    @Override
    protected void beforeProcess() {
        super.beforeProcess();
        this.discoveryProgressInfo.setDiscoveryStep( DiscoveryStepEnum.RF_PRODUCT_DISCOVERY );
        // Resets the counter so each run starts from zero processed products.
        this.discoveryProgressInfo.setProcessedProductsCount( 0 );
    }

    @Override
    protected void processList( final List<Product> list ) {

        // Lance le workflow discovery si le Coupler est présent
        if( this.couplerService.isCouplerAvailable() ) {
            // The list argument is ignored; the workflow reads the products collection it was
            // given at activation.
            this.discoveryWorkFlow.launch();
        }

    }

    @Override
    protected void process( final ListIterator<Product> iterator ) {

    }

    /*
     * (non-Javadoc)
     *
     * @see com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep#getEventPrefix()
     */
    @Override
    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/RFDiscovery/";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep#getServiceDescription()
     */
    @Override
    protected String getServiceDescription() {
        return "RF discovery";
    }

    @Override
    public DiscoveryProgressInfo getProgressInfo() {
        return this.discoveryProgressInfo;
    }

    @Override
    protected void afterProcess() {
        // Availability is queried again rather than remembered from processList, so the answer can
        // differ if the coupler changed state in between.
        if( this.couplerService.isCouplerAvailable() ) {
            super.afterProcess();
        }
    }

    protected void bindCouplerService( final KnxCouplerDAO couplerService ) {
        this.couplerService = couplerService;
    }

    /**
     * Clears only when the same instance is unbound, so a newer binding is kept;
     * unbindIndividualAddressRepository follows the same rule.
     */
    protected void unbindCouplerService( final KnxCouplerDAO dao ) {
        if( this.couplerService == dao ) {
            this.couplerService = null;
        }
    }

    protected void bindIndividualAddressRepository( final IndividualAddressRepository individualAddressRepository ) {
        this.individualAddressRepository = individualAddressRepository;
    }

    protected void unbindIndividualAddressRepository( final IndividualAddressRepository repository ) {
        if( this.individualAddressRepository == repository ) {
            this.individualAddressRepository = null;
        }
    }

}
