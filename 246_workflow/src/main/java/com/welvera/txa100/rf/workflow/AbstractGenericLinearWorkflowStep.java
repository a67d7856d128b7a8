/*
 * Base for workflow steps that walk a product collection in order and track their progress as a
 * DiscoveryState. start() posts a RUNNING event and copies the products into a list. It then
 * passes a list iterator to the subclass's process method until the list ends or stop() sets the
 * stop flag, and finally posts FINISHED. Subclasses supply the event topic prefix and a
 * description for logs, and may override the before and after hooks and the failure handling.
 */
package com.welvera.txa100.rf.workflow;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.filter.ResourceFilterProduct;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.workflow.WorkflowState;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public abstract class AbstractGenericLinearWorkflowStep implements ProductWorkflowStep {

    /**
     * Read by isFinished, where only RUNNING counts as unfinished; start() also returns at once
     * while it holds RUNNING.
     */
    protected DiscoveryState state = DiscoveryState.IDLE;
    protected Collection<Product> products;
    protected BundleContext bc;
    protected DiscoveryProgressInfo discoveryProgressInfo;
    protected RelearningProgressInfo relearningProgressInfo;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set by stop() and checked between items in processList; start() clears it again, so a stop
     * issued while idle does not block the next run.
     */
    private boolean stopProcess = false;
    private boolean isCyclicDiscovery = false;

    @Reference
    protected EventAdmin eventAdmin;

    @SuppressWarnings("unchecked")
    @Activate
    protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
        // The properties are read under these exact keys; a missing Products entry leaves products
        // null, which start() treats as nothing to do.
        this.products = (Collection<Product>) properties.get("Products");
        this.discoveryProgressInfo = (DiscoveryProgressInfo) properties.get("discoveryInfo");
        this.relearningProgressInfo = (RelearningProgressInfo) properties.get("relearningInfo");
        this.bc = componentContext.getBundleContext();
        // An absent key means false; a present value must be a Boolean or the cast throws.
        this.isCyclicDiscovery = properties.get("isCyclicDiscovery") != null ? (Boolean) properties.get("isCyclicDiscovery") : false;
    }

    @Override
    public WorkflowState start() {

        // A repeated call while running returns here without clearing the stop flag or posting any
        // event.
        if (state == DiscoveryState.RUNNING) {
            return DiscoveryState.RUNNING;
        }

        try {
            stopProcess = false;
            beforeProcess();

            state = DiscoveryState.RUNNING;
            logger.info("Start of {0}", getServiceDescription());

            if (this.products == null) {
                logger.info("No data to process for {0} service", getServiceDescription());
                // With no products, the RUNNING event from beforeProcess is followed by IDLE
                // instead of FINISHED, and afterProcess is skipped.
                postEvent(DiscoveryState.IDLE, null);
                state = DiscoveryState.IDLE;
                return state;
            }

            // The copy lets process move through and change the list with its iterator without
            // altering the stored collection.
            List<Product> list = new ArrayList<Product>(this.products);

            processList(list);
            afterProcess();

            logger.info("End of {0}", getServiceDescription());
            // Keeps the CANCELED value written by stop() instead of overwriting it with IDLE.
            if (!this.stopProcess) {
                state = DiscoveryState.IDLE;
            }

        } catch (Exception e) {
            // Any exception from a hook or from process lands here; afterProcess and the end log
            // are skipped, so no FINISHED event is posted.
            onFailure(e);
        }

        // After a stop this returns CANCELED; afterProcess still runs so subclasses can clean up.
        return state;
    }

    protected void onFailure(Exception e) {
        logger.error("An error occurs during the {0} process", getServiceDescription());
        logger.error("Error :", e);
        state = DiscoveryState.FAILED;
    }

    protected void processList(List<Product> list) {
        // process must advance the iterator, normally with next(); otherwise hasNext stays true
        // and the loop repeats the same position.
        for (ListIterator<Product> it = list.listIterator(); it.hasNext() && !this.stopProcess;) {
            process(it);
        }
    }

    /**
     * Process the current item
     * 
     * @param it A list iterator of elements to proceed
     */
    protected abstract void process(ListIterator<Product> it);

    /**
     * Returns the event prefix
     * 
     * @return the event prefix
     */
    protected abstract String getEventPrefix();

    @Override
    public DiscoveryState stop() {
        logger.info("Stopping {0}", getServiceDescription());
        // This does not interrupt the item in progress; the flag only takes effect at the next
        // loop check in processList.
        state = DiscoveryState.CANCELED;
        this.stopProcess = true;
        return state;
    }

    @Override
    public DiscoveryState getState() {
        return state;
    }

    @Override
    public void setState(DiscoveryState newState) {
        this.state = newState;
    }

    @Override
    public Collection<Product> getProducts() {
        return this.products;
    }

    protected void postEvent(Enum<?> myEnum, Map<String, Object> params) {
        // Cyclic discovery runs post no events at all; otherwise the topic is the subclass prefix
        // followed by the enum's string form.
        if (!this.isCyclicDiscovery) {
            eventAdmin.postEvent(new Event(getEventPrefix() + myEnum, params));
        }
    }

    abstract protected String getServiceDescription();

    protected void beforeProcess() {
        postEvent(DiscoveryState.RUNNING, null);
    }

    protected void afterProcess() {
        postEvent(DiscoveryState.FINISHED, null);
    }

    @Override
    public boolean isFinished() {
        // True for every state except RUNNING, including IDLE before the first start, CANCELED and
        // FAILED.
        return DiscoveryState.RUNNING != this.state;
    }

    @Override
    public EventAdmin getEventAdmin() {
        return this.eventAdmin;
    }
    
    protected Collection<Product> getTpProducts() {
    	return getProductsOfType(MediaType.TP);    
    }
    
    protected Collection<Product> getRfProducts() {
    	return getProductsOfType(MediaType.RF);
    }
    
    private Collection<Product> getProductsOfType(MediaType type) {
    	// Null or empty products give a fresh empty list rather than null.
    	if (CollectionUtils.isNullOrEmpty(products)){
    		return new ArrayList<Product>();
    	}
    	if (type == null) {
    		// A null type means no filtering, and the stored collection itself is returned.
    		return products;
    	}
    	return new ResourceFilterProduct().filter(products, new ProductFilterBuilder().withMediaType(type).build());    	
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Clears the reference only if it is the instance being removed, so a replacement that is
        // already bound is kept.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
