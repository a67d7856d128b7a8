/*
 * Runs factory-reset and reset-check requests on products. Each request is built by
 * MasterResetRequestFactory, with an RF variant for RF media and a TP variant for all other media,
 * and sent synchronously through the RequestManager. factoryReset and checkFactoryReset treat a
 * returned event with the BLACKLISTED topic as a failure and report it as MasterResetException.
 * The serial-number variants do not inspect the result. A blacklisted product is set back to OK in
 * the memory service before its reset request is sent.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.product.ResetProductKnxService;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ResetProductKnxService.class)
public class ResetProductKnxServiceImpl implements ResetProductKnxService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    RequestManager requestManager;

    @Reference
    ProductMemoryService productMemoryService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void factoryResetBySn(Product product) throws MasterResetException {
        // A null product does nothing. A RequestResponseException is only logged, so this variant
        // reports no failure to its caller.
        if (product != null) {
            try {
                requestManager.processRequestSynchronously(getResetRequestForProductDownload(product));
            } catch (RequestResponseException e) {
                logger.error("error doing factory reset on product with sn {}", product.getSerialNumber(), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void factoryReset(Product product, boolean checkReset) throws MasterResetException {
        // The state is restored to OK before the request is sent. The blacklist check afterwards
        // therefore looks only at the event this request returns.
        if (ProductState.BLACKLISTED.equals(product.getState())) {
            productMemoryService.updateProductStateToOk(product);
        }
        // RF media gives the reset workflow request, while TP and any other non-null media give
        // the request built by product. For null media the request stays null.
        Request request = getResetRequest(product, checkReset);

        try {
            // Two failures end in the same MasterResetException: a request error, and a returned
            // event whose topic is BLACKLISTED.
            checkIfRequestFailed(requestManager.processRequestSynchronously(request));
        } catch (RequestResponseException e) {
            String exMessage = "Error when doing a factory reset.";
            logger.error(exMessage, e);
            throw new MasterResetException(exMessage, e);
        }

    }

    private Request getResetRequest(Product product, boolean checkReset) {
        Request request = null;

        // The null check is needed because a switch on a null enum throws NullPointerException.
        // With it, null media leaves the request null instead.
        if (product.getMedia() != null) {
            switch (product.getMedia()) {
                case RF:
                    request = MasterResetRequestFactory.createRfResetWorkflowRequest(product, checkReset);
                    break;
                case TP:
                default:
                    request = MasterResetRequestFactory.createFactoryResetRequestByProduct(product, checkReset);
                    break;
            }
        }
        return request;
    }

    /**
     * @throws RequestResponseException if the product has become blacklisted
     */
    private void checkIfRequestFailed(Event e) throws RequestResponseException {
        // A null event counts as success, and so does any topic other than BLACKLISTED.
        if (e == null) {
            return;
        }
        if ("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED".equals(e.getTopic())) {
            throw new RequestResponseException("The product is blacklisted",
                    RequestResponseExceptionCode.REQUEST_ERROR);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkFactoryReset(Product product) throws MasterResetException {

        Request request = null;
        // RF gets the RF check request, and TP or any other media gets the TP check request. The
        // result then goes through the same blacklist check and wrapping as factoryReset.
        switch (product.getMedia()) {
            case RF:
                request = MasterResetRequestFactory.createCheckRfFactoryResetRequest(product);
                break;
            case TP:
            default:
                request = MasterResetRequestFactory.createCheckFactoryResetTPRequest(product);
                break;
        }

        try {
            checkIfRequestFailed(requestManager.processRequestSynchronously(request));
        } catch (RequestResponseException e) {
            String exMessage = "Error when checking a factory reset.";
            logger.error(exMessage, e);
            throw new MasterResetException(exMessage, e);
        }
    }

    @Override
    public void factoryResetBySn(List<Product> products) throws MasterResetException {
        // One download-reset request is built per product, in list order, and the whole collection
        // is sent in a single synchronous call. Any RequestResponseException becomes a
        // MasterResetException, and no result is inspected for blacklisting.
        Collection<Request> requests = new ArrayList<Request>();
        for (Product product : products) {
            requests.add(getResetRequestForProductDownload(product));
        }
        try {
            requestManager.processRequestSynchronously(requests);
        } catch (RequestResponseException e) {
            throw new MasterResetException("error while processing requests", e);
        }

    }

    private Request getResetRequestForProductDownload(Product product) {
        // RF gets the RF reset request for product download, and TP or any other media gets the TP
        // reset request by serial number.
        switch (product.getMedia()) {
            case RF:
                return MasterResetRequestFactory.createRfResetRequestForProductDownload(product);
            case TP:
            default:
                return MasterResetRequestFactory.createTpFactoryResetBySnRequest(product);
        }
    }

    /**
     * @param requestManager the requestManager to bind
     */
    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * @param manager the requestManager to unbind
     */
    protected void unbindRequestManager(RequestManager manager) {
        // The field is cleared only when the departing service is the one bound, so a newer
        // binding survives.
        if (this.requestManager == manager) {
            this.requestManager = null;
        }
    }

    /**
     * @param productMemoryService the productMemoryService to bind
     */
    protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
        this.productMemoryService = productMemoryService;
    }

    /**
     * @param service the productMemoryService to unbind
     */
    protected void unbindProductMemoryService(ProductMemoryService service) {
        if (this.productMemoryService == service) {
            this.productMemoryService = null;
        }
    }
}
