/*
 * Reads the serial number of each product in a list input, one synchronous request per product. It
 * returns only those products whose serial number was read and which are not already in the
 * collection given at construction. For each returned product, a new-discovered-product event
 * carrying its serial number is posted. Failed requests are logged and their product is dropped,
 * and the state ends as SUCCESS in every case.
 */
package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Workflow step to read products serial numbers.
 * 
 */
public class RfRelearningReadSerialNumberStep extends AbstractRequestRelearnRfWorkflowStep {

    /** Relearned rf products. */
    private final Collection<Product> relearnedRfProducts;

    /** Event administrator. */
    private EventAdmin eventAdmin;

    /**
     * Constructor.
     * 
     * @param name the name
     * @param bc the bc
     * @param relearnedRfProducts the relearned rf products
     * @param eventAdmin the event admin
     * @param consumerManager consumer manager service
     */
    public RfRelearningReadSerialNumberStep(final String name, final BundleContext bc, final Collection<Product> relearnedRfProducts, EventAdmin eventAdmin,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        // Only read here, through contains, which relies on the equality of Product.
        this.relearnedRfProducts = relearnedRfProducts;
        this.eventAdmin = eventAdmin;
    }

    /**
     * Process workflow step.
     * <p>
     * It creates and execute one ReadSerialNumber request per previously found products, and returns the list of the processed products.
     * 
     * @return Object the processed products
     */
    @Override
    @SuppressWarnings({ "unchecked" })
    public Object process(final Object param) {
        setState(WorkflowStepState.PROCESSING);
        List<Product> relearnedProducts = null;
        final List<Product> readProducts = new ArrayList<Product>();
        if (param instanceof List<?>) {
            relearnedProducts = (List<Product>) param;
        }
        // A null, non-list or empty input yields an empty list.
        if (!CollectionUtils.isNullOrEmpty(relearnedProducts)) {

            for (Product product : relearnedProducts) {
                processRelearnedProduct(readProducts, product);

            }
        }
        setState(WorkflowStepState.SUCCESS);
        return readProducts;
    }

    private void processRelearnedProduct(final List<Product> readProducts, Product product) {
        try {
            // Addressed by the product's individual address; 30 is the wait passed to
            // processRequestSynchronously.
            Request request = RfRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress(), true);
            Map<String, Object> props = null;
            props = processRequestSynchronously(request, 30);

            if (props != null && !props.isEmpty()) {

                // The serial number is set on the product even when the product turns out to be
                // already known, so the input objects are changed either way.
                final SerialNumber serialNumber = (SerialNumber) props.get("SerialNumber");
                product.setSerialNumber(serialNumber);
                logger.debug("SN Found : " + serialNumber);
                // A product absent from the construction collection is both returned and announced
                // by event; a product present in it is neither.
                if (!this.relearnedRfProducts.contains(product)) {
                    logger.debug("SN Added");
                    readProducts.add(product);
                    // Send discovery event
                    sendDiscoveryEvent(product);
                } else {
                    logger.debug("SN already found ");
                }
            }
        } catch (RfException e) {
            // The loop in process goes on with the next product after this.
            logger.error("Error during relearning ReadSerialNumber request of product " + product.getId(), e);
        }
    }

    private void sendDiscoveryEvent(Product product) {
        final Map<String, Object> params = new HashMap<>();
        // The serial number goes as a string under the label key, or null when the product has
        // none.
        params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(), (product.getSerialNumber() == null) ? null : product.getSerialNumber().toString());

        // The topic is the discovery prefix followed by the new-discovered-product suffix.
        Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT.getValue(), params);
        eventAdmin.postEvent(event);
    }
}
