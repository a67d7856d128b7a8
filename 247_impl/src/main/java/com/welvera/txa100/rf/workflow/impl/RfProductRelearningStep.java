/*
 * Runs RF relearning as a linear workflow step created by a component factory. Activation builds
 * one RfRelearningWorkflow from the base class's product list, bundle context, event admin and
 * progress info, plus the four injected services. Each list run then launches that workflow rather
 * than walking the products itself. beforeProcess marks progress as RF_SCANNING before the run,
 * and stop halts the workflow before the base class stops. The bind and unbind pairs keep the
 * service fields in step with the component runtime.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowManager;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;

@Component(factory = "RfProductRelearningStepFactory")
public class RfProductRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

    /**
     * Null until activate runs; processList, stop and getRelearningWorkFlow all rely on it having
     * been set.
     */
    private RfRelearningWorkflow    relearningWorkFlow = null;

    @Reference
    private KnxCouplerDAO           couplerDAO;

    @Reference
    private ProductMemoryService    productService;

    @Reference
    private CatalogService          catalogService;

    @Reference
    private ProductChannelsCreator  asynchronousChannelCreator;

    @Override
    protected void activate( final ComponentContext componentContext, final Map<String, Object> properties ) {
        super.activate( componentContext, properties );

        // super.activate runs first, so the inherited fields passed here are read only after the
        // base class has handled activation. The workflow gets the service objects bound at this
        // moment; a later bind or unbind changes only this class's fields, not what the workflow
        // already holds.
        relearningWorkFlow = new RfRelearningWorkflow( products, bc, couplerDAO, eventAdmin, productService, catalogService, asynchronousChannelCreator,
                relearningProgressInfo );
    }

    @Override
    protected String getServiceDescription() {
        return "Product Relearning Process - relearning RF";
    }

    @Override
    protected String getEventPrefix() {
        return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/";
    }

    @Override
    protected void processList( final List<Product> list ) {
        // The list argument is not read; the workflow works from the products collection it was
        // given at activation.
        relearningWorkFlow.launch();
    }

    /**
     * Left empty because processList drives the whole run through the workflow.
     */
    @Override
    protected void process( final ListIterator<Product> iterator ) {

    }

    public WorkflowManager getRelearningWorkFlow() {
        return relearningWorkFlow;
    }

    @Override
    public DiscoveryState stop() {
        // Halts the workflow first, then returns whatever state the base class's stop reports.
        relearningWorkFlow.stop();

        return super.stop();
    }

    @Override
    public RelearningProgressInfo getProgressInfo() {
        return this.relearningProgressInfo;
    }

    @Override
    protected void beforeProcess() {
        super.beforeProcess();

        // Runs after super.beforeProcess, so any step value that call sets is replaced by
        // RF_SCANNING.
        this.relearningProgressInfo.setRelearningStep( RelearningStepEnum.RF_SCANNING );
    }

    protected void bindCouplerDAO( final KnxCouplerDAO couplerDAO ) {
        this.couplerDAO = couplerDAO;
    }

    /**
     * Clears the field only when the departing service is the one held, so an unbind that arrives
     * after a newer bind does not drop the newer service; the other unbind methods follow the same
     * check.
     */
    protected void unbindCouplerDAO( final KnxCouplerDAO dao ) {
        if( this.couplerDAO == dao ) {
            this.couplerDAO = null;
        }
    }

    protected void bindProductService( final ProductMemoryService productService ) {
        this.productService = productService;
    }

    protected void unbindProductService( final ProductMemoryService service ) {
        if( this.productService == service ) {
            this.productService = null;
        }
    }

    protected void bindCatalogService( final CatalogService catalogService ) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService( final CatalogService service ) {
        if( this.catalogService == service ) {
            this.catalogService = null;
        }
    }

    protected void bindAsynchronousChannelCreator( final ProductChannelsCreator asynchronousChannelCreator ) {
        this.asynchronousChannelCreator = asynchronousChannelCreator;
    }

    protected void unbindAsynchronousChannelCreator( final ProductChannelsCreator creator ) {
        if( this.asynchronousChannelCreator == creator ) {
            this.asynchronousChannelCreator = null;
        }
    }
}
