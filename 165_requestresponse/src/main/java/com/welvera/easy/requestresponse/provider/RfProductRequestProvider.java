/*
 * Handles two RF product request types, each by making one call on the RF product service.
 * processRequest runs the superclass pre-request check and then dispatches on the request type.
 * Each handler reads the target individual address from the request's "IndividualAddress" property
 * through the properties processor, then calls the service. It reports DONE or ERROR in a Response
 * built from the request. A ProductException is caught and logged, so a failed device operation
 * comes back as an ERROR response, not as an exception.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.rf.ProductRfService;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

public class RfProductRequestProvider extends AbstractRequestProvider implements RequestProvider {

    /** The Constant ERROR_MSG. */
    private static final String ERROR_MSG = "Error while processing the request to";

    /** The Constant SUBJECT_READ_SERIAL. */
    private static final String SUBJECT_READ_SERIAL = " Read serialNumber";

    /** The rf product service. */
    private ProductRfService productRfService;

    /** The properties processor. */
    private PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    /**
     * Instantiates a new rf product request provider.
     *
     * @param eventAdmin the event admin
     * @param productDAO the product DAO
     * @param configurationModeService the configuration mode service
     * @param linkServiceFactory the link service factory
     * @param productRfService the product rf service
     */
    public RfProductRequestProvider(EventAdmin eventAdmin, ProductDAO productDAO, ConfigurationModeService configurationModeService,
            LinkServiceFactory linkServiceFactory, ProductRfService productRfService) {
        // The event admin, DAO, configuration mode service and link service factory go to the
        // superclass; this class keeps only the RF product service.
        super(eventAdmin, productDAO, configurationModeService, linkServiceFactory);
        this.productRfService = productRfService;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // A new empty list on every call, so this provider supplies no optimization steps.
        return new ArrayList<OptimizationStep>();
    }

    @Override
    public List<String> getSupportedRequests() {
        // These two strings are the only types the switch in processRequest handles; keep both
        // places in step when adding a type.
        return Arrays.asList("rfRelearnRepeater", "rfConvertToReady");
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // Check the request and linkService before processing
        super.preRequestCallBack(request);

        Response response = new Response();

        // A type not matched here returns the plain Response created above, with no request
        // attached and no state set by this class.
        switch (request.getType()) {
        case "rfRelearnRepeater":
            response = rfReadRepeater(request);
            break;
        case "rfConvertToReady":
            response = convertToReady(request);
            break;
        default:
            break;
        }
        return response;
    }

    /**
     * Convert to ready.
     *
     * @param request the request
     * @return the response
     */
    private Response convertToReady(Request request) {
        // Built from the incoming request; each path below sets the state to DONE or ERROR.
        Response response = new Response(request);
        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));

        try {
            // DONE is set only after convertToReady returns without throwing; a ProductException
            // skips it and goes to the catch block.
            productRfService.convertToReady(individualAddress);
            response.setState(MessageState.DONE);

        } catch (ProductException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while processing the request toset product to ready mode", e);
        }

        return response;

    }

    /**
     * Rf read repeater.
     *
     * @param request the request
     * @return the response
     */
    private Response rfReadRepeater(Request request) {

        Response response = new Response(request);
        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        Map<String, Object> responseProperties = new HashMap<>();

        // When the processor yields no address, the response is ERROR and the service is never
        // called.
        if (individualAddress == null) {
            response.setState(MessageState.ERROR);
        } else {
            try {
                // The boolean answer goes back under the response property "repeater"; for
                // example, a repeater product gives repeater=true with state DONE.
                boolean repeater = productRfService.readProductRepeater(individualAddress);
                responseProperties.put("repeater", repeater);
                response.setState(MessageState.DONE);
                response.getProperties().putAll(responseProperties);
            } catch (ProductException e) {
                response.setState(MessageState.ERROR);
                logger.error(ERROR_MSG + SUBJECT_READ_SERIAL, e);
                return response;
            }
        }
        return response;
    }

}
