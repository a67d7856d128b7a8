package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.optimize.RequestCleaner;
import com.welvera.easy.requestresponse.service.RfDoaAddressWriter;
import com.welvera.easy.requestresponse.service.RfIAAddressWriter;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.rf.RfAddressingService;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.easy.requestresponse.service.RfAddressWriter;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

/**
 * The RFAddress Request Provider
 *
 */
public class RfAddressingRequestProvider extends AbstractRequestProvider implements
        RequestProvider {

    /**
     * The Error Message
     */
    private static final String ERROR_MSG = "Error while processing the request to";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_SET_PRODUCT_TX100 = "set product Mode to TX100";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_CONFIGURE_COUPLER_ADDRESSING = " configure coupler";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_WRITE_ADDRESS = " write Address";

    /**
     * Subject of the error message
     */
    private static final String SUBJECT_READ_SERIAL = " Read serialNumber";

    /**
     * The Rf Address Service to use (using by the RfILaddress writer)
     */
    private RfAddressingService rfAddressingService;

    /**
     * Processor to transform data to Object.
     */
    private PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    /**
     * Create a new RfAddress Request Provider
     *
     * @param eventAdmin              The event Admin
     * @param productDAO              The product DAO
     * @param configurationModeService The Service to change config Mode
     * @param linkServiceFactory      The Link Service Factory
     * @param rfAddressingService     The Rf service.
     */
    public RfAddressingRequestProvider(EventAdmin eventAdmin,
                                       ProductDAO productDAO, ConfigurationModeService configurationModeService,
                                       LinkServiceFactory linkServiceFactory, RfAddressingService rfAddressingService) {

        super(eventAdmin, productDAO, configurationModeService,
                linkServiceFactory);

        // Initialization code
        this.rfAddressingService = rfAddressingService;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // Only rfReadSerialNumber is passed to the RequestCleaner step, so that one request type
        // is the only one this provider's optimization touches. The other supported types go
        // through unchanged.
        return Arrays.asList(new OptimizationStep[]{new RequestCleaner(
                Arrays.asList("rfReadSerialNumber"))});
    }

    @Override
    public List<String> getSupportedRequests() {
        // This list has to match the case labels in processRequest. A type that is listed here but
        // has no case falls to the default branch and gets back an empty Response.
        return Arrays.asList("writeRfIndividualAddress",
                "readRfDomainAddress", "setCouplerAddressingOn",
                "setCouplerAddressingOff", "setProductModeTX100",
                "individualAddressRfAvailable", "rfReadSerialNumber");
    }

    /**
     * preRequestCallBack runs before any dispatch. If it throws a RequestResponseException, no RF
     * operation is attempted for this request.
     */
    public Response processRequest(Request request)
            throws RequestResponseException {
        // Verify that we can send request
        super.preRequestCallBack(request);
        // Check the types
        Response response = new Response();
        // An unknown type returns the bare Response created above. It has no request attached and
        // no state set, because the default branch does nothing.
        switch (request.getType()) {

            case "writeRfIndividualAddress":
                response = writeIndividualAddressRf(request);
                break;
            case "readRfDomainAddress":
                response = writeDomainAddressRf(request);
                break;
            case "setCouplerAddressingOn":
                response = setCouplerAddressingOn(request);
                break;
            case "setCouplerAddressingOff":
                response = setCouplerAddressingOff(request);
                break;
            case "setProductModeTX100":
                response = setProductModeTX100(request);
                break;
            case "individualAddressRfAvailable":
                response = individualAddressRfAvailable(request);
                break;
            case "rfReadSerialNumber":
                response = readSerialNumber(request);
                break;

            default:
                break;
        }
        return response;
    }

    /**
     * Write an Rf Individaul Address to TX100
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response writeIndividualAddressRf(Request request) {

        // Both address requests share writeAddressRf and differ only in the writer. This one uses
        // the individual address writer.
        return writeAddressRf(request, new RfIAAddressWriter(rfAddressingService));
    }

    /**
     * Write an Rf DomainAddress to TX100
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response writeDomainAddressRf(Request request) {

        // This uses the domain address writer with the same serial number and address properties
        // as the individual address path.
        return writeAddressRf(request, new RfDoaAddressWriter(rfAddressingService));
    }


    /**
     * write Rf address
     *
     * @param request         The request which contains the properties
     * @param rfAddressWriter Thre RfAddressWriter to use.
     * @return The response with error message.
     */
    private Response writeAddressRf(Request request, RfAddressWriter rfAddressWriter) {

        // The serial number and the individual address are both read from the request properties.
        // Either may come back null and is checked before any RF call.
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                properties.get("SerialNumber"));
        IndividualAddress individualAddress = (propertiesProcessor
                .process(IndividualAddress.class,
                        properties.get("IndividualAddress")));

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        // logging request

        logger.debug("RfRequestProvider.writeAddressRf with parameters {0} {1} ",
                new Object[]{serialNumber, individualAddress});

        // The address only counts as written once checkAddress confirms it. A write that does not
        // throw but fails the check still ends in ERROR.
        try {
            // We check if SerialNumber and IA are available
            if (individualAddress != null && serialNumber != null) {
                rfAddressWriter.writeAddress(serialNumber, individualAddress);
                // The check reads back through the same writer that did the write, so it verifies
                // the kind of address that was just written.
                if (!rfAddressWriter.checkAddress(serialNumber, individualAddress)) {
                    // The coupler does not have the correct information
                    response.setState(MessageState.ERROR);
                    logger.error("The check of adressing  on "
                            + individualAddress
                            + " & "
                            + serialNumber
                            + " was unsuccessful");
                } else {
                    // The address is echoed back only on a confirmed write. On ERROR the response
                    // carries no IndividualAddress.
                    responseProperties.put("IndividualAddress",
                            individualAddress);
                    response.setState(MessageState.DONE);
                }
            } else {
                // If either property is missing, nothing is sent on the RF link, and the request
                // is reported as ERROR without a log entry.
                response.setState(MessageState.ERROR);
            }
        } catch (RfException e) {
            // The only RfException caught is from the write or the check. Any other runtime
            // exception goes to the caller.
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_WRITE_ADDRESS, e);
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;
    }

    /**
     *
     * Set the Coupler addressing ON
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response setCouplerAddressingOn(Request request) {
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class, properties.get("SerialNumber"));
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        logger.debug("RfRequestProvider.setCouplerAddressingOn with parameters {} ",
                serialNumber);

        try {
            // With no serial number, configureCouplerStart is never called and the request ends in
            // ERROR.
            if (serialNumber == null) {
                response.setState(MessageState.ERROR);
            } else {
                // This starts coupler addressing for this serial number. The matching stop is
                // setCouplerAddressingOff, which needs no serial number.
                rfAddressingService.configureCouplerStart(serialNumber);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_CONFIGURE_COUPLER_ADDRESSING, e);
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;

    }

    /**
     * Set the coupler addressing OFF
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response setCouplerAddressingOff(Request request) {

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        logger.debug("RfRequestProvider.setCouplerAddressingOff with no parameter");

        try {
            // This ends coupler addressing without any request properties. It is sent even if no
            // start was issued before.
            rfAddressingService.configureCouplerEnd();
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_CONFIGURE_COUPLER_ADDRESSING, e);
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;

    }

    /**
     * Set the product config Mode to TX100
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response setProductModeTX100(Request request) {
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        IndividualAddress individualAddress = (propertiesProcessor
                .process(IndividualAddress.class,
                        properties.get("IndividualAddress")));

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        try {
            // A missing or unparsable IndividualAddress is reported as ERROR before any RF call.
            if (individualAddress == null) {
                response.setState(MessageState.ERROR);
            } else {
                rfAddressingService.setRfProductConfigType(individualAddress);
                // The address is returned only after setRfProductConfigType completes without an
                // RfException.
                responseProperties.put("IndividualAddress", individualAddress);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SET_PRODUCT_TX100, e);
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;

    }

    /**
     *
     * Check if the individual address is available (reading the serial number
     * at this address does not return any answer)
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     */
    private Response individualAddressRfAvailable(Request request) {
        Map<String, Object> properties = request.getProperties();
        // Retrieve properties
        IndividualAddress individualAddress = (propertiesProcessor
                .process(IndividualAddress.class,
                        properties.get("IndividualAddress")));

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        // An address is "available" when no product answers at it. This means a failed read is
        // treated as success here, not as an error.
        if (individualAddress == null) {
            response.setState(MessageState.ERROR);
        } else {
            SerialNumber sn = null;
            try {
                // Any RfException from the read is logged at info level and swallowed. It leaves
                // sn null, which marks the address as free.
                sn = rfAddressingService.readSerialNumber(individualAddress);
            } catch (RfException e) {
                logger.info("Could not read the serial number at address {}. Address not used {}", individualAddress, e.getMessage());
            }
            // If a serial number is read, some product already uses this address. In that case the
            // request is ERROR and the address is not returned.
            if (sn != null) {
                // A product already answers at this address

                response.setState(MessageState.ERROR);
                logger.error("The  individual adress  " + individualAddress
                        + " is already used");
            } else {
                // The address is echoed back only when it was found free, so the caller can use it
                // directly for a following write.
                responseProperties.put("IndividualAddress", individualAddress);
                response.setState(MessageState.DONE);
            }
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;
    }

    /**
     * Read the serial number of the product at the given address
     *
     * @param request The request which contains the properties
     * @return The response with error message.
     *
     */
    private Response readSerialNumber(Request request) {

        Response response = new Response(request);

        Map<String, Object> properties = request.getProperties();
        // Like the other handlers, this one converts the property with the PropertiesProcessor.
        IndividualAddress individualAddress = (propertiesProcessor
                .process(IndividualAddress.class,
                        properties.get("IndividualAddress")));
        Map<String, Object> responseProperties = new HashMap<>();

        if (individualAddress == null) {
            response.setState(MessageState.ERROR);
            return response;
        }

        try {

            SerialNumber sn = rfAddressingService
                    .readSerialNumber(individualAddress);

            // A null serial number with no exception is also treated as a failed read and ends in
            // ERROR.
            if (sn == null) {
                response.setState(MessageState.ERROR);
                logger.error("The SerialNumber can't be read");
            } else {
                responseProperties.put("SerialNumber", sn);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_SERIAL, e);
            // The early return skips the putAll below. Nothing is lost, because responseProperties
            // is still empty at this point.
            return response;
        }
        // Set response properties (if present)
        response.getProperties().putAll(responseProperties);
        return response;
    }

}
