/*
 * Serves the steps of resetting RF products of unknown configuration, one request type per step,
 * all through the RF master reset service from the factory. The record that getProductToReset
 * returns under "DoAResponse" is the input that resetUnknownRfProducts and readIABySN read back,
 * so those steps depend on it coming first. readRfCodePin temporarily changes the coupler pin code
 * and restores the installation pin code before answering. Each handler catches its checked
 * service exceptions, logs them and answers with an ERROR state instead of throwing.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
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

public class RfResetRequestProvider extends AbstractRequestProvider implements RequestProvider {

    private static final String ERROR_MSG = "Error while processing the request to";
    private static final String SUBJECT_RESET_RF = " reset the Rf products.";
    private static final String SUBJECT_READ_PIN_CODE = " read a pin code from a RF product.";
    private static final String SUBJECT_READ_IA_SN = " read the RF IA by their SN.";

    /**
     * The largest number of reset checks rfCheckProductReset makes. With 2 checks and 300 ms
     * sleeps, a product that never reports the factory address costs about 600 ms of sleeping
     * before ERROR.
     */
    private static final int MAX_RF_CHECK_PRODUCT_RESET = 2;
    /**
     * Milliseconds slept before every check, including the first one.
     */
    private static final long RF_CHECK_PRODUCT_RESET_WAITING_TIME = 300;

    private KnxCouplerDAO couplerDAO;
    private KnxCouplerService couplerService;
    private MasterResetServiceFactory masterResetServiceFactory;

    /** The properties processor. */
    private PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    /**
     * Instantiates a new RF reset request provider.
     *
     * @param eventAdmin service to send events
     * @param productDAO DAO for the Product model
     * @param configurationModeService service to get the product configuration mode
     * @param linkServiceFactory service for getting the link services
     * @param couplerDAO DAO for the Coupler
     * @param couplerService service to communicate with the coupler
     * @param masterResetServiceFactory factory to get the master reset sevices
     */
    public RfResetRequestProvider(EventAdmin eventAdmin, ProductDAO productDAO, ConfigurationModeService configurationModeService,
            LinkServiceFactory linkServiceFactory, KnxCouplerDAO couplerDAO, KnxCouplerService couplerService,
            MasterResetServiceFactory masterResetServiceFactory) {
        super(eventAdmin, productDAO, configurationModeService, linkServiceFactory);
        this.couplerDAO = couplerDAO;
        this.couplerService = couplerService;
        this.masterResetServiceFactory = masterResetServiceFactory;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getSupportedRequests() {
        // Each string maps to one case in processRequest; readIABySN dispatches to
        // rfCheckProductReset.
        return Arrays.asList("readRfCodePin", "getProductToReset", "resetUnknownRfProducts", "readIABySN", "wrapUpRfReset");
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // Check the request and linkService before processing
        super.preRequestCallBack(request);

        Response response = new Response();

        // A type not listed here returns the bare Response created above, with no request attached
        // and no state set by this class.
        switch (request.getType()) {
        case "readRfCodePin":
            response = readRfPinCode(request);
            break;
        case "getProductToReset":
            response = readDoARecord(request);
            break;
        case "resetUnknownRfProducts":
            response = resetUnknownRfProducts(request);
            break;
        case "readIABySN":
            response = rfCheckProductReset(request);
            break;
        case "wrapUpRfReset":
            response = wrapUpRfReset(request);
            break;

        default:
            break;
        }
        return response;
    }

    /**
     * @param request the request
     * @return the response
     */
    private Response readRfPinCode(Request request) {
        Response response = new Response(request);
        // The stored configuration is read before the coupler pin code is changed, so the finally
        // block can restore the installation pin code that was in force.
        final CouplerConfiguration conf = couplerDAO.getConfiguration();

        try {
            // set the pin code to the default
            couplerService.configureCouplerPinCode(new byte[] { (byte) 0x00, (byte) 0x00 });

            // retrieve the pin code and reset to original in the finally statement
            final Map<String, Object> results = masterResetServiceFactory.getRfMasterResetService().readProductInformation();
            // Every key the service returns is copied straight into the response properties.
            response.getProperties().putAll(results);

            response.setState(MessageState.DONE);

        } catch (final RfException e) {
            // Detecting several pin codes is reported through the flag MoreThanOneCodePinDetected;
            // this branch sets no state and logs nothing.
            if (RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR.equals(e.getExceptionCode())) {
                response.getProperties().put("MoreThanOneCodePinDetected", true);
            } else {
                response.setState(MessageState.ERROR);

                logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
            }
        } catch (final KnxCouplerException e) {
            response.setState(MessageState.ERROR);

            logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
        } finally {
            // reset the pin code before leaving the request
            try {
                // Runs on every path, including after an exception. If the restore fails, the
                // response is forced to ERROR even when the read succeeded.
                couplerService.configureCouplerPinCode(conf.getInstallPinCode());
            } catch (final KnxCouplerException e) {
                logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
                response.setState(MessageState.ERROR);
            }
        }
        return response;
    }

    /**
     * @param request the request
     * @return the response
     */
    @SuppressWarnings("unchecked")
    private Response readDoARecord(Request request) {
        final Map<String, Object> properties = request.getProperties();
        Response response = new Response(request);

        try {
            // These three inputs are cast directly instead of going through the properties
            // processor, so callers must put a byte array, an IndividualAddress and a SerialNumber
            // under these keys.
            final byte[] pinCode = (byte[]) properties.get("PinCode");
            final IndividualAddress addr = (IndividualAddress) properties.get("product.address");
            final SerialNumber serial = (SerialNumber) properties.get("product.serialNumber");

            // If any of the three is absent, the service is not called and the response is ERROR.
            if (addr == null || serial == null || pinCode == null) {
                response.setState(MessageState.ERROR);

            } else {
                final DoaResponse doaResponse = masterResetServiceFactory.getRfMasterResetService().getDoARecord(pinCode,
                        addr, serial);
                final Map<String, Object> responseProperties = new HashMap<>();
                // The record goes back under "DoAResponse", the key that resetUnknownRfProducts
                // and rfCheckProductReset read.
                responseProperties.put("DoAResponse", doaResponse);
                response.getProperties().putAll(responseProperties);

                response.setState(MessageState.DONE);

            }
        } catch (final MasterResetException e) {
            response.setState(MessageState.ERROR);

            logger.error(ERROR_MSG + SUBJECT_RESET_RF, e);
        }
        return response;
    }

    /**
     * @param request the request
     */
    private Response resetUnknownRfProducts(Request request) {
        Response response = new Response(request);
        final Map<String, Object> properties = request.getProperties();
        // Reads the key that readDoARecord writes, passing the value through the properties
        // processor before use.
        DoaResponse doaResponse = propertiesProcessor.process(DoaResponse.class, properties.get("DoAResponse"));

        try {
            // Without a record, no reset request is sent and the response is ERROR.
            if (doaResponse == null) {
                response.setState(MessageState.ERROR);

            } else {
                masterResetServiceFactory.getRfMasterResetService().sendResetToFactoryRequest(doaResponse);

                // DONE here only means the reset request was sent; confirming the reset is left to
                // the readIABySN request.
                response.setState(MessageState.DONE);

            }
        } catch (final MasterResetException e) {
            response.setState(MessageState.ERROR);

            logger.error(ERROR_MSG + SUBJECT_RESET_RF, e);
        }
        return response;
    }

    /**
     * @param request the request
     */
    private Response rfCheckProductReset(Request request) {
        final Map<String, Object> properties = request.getProperties();
        DoaResponse doaResponse = propertiesProcessor.process(DoaResponse.class, properties.get("DoAResponse"));

        Response response = new Response(request);
        try {
            if (doaResponse != null) {
                boolean isRfFactoryAddress = false;
                // Counts completed checks. The pre-increment in the loop condition gives, with the
                // maximum of 2: check 1 fails, attempts becomes 1 < 2, so the loop runs again;
                // check 2 fails, attempts becomes 2, and the loop ends.
                int attempts = 0;

                // wait 300ms and check if the RF product is reset
                // it makes up to MAX_RF_CHECK_PRODUCT_RESET attempts and stops once the reset is confirmed
                do {
                    Thread.sleep(RF_CHECK_PRODUCT_RESET_WAITING_TIME);

                    IndividualAddress ia = masterResetServiceFactory.getRfMasterResetService()
                            .checkProductReset(doaResponse.getSerialNumber());
                    // Succeeds only when the address found for the record's serial number equals
                    // the RF factory address. Any other address, including null, counts as not
                    // reset, because equals with null gives false.
                    isRfFactoryAddress = IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(ia);

                } while (isRfFactoryAddress == false && ++attempts < MAX_RF_CHECK_PRODUCT_RESET);

                // if isRfFactoryAddress != true, then the reset failed
                if (isRfFactoryAddress) {
                    response.setState(MessageState.DONE);
                } else {
                    response.setState(MessageState.ERROR);
                }

            } else {
                // Without a record, no check is made and the response is ERROR.
                response.setState(MessageState.ERROR);
            }
        } catch (final MasterResetException | InterruptedException e) {
            // An interrupt during a sleep also ends the polling with ERROR.
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_IA_SN, e);
        }
        return response;
    }

    /**
     * @param request the request
     */
    private Response wrapUpRfReset(Request request) {
        Response response = new Response(request);
        try {
            // Uses no request properties; DONE only if the wrap-up call returns without a
            // MasterResetException.
            masterResetServiceFactory.getRfMasterResetService().wrapUpRfResetUnknownProducts();
            response.setState(MessageState.DONE);
        } catch (final MasterResetException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_IA_SN, e);
        }
        return response;

    }
}
