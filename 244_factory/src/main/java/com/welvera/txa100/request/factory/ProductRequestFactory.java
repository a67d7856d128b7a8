/*
 * Builds Request objects for reading and writing product data, such as individual addresses,
 * serial numbers, versions, labels and the repeater flag, and for RF discovery. Each static method
 * fills a new RequestBuilder with a command name, string-keyed properties and usually a group from
 * RequestFactoryGroupFormatter. The group is scoped either to one product (media plus product id)
 * or to a whole medium. Many address and serial-number requests are built unpersisted with RETRY
 * error mode and three retries. The label write and the repeater write set neither persistence nor
 * error mode, so the builder's own settings apply.
 */
package com.welvera.txa100.request.factory;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.constants.IgnoreMode;
import com.welvera.txa100.requestresponse.common.constants.OverrideMode;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;

import java.util.List;

public class ProductRequestFactory {

	private ProductRequestFactory() {
		// This class is not meant to be instantiated.
	}
	
	public static Request createReadDD2Request(Product product){
		
		RequestBuilder requestBuilder = new RequestBuilder("readDD2");
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		requestBuilder.withPersist(false);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		// Skipping configuration mode is also requested by both serial-number reads and by the
		// label read.
		requestBuilder.withSkipConfigurationMode(true);

		return requestBuilder.build();
	}

	
	/**
	 * Synchronized on the class, unlike the other methods here. The product is used only for the
	 * group; the address and the index come from the parameters. Without retry no error mode is
	 * set. The IgnoreMode property is always added, stored by enum name.
	 */
	public synchronized static Request createReadVersionRequest(final Product product, final IndividualAddress individualAddress, final Integer configurationobjectIndex, final boolean retry) {

		RequestBuilder requestBuilder = new RequestBuilder("readVersion");
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		requestBuilder.withPersist(false);
		
		if (retry) {
			requestBuilder.withErrorMode(ErrorMode.RETRY);
		}
		
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		requestBuilder.withProperty("configurationObjectIndex", configurationobjectIndex);

		requestBuilder.withProperty("IgnoreMode", IgnoreMode.ALLOW_REQUEST_FAILURE.name());
		
		return requestBuilder.build();
	}

	public static Request createWriteIndividualAddressRequest(Product product, SerialNumber serialNumber, IndividualAddress individualAddress, boolean persistRequest) {

		RequestBuilder builder = new RequestBuilder("writeIndividualAddress");

		// The address and the serial number are stored as strings through toString(), so both must
		// be non-null. Most other methods here store the IndividualAddress object itself.
		builder.withProperty("IndividualAddress", individualAddress.toString());
		builder.withProperty("SerialNumber", serialNumber.toString());

		builder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		
		// When persistRequest is true, persistence, error mode and retries are left unset. When it
		// is false, the request is unpersisted with RETRY error mode and three retries.
		if(!persistRequest){
			builder.withPersist(false);
			builder.withErrorMode(ErrorMode.RETRY);
			builder.withRetry(3);
		}

		return builder.build();
	}

	/**
	 * Same command and properties as the product overload with persistRequest false, but no group
	 * is set because no product is given.
	 */
	public static Request createWriteIndividualAddressRequest(SerialNumber serialNumber, IndividualAddress individualAddress) {
		
		RequestBuilder builder = new RequestBuilder("writeIndividualAddress");
		
		builder.withProperty("IndividualAddress", individualAddress.toString());
		builder.withProperty("SerialNumber", serialNumber.toString());
		builder.withPersist(false);
		builder.withErrorMode(ErrorMode.RETRY);
		builder.withRetry(3);

		return builder.build();
	}

	/**
	 * Probe an address in a single product
	 */
	public static Request createAddressAvailableRequest(Product product, IndividualAddress individualAddress) {
		
		RequestBuilder builder = new RequestBuilder("availableIndividualAddress");
		
		builder.withProperty("IndividualAddress", individualAddress);
		builder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		builder.withPersist(false);
		builder.withErrorMode(ErrorMode.RETRY);
		builder.withRetry(3);

		return builder.build();
	}
	
	/**
	 * Read addresses from all connected products on a given media, in programming mode 
	 */
	public static Request createReadAddressesProgModeRequest(MediaType media) {
		
		RequestBuilder builder = new RequestBuilder("readAddressesProgMode");

		builder.withPersist(false);
		builder.withErrorMode(ErrorMode.RETRY);
		builder.withRetry(3);
		// Grouped by media alone, so the request is not tied to one product. It uses priority
		// group 1, like the RF requests.
		builder.withGroup(RequestFactoryGroupFormatter.getGroup(media));
		builder.withPriorityGroup(1);

		return builder.build();
	}
	
	/**
	 * Same command as createReadSerialNumberRequest, but grouped by media and retried three times;
	 * that method sets no group and no retry, and uses priority -1.
	 */
	public static Request createRelearningSerialNumberRequest(MediaType media, IndividualAddress individualAddress) {

		RequestBuilder builder = new RequestBuilder("readProductSerialNumber");
		
		builder.withProperty("IndividualAddress", individualAddress);
		builder.withPersist(false);
		builder.withGroup(RequestFactoryGroupFormatter.getGroup(media));
		
		builder.withErrorMode(ErrorMode.RETRY);

		builder.withRetry(3);
		builder.withSkipConfigurationMode(true);
		
		return builder.build();
	}

	/**
	 * Get the serial number of a single product
	 */
	public static Request createReadSerialNumberRequest(IndividualAddress individualAddress) {

		RequestBuilder builder = new RequestBuilder("readProductSerialNumber");
		builder.withPriority(-1);
		builder.withProperty("IndividualAddress", individualAddress);
		builder.withPersist(false);
		builder.withSkipConfigurationMode(true);
				
		return builder.build();
	}
	
	public static Request createReadSerialNumbersTPRequest(IndividualAddress individualAddress) {
		
		RequestBuilder builder = new RequestBuilder("readProductSerialNumbers");
		builder.withPersist(false);
		
		builder.withProperty("IndividualAddress", individualAddress);
		
		builder.withGroup(RequestFactoryGroupFormatter.getGroup(MediaType.TP));
		// OverrideMode.BATCH is set only here and in createReadLabelRequest.
		builder.withOverrideMode(OverrideMode.BATCH);
		
		return builder.build();
		
	}
	
	public static Request createRfDiscoveryRequest(){
		return createRfRequest("discoverRfProducts").build();
	}

	public static Request createReadRfDiscoveryResultRequest(){
		return createRfRequest("readRfResults").build();
	}
	
	public static Request createPutRfProductsInProgModeRequest(){
		return createRfRequest("setRfProductsInProgMode").build();
	}
	
	/**
	 * Shared by the three RF methods above. It returns the builder unbuilt and, unlike the private
	 * helper of the same name in MasterResetRequestFactory, sets no state.
	 */
	private static RequestBuilder createRfRequest(String command){
		RequestBuilder requestBuilder = new RequestBuilder(command);
		
		requestBuilder.withPersist(false);
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(MediaType.RF));
		requestBuilder.withPriorityGroup(1);
		
		return requestBuilder;
	}
	
	public static Request createWriteLabelRequest(final Product product, final String label, final String type, final int objectIndex){
		
		RequestBuilder requestBuilder = new RequestBuilder("requestProductWriteLabel");
		
		// The product id is stored under "cachedid" next to the address. Persistence is not set
		// here, whereas the matching label read is built unpersisted.
		requestBuilder.withProperty("cachedid", product.getId());
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productLabelValue", label);
		requestBuilder.withProperty("productLabelType", type);
		requestBuilder.withProperty("productLabelObjectIndex", objectIndex);
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		requestBuilder.withPriorityGroup(1);
		requestBuilder.withPriority(2);
		
		
		return requestBuilder.build();
	}

	public static Request createReadLabelRequest(final Product product, final String type, final int objectIndex){
		
		RequestBuilder requestBuilder = new RequestBuilder("requestProductReadLabel");
		
		requestBuilder.withPersist(false);
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productLabelType", type);
		requestBuilder.withProperty("productLabelObjectIndex", objectIndex);
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		requestBuilder.withPriorityGroup(1);
		requestBuilder.withPriority(2);
		
		requestBuilder.withSkipConfigurationMode(true);
		
		return requestBuilder.build();
	}

	public static Request createSetRepeaterRequest(Product product, final boolean repeater){

		RequestBuilder requestBuilder = new RequestBuilder("requestProductWriteRepeater");
		
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productRepeater", repeater);
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(product));
		requestBuilder.withPriorityGroup(1);
		
		return requestBuilder.build();
	}
	
	public static Request createWriteAddressProgModeRequestInnerRequest(IndividualAddress individualAddress, MediaType mediaType, List<Request> innerRequests){
		
		RequestBuilder requestBuilder = new RequestBuilder("writeAddressProgMode");
		
		requestBuilder.withPersist(false);
		
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		
		requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(mediaType));
		
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		
		// The given inner requests are attached to this outer request, which is grouped by media
		// and retried three times on error.
		requestBuilder.withInnerRequests(innerRequests);
		
		
		return requestBuilder.build();
		
	}
	
}
