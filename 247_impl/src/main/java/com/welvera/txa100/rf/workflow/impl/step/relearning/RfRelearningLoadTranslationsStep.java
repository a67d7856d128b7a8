/*
 * Asks the coupler to load translations and blocks until the coupler reports back through the OSGi
 * event admin. The step registers itself as an event handler for the loaded and failed topics when
 * constructed. Process sends the request and waits on a semaphore that handleEvent releases. It
 * then copies the step input into the collection of all products, unregisters the handler and
 * posts a scanning-finished event. The step's state records whether the coupler reported success.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The Class RfRelearningLoadTranslationsStep.
 */
@SuppressWarnings("rawtypes")
public class RfRelearningLoadTranslationsStep extends AbstractRequestRelearnRfWorkflowStep implements EventHandler {

    /**
     * Used to post the scanning-finished event.
     */
    private EventAdmin eventAdmin;
    
    /** All products. */
    Collection<Product> relearnedProducts;

    /** RF relearned products. */
    Collection<Product> relearnedRfProducts;
    
    /** Boolean to indicate if WorkflowStep was successful. */
    boolean reloadTransationSuccess = false;
    
    /** The event registration. */
    private ServiceRegistration<?> eventRegistration;
    
    /** The semaphore. */
    private final Semaphore semaphore;

    /**
     * Constructor.
     * 
     * @param name
     *            workflow step name
     * @param bc
     *            bundle context
     * @param consumerManager consumer manager service
     */
    public RfRelearningLoadTranslationsStep(final String name, final BundleContext bc, EventAdmin eventAdmin,
            Collection<Product> relearnedProducts, ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.eventAdmin = eventAdmin;
        this.relearnedProducts = relearnedProducts;
        // Registering in the constructor, before process sends the request, means a reply that
        // arrives quickly still reaches handleEvent.
        this.eventRegistration = registerEventHandling(bc);
        // Zero permits make acquire in process block until handleEvent releases one. A release
        // that comes before acquire is kept as a permit, so the reply is not lost.
        semaphore = new Semaphore(0);
    }

    /** {@inheritDoc} */
    @Override
    public Object process(final Object param) {
        setState(WorkflowStepState.PROCESSING);
        relearnedRfProducts = (List) param;
        try {        	
            consumerManager.consumeWorkflow(RfRequestFactory.createLoadTranslationsRequest());
        	// Waits without a time limit for a TRANSLATIONS_LOADED or TRANSLATIONS_FAILED event.
        	// The release in doHandleEvent happens before this acquire returns, so the flag
        	// written by the handler thread is visible on the next line.
        	semaphore.acquire();
        	if(this.reloadTransationSuccess) {
        	    setState(WorkflowStepState.SUCCESS);
        	} else {
        	    setState(WorkflowStepState.ERROR);
        	    logger.error("The execution of createLoadTranslationsRequest request failed");
        	}
        } catch (InterruptedException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("The attempt to wait for createLoadTranslationsRequest request failed", e);
        } catch (RequestResponseException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("error while consuming translations relearning workflow", e);
        }
        // Input products are added whether the request succeeded or failed; a null input adds
        // nothing.
        if (relearnedRfProducts != null) {
            relearnedProducts.addAll(relearnedRfProducts);
        }

        if (eventRegistration != null) {
            // After this the step gets no further coupler events.
            eventRegistration.unregister();
        }

        sendEventScanningFinished();

        return param;
    }

    private void sendEventScanningFinished() {
        Map<String, Object> properties = new HashMap<>();

        if (relearnedRfProducts != null) {
            // The count is left out of the event properties when there was no input.
            properties.put("totalProductsFound", relearnedRfProducts.size());
        }
        Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/SCANNING/FINISHED",
                properties);
        // postEvent delivers the event asynchronously, so process returns without waiting for its
        // handlers.
        eventAdmin.postEvent(event);

    }
    
    private ServiceRegistration registerEventHandling(BundleContext bc) {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        String[] topics = { "com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED",
                "com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED" };
        // event.topics is the standard OSGi property that limits which event topics reach this
        // handler.
        dict.put("event.topics", topics);
        return bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /** {@inheritDoc} */
    @Override
    public void handleEvent(Event event) {
        // Invoked when an event is sent.
        logger.debug("[RfRelearningLoadTranslationsStep] Start of handling of event " + event);
        long time = System.currentTimeMillis();
        // The duration logged is the wall-clock time in milliseconds spent in doHandleEvent.
        doHandleEvent(event);
        logger.debug("[RfRelearningLoadTranslationsStep] End of handling of event " + event + " on "
                + (System.currentTimeMillis() - time) + " milliseconds.");
    }

    /**
     * Do handle event.
     * 
     * @param event
     *            the event
     */
    public void doHandleEvent(final Event event) {
        // Both topics release one permit; only the flag differs. Other topics change nothing and
        // release nothing.
        switch (event.getTopic()) {
        case "com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED":
            this.reloadTransationSuccess = true;
            semaphore.release();
            break;
        case "com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED":
            this.reloadTransationSuccess = false;
            semaphore.release();
            break;
        default:
        }
    }

}
