package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.rf.RfDiscoveryService;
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

/**
 * The RfRequest Provider
 *
 */
public class RfDiscoveryRequestProvider extends AbstractRequestProvider
        implements RequestProvider {

    /**
     * The Error Message
     */
    private static final String ERROR_MSG = "Error while processing the request to";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_READ_PRODUCTS = " Read RfProducts";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_SET_PINCODE = " Set Pincode";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_SETUP_COUPLER_DISCOVERY = " setup the coupler for a Rf Discovery.";

    /**
     * Rf discovery service
     */
    private RfDiscoveryService rfDiscoveryService;

    /**
     * Processor to transform data to Object.
     */
    private PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    /**
     * Create A new RfDiscovery Request Provider
     *
     * @param eventAdmin               The EventAdmin
     * @param productDAO               The product DAO
     * @param configurationModeService The Service to change config Mode
     * @param linkServiceFactory       The Link Service Factory
     * @param rfDiscoveryService       The Rf service.
     */
    public RfDiscoveryRequestProvider(EventAdmin eventAdmin,
                                      ProductDAO productDAO, ConfigurationModeService configurationModeService,
                                      LinkServiceFactory linkServiceFactory,
                                      RfDiscoveryService rfDiscoveryService) {

        super(eventAdmin, productDAO, configurationModeService,
                linkServiceFactory);

        // Initialization code
        this.rfDiscoveryService = rfDiscoveryService;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // This provider has no optimization steps, so its requests are passed on unchanged.
        return new ArrayList<>();
    }

    @Override
    public List<String> getSupportedRequests() {
        return Arrays.asList("discoverRfProducts", "relearnRfProducts",
                "readRfResults", "setRfProductsInProgMode",
                "readRfRelearnResults", "setPinCode");
    }

    public Response processRequest(Request request)
            throws RequestResponseException {
        // Verify that we can send request
        super.preRequestCallBack(request);
        // Check the types
        Response response = new Response();
        switch (request.getType()) {
            case "discoverRfProducts":
            // Discovery and relearn both start the same RF discovery with the pincode from the
            // request.
            case "relearnRfProducts":
                response = launchRfDiscovery(request);
                break;
            case "readRfResults":
                response = readRFProductsAndConfigurePinCode(request);
                break;
            case "setRfProductsInProgMode":
                response = setRfProductsInProgMode(request);
                break;
            case "readRfRelearnResults":
                response = readRFProducts(request);
                break;
            case "setPinCode":
                response = setPinCode(request);
                break;

            default:
                break;
        }
        return response;
    }

    /**
     * RF Discovery for all products in learning mode
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */

    private Response launchRfDiscovery(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        byte[] pincode = (byte[]) properties.get("pincode");

        try {
            rfDiscoveryService.startRfDiscovery(pincode);
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SETUP_COUPLER_DISCOVERY, e);

        }
        return response;
    }

    /**
     * Read all products and configure their PinCode
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */

    private Response readRFProductsAndConfigurePinCode(Request request) {
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        List<Product> products = new ArrayList<>();
        // The list is put into the response before it is filled. Products added later appear in
        // the response, and after an early error it is an empty list.
        responseProperties.put("product.products", products);
        response.getProperties().putAll(responseProperties);
        try {

            // The flags differ from readRFProducts, which passes true, false. Both reads go
            // through the same service method.
            products.addAll(rfDiscoveryService
                    .readProductsFromCoupler(false, true));
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_PRODUCTS, e);
            return response;
        }

        // Configure the pin code of each product; products that fail are dropped
        List<Product> productsToDelete = new ArrayList<>();
        // Failed products are gathered in a separate list and removed after the loop. Removing
        // them during iteration would throw ConcurrentModificationException.
        for (Product product : products) {
            try {
                configurePinCode(product);
            } catch (RfException e) {
                logger.error(ERROR_MSG + SUBJECT_SET_PINCODE, e);
                productsToDelete.add(product);
                logger.warn("A product could not be configured with the pin code and will be ignored = {}.", product, e);
            }
        }

        // The response holds this same list, so the products that failed are dropped from the
        // response too.
        products.removeAll(productsToDelete);

        // ERROR is set only when products were read and every one of them failed. An empty read
        // and a partial success both end in DONE. For example, 3 read with 3 failed gives ERROR,
        // and 3 read with 1 failed gives DONE with 2 products.
        if (products.isEmpty()
                && (!products.isEmpty() || !productsToDelete.isEmpty())) {
            response.setState(MessageState.ERROR);
        } else {
            response.setState(MessageState.DONE);
        }
        return response;
    }

    /**
     * Configure the Pin code of a product for Discovery
     *
     * @param product : the product to configure
     * @throws RfException if the second attempt fails too
     */
    private void configurePinCode(Product product) throws RfException {
        // Each product gets at most two attempts. A second RfException goes to the caller, which
        // drops that product.
        try {
            rfDiscoveryService.configureProductWithPinCodeForDiscovery(product,
                    product.getIndividualAddress());
        } catch (RfException e) {
            logger.error("Try again", e);
            // Retry once
            rfDiscoveryService.configureProductWithPinCodeForDiscovery(product,
                    product.getIndividualAddress());
        }
    }

    /**
     * Set the RfProducts in progMode
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response setRfProductsInProgMode(Request request) {
        Response response = new Response(request);
        try {
            rfDiscoveryService.setRfProductsInProgMode();
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SETUP_COUPLER_DISCOVERY, e);
        }
        return response;
    }

    /**
     * Read Rf Products
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response readRFProducts(Request request) {
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        List<Product> products = new ArrayList<>();
        // The list is shared with the response, so it is empty if the read throws.
        responseProperties.put("product.products", products);
        response.getProperties().putAll(responseProperties);
        try {
            List<Product> readProductsFromCoupler = rfDiscoveryService
                    .readProductsFromCoupler(true, false);
            for (Product product : readProductsFromCoupler) {
                // Every product read here is marked KO before it is returned.
                product.setRelearningState(RelearningState.KO);
                products.add(product);
            }
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_PRODUCTS, e);
            return response;
        }

        return response;
    }

    /**
     * Set the PinCode to request.
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */

    private Response setPinCode(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        byte[] pincode = (byte[]) properties.get("pincode");
        // The product and the address may be null if they cannot be processed. They are passed to
        // the service as they are.
        SecProduct product = (propertiesProcessor.process(
                SecProduct.class, properties.get("product")));
        IndividualAddress individualAddress = (new PropertiesProcessor()
                .process(IndividualAddress.class,
                        properties.get("IndividualAddress")));
        // logging request (the pin code itself is masked)
        logger.debug(
                "RfRequestProvider.setPinCode with parameters {0} {1} {2}",
                new Object[]{
                        pincode == null ? null : "****",
                        product == null ? null : product
                                .getId(), individualAddress});

        try {
            // The pincode is never logged in clear text. The debug line above shows only whether
            // it is present.
            rfDiscoveryService.configureProductWithPinCode(product, pincode,
                    individualAddress);
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SET_PINCODE, e);

        }
        return response;
    }

}
