package com.welvera.txa100.request.factory;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

/**
 * Factory Class for creating Request objects with necessary parameters.
 * 
 */
public class RfRequestFactory {
    /**
     * Private Constructor to block instantiation.
     */
    private RfRequestFactory() {
    }

    /**
     * Creates a Request to be executed for writing an Individual Address to an RF
     * device. The serialnumber is used to identify the particular RF device.
     * 
     * @param serialNumber      Serialnumber of the particular Device
     * @param individualAddress IndividualAddress to write
     * @param product           product
     * @return Request Object to be executed to write the Individual Address
     */
    public static Request createWriteIndividualAddressRfRequest(SerialNumber serialNumber,
            IndividualAddress individualAddress, Product product) {
        // Property keys are plain strings that the executing side looks up. "IndividualAddress"
        // and "SerialNumber" must be spelled exactly as in the other requests.
        RequestBuilder requestBuilder = new RequestBuilder("writeRfIndividualAddress");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        return requestBuilder.build();
    }

    /**
     * Creates a Request to be executed for writing a Domain Address to an RF
     * device. The serialnumber is used to identify the particular RF device.
     * 
     * @param serialNumber      Serialnumber of the particular Device
     * @param individualAddress IndividualAddress of the device
     * @param product           product
     * @return Request Object to be executed to write the Domain Address
     */
    public static Request createWriteDomainAddressRfRequest(SerialNumber serialNumber,
            IndividualAddress individualAddress, Product product) {
        RequestBuilder requestBuilder = new RequestBuilder("readRfDomainAddress");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        return requestBuilder.build();
    }

    private static String getGroup(MediaType mediaType) {
        // Builds a group from the media type only, so every request using it shares one group
        // across all products of that media.
        String[] ids = new String[] { mediaType.toString() };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /**
     * Returns a request with sets the CouplerAddressing state active.
     * 
     * @param serialNumber The serial number.
     * @param product      The product.
     * @return The request with sets the CouplerAddressing state active.
     */
    public static Request createSetCouplerInAddressingStateRequest(SerialNumber serialNumber, Product product) {
        // The serial number identifies the coupler, and the product decides the group.
        RequestBuilder requestBuilder = new RequestBuilder("setCouplerAddressingOn");
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        // With ErrorMode.IGNORE, a failure of this request is not treated as an error by the
        // request's error handling.
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * Returns a request which sets the CouplerAddressing state off for each Coupler
     * with the TX100.
     * 
     * @return The request which sets the CouplerAddressing state off for each
     *         Coupler with the TX100.
     */
    public static Request createSetCouplerInAddressingOffRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("setCouplerAddressingOff");
        // This inline group is the same as getGroup(MediaType.RF) produces. Keep the two in step
        // if either changes.
        requestBuilder.withGroup(EasyGroupFormatter.getGroupNameFromIdsString(new String[] { MediaType.RF.toString() }));
        // Ignores errors like the "on" request, so the two coupler addressing requests behave the
        // same on failure.
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * Creates a setProductModeTX100 Request
     * 
     * @param individualAddress IndividualAddress of the product
     * @param product           product
     * @return Request to be executed in the Controller
     */
    public static Request createSetProductInConfigModeTX100Request(IndividualAddress individualAddress,
            Product product) {
        RequestBuilder requestBuilder = new RequestBuilder("setProductModeTX100");
        // Only the address is sent as a property; the product contributes only the group.
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroupFromProduct(product));
        return requestBuilder.build();
    }

    /**
     * Returns a request which checks if a individual address for Rf is available.
     * 
     * @param individualAddress The individual Address.
     * @return Returns a request which checks if a individual address for Rf is
     *         available.
     */
    public static Request createIndividualAddressAvailableRfRequest(IndividualAddress individualAddress) {
        RequestBuilder requestBuilder = new RequestBuilder("individualAddressRfAvailable");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        // The availability check is grouped by media only, since no product is known yet, and its
        // errors are ignored.
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * Returns a request which starts a relearn
     * 
     * @param installPinCode pin code of the installation
     * @return a request which starts a relearn
     */
    public static Request createStartRelearnRequest(byte[] installPinCode) {
        RequestBuilder requestBuilder = new RequestBuilder("relearnRfProducts");
        // Marked non-persistent. Most other requests in this factory leave the builder's persist
        // default unchanged.
        requestBuilder.withPersist(false);
        requestBuilder.withProperty("pincode", installPinCode);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        return requestBuilder.build();
    }

    /**
     * Returns a request which reads the relearn results
     * 
     * @return a request which reads the relearn results
     */
    public static Request createReadRelearnResultsRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("readRfRelearnResults");
        // Non-persistent, like the relearn start request it follows.
        requestBuilder.withPersist(false);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        return requestBuilder.build();
    }

    /**
     * Returns a request which reads the serial number
     * 
     * @param address individualAddress to read serialnumber from
     * @param retry   retry should be executed
     * 
     * @return a request which reads the serial number
     */
    public static Request createReadSerialNumberRequest(IndividualAddress address, boolean retry) {
        RequestBuilder requestBuilder = new RequestBuilder("rfReadSerialNumber");
        // Non-persistent regardless of the retry flag.
        requestBuilder.withPersist(false);
        requestBuilder.withProperty("IndividualAddress", address);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        // When retry is false, the builder's default error mode and retry count stay as they are.
        // When it is true, the request switches to RETRY with a count of 3.
        if (retry) {
            requestBuilder.withErrorMode(ErrorMode.RETRY);
            requestBuilder.withRetry(3);
        }
        return requestBuilder.build();
    }

    /**
     * Set the pincode.
     * 
     * @param pincode           new pin code
     * @param product           product information
     * @param individualAddress individualAddress to use
     * @return request
     */
    public static Request createSetPincodeRequest(byte[] pincode, Product product, IndividualAddress individualAddress) {
        RequestBuilder requestBuilder = new RequestBuilder("setPinCode");
        // The pin code array is stored as the property value together with the product and the
        // address. The group is again derived per product.
        requestBuilder.withProperty("pincode", pincode);
        requestBuilder.withProperty("product", product);
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroupFromProduct(product));

        return requestBuilder.build();
    }

    /**
     * Generate the group name out of the products information.
     * 
     * @param product The product used to create the group name.
     * @return The group name.
     */
    private static String getGroupFromProduct(Product product) {
        // The group is keyed by media type and product id together, so each product gets its own
        // group, while getGroup keys by media alone. A null product, or a product whose getMedia
        // returns null, throws NullPointerException here.
        MediaType mediaType = product.getMedia();
        String[] ids = new String[] { mediaType.toString(), String.valueOf(product.getId()) };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /**
     * Create the request to write the Pincode individual address domain address to
     * a fRpc.
     * 
     * @param individualAddress individual address to write
     * @param product           product
     * @return request
     */
    public static Request createWritePincodeDomainIndividualAddress(IndividualAddress individualAddress, Product product) {
        RequestBuilder builder = new RequestBuilder("rfPincodeDaIa");
        builder.withProperty("IndividualAddress", individualAddress);
        // Only the product id goes into the properties here, whereas setPinCode passes the whole
        // Product object under the key "product".
        builder.withProperty("product.id", product.getId());
        builder.withGroup(getGroupFromProduct(product));
        // Errors are ignored for this request, unlike the plain individual address write, which
        // keeps the builder's default error mode.
        builder.withErrorMode(ErrorMode.IGNORE);
        return builder.build();
    }

    /**
     * Create the request to read the repeater information.
     * 
     * @param product product
     * @return request
     */
    public static Request createReadRepeaterRequest(Product product) {
        RequestBuilder builder = new RequestBuilder("rfRelearnRepeater");
        // The address comes from the product itself rather than from a separate parameter, so it
        // is whatever the product currently holds.
        builder.withProperty("IndividualAddress", product.getIndividualAddress());
        builder.withGroup(getGroupFromProduct(product));
        return builder.build();
    }

    /**
     * Method to create a Request to load the translations for Coupler Translation
     * 
     * @return request to be issued
     */
    public static Request createLoadTranslationsRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("rfLoadCouplerTranslations");
        // This group is a fixed literal rather than one built through EasyGroupFormatter from a
        // MediaType. Changing the formatter's output format will not change this value.
        requestBuilder.withGroup("media/TP");
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * Creates a request to convert the product to the ready state.
     * 
     * @param product product to convert
     * @return request to execute in controller
     */
    public static Request createConvertToReadyRequest(Product product) {
        RequestBuilder builder = new RequestBuilder("rfConvertToReady");
        builder.withGroup(getGroupFromProduct(product));
        // As in the repeater request, the address is read from the product at build time.
        builder.withProperty("IndividualAddress", product.getIndividualAddress());
        return builder.build();
    }

}
