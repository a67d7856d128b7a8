/*
 * Answers product query and write requests by sending each of seven request types to its own
 * reader or writer service. Every handler takes the target IndividualAddress from the request
 * properties and calls one service. It returns a Response set to DONE on success or ERROR on a
 * service exception or missing address. Read handlers replace the response properties with a new
 * map that holds only their result. Write handlers return the Response as built from the request,
 * changing only its state.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.installation.exception.SerialNumberReaderException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.optimize.RequestCleaner;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.knx.product.LabelService;
import com.welvera.txa100.easy.knx.product.ProductReadVersionNumberService;
import com.welvera.txa100.easy.knx.rf.ProductRfService;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.knx.communication.service.DD2ReaderService;
import com.welvera.txa100.knx.communication.service.ProductSNReaderService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

public class ProductRequestProvider extends AbstractProductRequestProvider implements RequestProvider {

    /**
     * Service used only by readDD2 to fetch a product's DD2 bytes.
     */
    private DD2ReaderService dd2ReaderService;
    /**
     * Shared by the single and multiple serial-number reads.
     */
    private ProductSNReaderService productSerialNumberReaderService;
    private ProductReadVersionNumberService versionNumberService;
    private LabelService labelService;
    /**
     * Used only by writeRepeater.
     */
    private ProductRfService productRfService;

    public ProductRequestProvider(EventAdmin eventAdmin, DD2ReaderService dd2ReaderService,
            ProductSNReaderService productSerialNumberReaderService, ProductReadVersionNumberService versionNumberService,
            LabelService labelService, ProductRfService productRfService) {
        super(eventAdmin);
        this.dd2ReaderService = dd2ReaderService;
        this.productSerialNumberReaderService = productSerialNumberReaderService;
        this.versionNumberService = versionNumberService;
        this.labelService = labelService;
        this.productRfService = productRfService;
    }

    @Override
    public Response treatRequest(Request request) throws RequestResponseException {
        Response response = new Response();
        switch (request.getType()) {
        case "readDD2":
            response = readDD2(request);
            break;
        case "readVersion":
            response = readVersionNumber(request);
            break;
        case "readProductSerialNumber":
            response = readProductSerialNumber(request);
            break;
        case "readProductSerialNumbers":
            response = readProductsSerialNumbers(request);
            break;
        case "requestProductWriteLabel":
            response = writeLabel(request);
            break;
        case "requestProductReadLabel":
            response = readLabel(request);
            break;
        case "requestProductWriteRepeater":
            response = writeRepeater(request);
            break;
        default:
            break;
        }
        return response;
    }
    
    
    private Response readProductsSerialNumbers(Request request) {

        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class,
                properties.get("IndividualAddress"));
        try {
            // The result goes into the response as the service returns it, under SerialNumbers,
            // and keeps whatever other properties the response already holds.
            Collection<SerialNumber> serialNumbers = productSerialNumberReaderService.readProductSerialNumbers(address);
            response.getProperties().put("SerialNumbers", serialNumbers);
            response.setState(MessageState.DONE);
        } catch (SerialNumberReaderException e) {
            logger.error("ProductRequestProvider : error occurs during the operation read serial numbers", e);
            response.setState(MessageState.ERROR);
        }
        return response;
    }
    
    private Response writeLabel(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class,
                                                                      properties.get("IndividualAddress"));
        String value = (String) request.getProperties().get("productLabelValue");
        String type = (String) request.getProperties().get("productLabelType");
        // The index must be present as an Integer, because unboxing a null Integer throws
        // NullPointerException before the service is called.
        int objectIndex = (Integer) request.getProperties().get("productLabelObjectIndex");
        try {
            labelService.writeProductLabel(address, value, type, objectIndex);
            response.setState(MessageState.DONE);
        } catch (ProductException e) {
            logger.error("ProductRequestProvider : error occurs during the operation writeLabels", e);
            response.setState(MessageState.ERROR);
        }
        return response;
    }

    private Response readLabel(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class,
                                                                      properties.get("IndividualAddress"));
        String type = (String) request.getProperties().get("productLabelType");
        int objectIndex = (Integer) request.getProperties().get("productLabelObjectIndex");
        // A new map is built so the response carries only the read label or the caught exception,
        // not the request's own properties.
        Map<String, Object> responseProperties = new HashMap<>();

        try {
            String label = labelService.readProductLabel(address, type, objectIndex);
            responseProperties.put("productLabelValue", label);
            response.setState(MessageState.DONE);
        } catch (ProductException e) {
            logger.error("ProductRequestProvider : error occurs during the operation writeLabels", e);
            // The exception object itself is returned so the caller can inspect why the label read
            // failed.
            responseProperties.put("productErrorException", e);
            response.setState(MessageState.ERROR);
        }
        response.setProperties(responseProperties);
        return response;
    }

    private Response readProductSerialNumber(Request request) {
        Map<String, Object> properties = request.getProperties();
        // This handler casts the property directly instead of using PropertiesProcessor, so it
        // must already be an IndividualAddress instance; any other type throws ClassCastException.
        IndividualAddress addr = (IndividualAddress) properties.get("IndividualAddress");
        
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        // A missing address gives ERROR with an empty property map, and no read is attempted.
        if (addr == null) {
            response.setState(MessageState.ERROR);
        } else {
            SerialNumber sn = null;
            try {
                sn = productSerialNumberReaderService.readProductSerialNumber(addr);
                response.setState(MessageState.DONE);
                responseProperties.put("product.serialNumber", sn);
            } catch (SerialNumberReaderException e) {
                response.setState(MessageState.ERROR);
                logger.error("Error while reading serial number", e);
            }
        }
        response.setProperties(responseProperties);
        return response;
    }

    private Response readDD2(Request request) throws RequestResponseException {
        Map<String, Object> properties = request.getProperties();
        IndividualAddress addr = (IndividualAddress) properties.get("IndividualAddress");
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        try {
            if (addr == null) {
                response.setState(MessageState.ERROR);
            } else {
                byte[] readDD2 = dd2ReaderService.readDD2(addr);
                response.setState(MessageState.DONE);
                // The DD2 is returned as the raw byte array from the reader, with no decoding
                // here.
                responseProperties.put("DD2", readDD2);
            }
        } catch (DDReaderException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while reading DD2", e);
        }
        response.setProperties(responseProperties);
        return response;

    }

    private Response readVersionNumber(Request request) throws RequestResponseException {
        Map<String, Object> properties = request.getProperties();
        IndividualAddress addr = (IndividualAddress) properties.get("IndividualAddress");
        // The index is read as an Integer here, while the reset providers parse it from a String.
        Integer configurationObjectIndex = (Integer)properties.get("configurationObjectIndex");
        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();
        // Media comes from the request group; Enum.valueOf throws NullPointerException for a null
        // name, so the group must carry a media id.
        MediaType mediaType = MediaType.valueOf(EasyGroupFormatter.getIdOf(request.getGroup(), "media"));
        Integer versionNb = versionNumberService.readVersionNumber(addr, mediaType, configurationObjectIndex);
        // The version service signals failure with null rather than an exception, so null is
        // mapped to ERROR.
        if (versionNb == null) {
        	logger.warn("Error when read version of product at {0}", addr.toString());
            response.setState(MessageState.ERROR);
        } else {
            response.setState(MessageState.DONE);
            responseProperties.put("product.version", versionNb);
        }
        response.setProperties(responseProperties);
        return response;

    }
    
    private Response writeRepeater(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class,
                                                                      properties.get("IndividualAddress"));
        // productRepeater must be present as a Boolean, since unboxing null throws
        // NullPointerException.
        boolean value = (Boolean) request.getProperties().get("productRepeater");
        try {
            productRfService.writeProductRepeater(address, value);
            response.setState(MessageState.DONE);
        } catch (ProductException e) {
            logger.error("ProductRequestProvider : error occurs during the operation write Repeater", e);
            response.setState(MessageState.ERROR);
        }
        return response;
    }

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        List<OptimizationStep> optimizationSteps = new ArrayList<>();
        // Only readProductSerialNumber requests go through a RequestCleaner; the other six types
        // get no optimization step.
        optimizationSteps.add(new RequestCleaner(Arrays.asList(new String[] {"readProductSerialNumber"})));
        return optimizationSteps;
    }

    @Override
    public List<String> getSupportedRequests() {
        // The seven names match the seven switch cases in treatRequest one for one, so adding a
        // type needs an entry in both places.
        return Arrays.asList(new String[] {"readDD2", "readVersion", "readProductSerialNumber","requestProductWriteLabel",
                                           "requestProductReadLabel", "requestProductWriteRepeater", "readProductSerialNumbers"});
    }

}
