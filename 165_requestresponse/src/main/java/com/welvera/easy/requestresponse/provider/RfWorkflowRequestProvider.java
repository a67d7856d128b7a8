/*
 * Turns RF workflow requests into launches on the RF workflow service and maps the service's
 * boolean result to a DONE or ERROR response. processRequest runs the superclass pre-request check
 * and dispatches on type; two of the four types share one handler. The serial number and
 * individual address are converted from request properties through the properties processor. The
 * product is looked up by id in the product DAO held by the superclass. When a rfResetWorkflow
 * request arrives whose previous state was WAIT, the reset handler posts an OSGi event instead of
 * launching the workflow again.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.rf.workflow.RfWorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class RfWorkflowRequestProvider extends AbstractRequestProvider implements RequestProvider {

    /** The Constant CHECKING_RESET. */
    private static final String CHECKING_RESET = " checking reset";

    /** The Constant ERROR_MSG. */
    private static final String ERROR_MSG = "Error while processing the request to";

    /** The rf workflow service. */
    private RfWorkflowService rfWorkflowService;

    /** The properties processor. */
    private PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    /**
     * Instantiates a new rf workflow request provider.
     *
     * @param eventAdmin the event admin
     * @param productDAO the product DAO
     * @param configurationModeService the configuration mode service
     * @param linkServiceFactory the link service factory
     * @param rfWorkflowService the rf workflow service
     */
    public RfWorkflowRequestProvider(EventAdmin eventAdmin, ProductDAO productDAO, ConfigurationModeService configurationModeService,
            LinkServiceFactory linkServiceFactory, RfWorkflowService rfWorkflowService) {
        super(eventAdmin, productDAO, configurationModeService, linkServiceFactory);
        this.rfWorkflowService = rfWorkflowService;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // A new empty list on every call, so this provider supplies no optimization steps.
        return new ArrayList<OptimizationStep>();
    }

    @Override
    public List<String> getSupportedRequests() {
        return Arrays.asList("rfCheckReset", "rfPincodeDaIa", "rfResetWorkflow", "rfResetForProductDownload");
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // Check the request and linkService before processing
        super.preRequestCallBack(request);

        Response response = new Response();

        switch (request.getType()) {
        case "rfCheckReset":
            response = checkReset(request);
            break;
        case "rfPincodeDaIa":
            response = writePincodeAndAddresses(request);
            break;
        case "rfResetWorkflow":
        // Both types fall through to the same handler, which checks the type again, so only
        // rfResetWorkflow can take the retry path.
        case "rfResetForProductDownload":
            response = rfResetWorkflow(request);
            break;
        default:
            break;
        }
        return response;
    }

    /**
     * Check reset.
     *
     * @param request the request
     * @return the response
     */
    private Response checkReset(Request request) {

        Response response = new Response(request);
        boolean success = false;

        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                request.getProperties().get("product.serialNumber"));

        logger.debug("RfRequestProvider.checkReset with parameters {} ", serialNumber);
        // The workflow's boolean result alone decides the state; false is logged with the shared
        // error text.
        success = this.rfWorkflowService.launchRfCheckResetWorkflow(serialNumber);

        if (success) {
            response.setState(MessageState.DONE);

        } else {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + CHECKING_RESET);
        }

        return response;
    }

    /**
     * Write pincode and addresses.
     *
     * @param request the request
     * @return the response
     */
    private Response writePincodeAndAddresses(Request request) {
        Response response = new Response(request);
        boolean success = false;

        // The property must hold a Long, because it is cast and unboxed into a primitive.
        long productId = (Long) request.getProperties().get("product.id");
        IndividualAddress addr = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        Product product = this.productDAO.findById(productId);

        logger.debug("RfRequestProvider.writePincodeAndAddresses with parameters {} ", productId, addr);
        // With no product for that id, success stays false and the response becomes ERROR without
        // launching the workflow.
        if (product != null) {
            success = this.rfWorkflowService.launchRfDownloadAddressingWorkflow(addr, product);
        }

        if (success) {
            response.setState(MessageState.DONE);

        } else {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + CHECKING_RESET);
        }

        return response;
    }

    /**
     * Rf reset workflow.
     *
     * @param request the request
     * @return the response
     */
    private Response rfResetWorkflow(Request request) {
        Response response = new Response(request);
        boolean success = false;

        IndividualAddress ia = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                request.getProperties().get("product.serialNumber"));
        // Read as a primitive boolean, so the property must be present as a Boolean; it is handed
        // unchanged to launchRfResetWorkflow.
        boolean checkReset = (boolean) request.getProperties().get("checkReset");

        // Unless both the address and the serial number are present, nothing is launched or posted
        // and the response is ERROR.
        if (ia != null && serialNumber != null) {

            // Example: a rfResetWorkflow request whose previous state was WAIT posts the retry
            // event and answers DONE. The same request with any other previous state, or any
            // rfResetForProductDownload request, launches the workflow.
            if (MessageState.WAIT.equals(request.getPreviousState()) && "rfResetWorkflow".equals(request.getType())) {
                // user has clicked on retry button of the popup
                this.eventAdmin.postEvent(
                        new Event("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT", request.getProperties()));
                // DONE reports only that the event was posted; postEvent delivers it
                // asynchronously, so listeners may not have run yet.
                response.setState(MessageState.DONE);
            } else {
                // launch the reset workflow for the product
                success = this.rfWorkflowService.launchRfResetWorkflow(ia, serialNumber, checkReset);
                if (success) {
                    response.setState(MessageState.DONE);
                } else {
                    response.setState(MessageState.ERROR);
                    logger.error(ERROR_MSG + CHECKING_RESET);
                }
            }

        } else {
            response.setState(MessageState.ERROR);
        }

        return response;
    }
}
