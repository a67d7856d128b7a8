/*
 * Builds the Request objects for factory resets, product restarts and the RF reset workflow. Each
 * static method fills a RequestBuilder with a command name, string-keyed properties, a group name
 * from EasyGroupFormatter and persist, error-mode, retry and priority settings, then calls
 * build(). Shared helpers supply the common parts: createDefaultTpRequest gives a persisted,
 * IGNORE-mode request grouped by media and product id, and createDefaultRfRequest gives an
 * unpersisted request in the single "RF" group with priority group 1. The product, coupler and
 * channel overloads unpack their model objects and delegate to one builder method per kind of
 * request, so property keys and grouping rules are written once.
 */
package com.welvera.txa100.request.factory;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.HashMap;
import java.util.Map;

public class MasterResetRequestFactory {
	
	private MasterResetRequestFactory() {
		// This class is not meant to be instantiated.
	}

	/**
	 * Factory reset the given product.
	 * @return the request
	 */
	public static Request createFactoryResetRequestByProduct(Product product, boolean checkReset){
		ProductProfile profile = product.getProfile();
		IndividualAddress address = product.getIndividualAddress();
		SerialNumber sn = product.getSerialNumber();
		Integer configurationObjectIndex = product.getConfigurationObjectIndex();
		// The two-element group {media, id} scopes the request to this product, and its length of
		// 2 is what makes createFactoryResetRequest persist it.
		String[] groupIds = {product.getMedia().toString(), String.valueOf(product.getId())};
		return createFactoryResetRequest(profile, address, sn, configurationObjectIndex, groupIds, checkReset, false);
	}
	
	/**
	 * Factory reset the coupler (TP).
	 * @return the request
	 */
	public static Request createFactoryResetCouplerRequest(IndividualAddress couplerAddress, SerialNumber couplerSN){
		String[] groupIds = {MediaType.TP.toString()};
		// A coupler has no Product, so the group holds only the TP media id. Profile SEC,
		// configuration object index 3 and both check flags are fixed here.
		return createFactoryResetRequest(ProductProfile.SEC, couplerAddress, couplerSN, 3, groupIds, true, true);
	}
	
	
	/**
	 * Factory reset the given product.
	 * @return the built {@link Request}.
	 */
	public static Request createFactoryResetRequest(ProductProfile profile, IndividualAddress address, SerialNumber sn,
			Integer configurationObjectIndex, String[] groupIds, boolean checkReset, boolean checkCouplerReset) {

		RequestBuilder requestBuilder = new RequestBuilder("factoryReset");

		requestBuilder.withProperty("product.serialNumber", sn);
		requestBuilder.withProperty("IndividualAddress", address);
		// A null profile or null index is passed on as a null property rather than dereferenced,
		// so callers may leave them out on this path.
		requestBuilder.withProperty("product.profile", profile == null ? null : profile.name());
		requestBuilder.withProperty("configurationObjectIndex", 
				configurationObjectIndex != null ? configurationObjectIndex.toString() : null);
		requestBuilder.withProperty("checkReset", checkReset);
		requestBuilder.withProperty("checkResetCoupler", checkCouplerReset);

		requestBuilder.withGroup(EasyGroupFormatter.getGroupNameFromIdsString(groupIds));

		// Persistence depends only on the number of group ids. {media, id} from
		// createFactoryResetRequestByProduct is persisted, while the single-id coupler group is
		// not persisted and is built with RETRY error mode instead.
		if(isResetOnProduct(groupIds)){
			requestBuilder.withPersist(true);
		}
		else{
			requestBuilder.withPersist(false);
			requestBuilder.withErrorMode(ErrorMode.RETRY);
		}
		
		return requestBuilder.build();
	}

	private static boolean isResetOnProduct(String[] groupIds) {
		// Example: {"TP"} has length 1 and gives false, while {media, id} has length 2 and gives
		// true. An empty array also gives false.
		return groupIds.length > 1;
	}
	
	/**
	 * Carries the same properties as the factory reset but without the check flags. It is grouped
	 * per product through createDefaultTpRequest, so it is persisted, uses IGNORE error mode and
	 * starts in state IDLE.
	 */
	public static Request createTpFactoryResetBySnRequest(Product product){
		
		RequestBuilder reqBuilder = new RequestBuilder("tpResetBySn");
		
		createDefaultTpRequest(product, reqBuilder);
		reqBuilder.withState(MessageState.IDLE);
 
		reqBuilder.withProperty("product.serialNumber", product.getSerialNumber());
		reqBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		reqBuilder.withProperty("product.profile", product.getProfile() == null ? null : product.getProfile().name());
		reqBuilder.withProperty("configurationObjectIndex", 
				product.getConfigurationObjectIndex() != null ? product.getConfigurationObjectIndex().toString() : null);

		return reqBuilder.build();
		
	}

	/**
	 * Writes the per-product defaults onto the caller's builder instead of returning a new one, so
	 * callers can change them afterwards, as getRfResetRequestBuilder does with the error mode. It
	 * calls product.getMedia().toString(), so the product must have a media type.
	 */
	private static void createDefaultTpRequest(Product product,
			RequestBuilder requestBuilder) {
		requestBuilder.withPersist(true);
		requestBuilder.withErrorMode(ErrorMode.IGNORE);
		
		String groupName = EasyGroupFormatter.getGroupNameFromIdsString(new String[]{product.getMedia().toString(), String.valueOf(product.getId())});
		requestBuilder.withGroup(groupName);
	}

	/**
	 * Returns the builder unbuilt so that callers such as createWrapUpRfResetRequest can add
	 * settings like priority 40 before build().
	 */
	private static RequestBuilder createRfRequest(String internalCommand) {

		RequestBuilder requestBuilder =  new RequestBuilder(internalCommand);
		
		createDefaultRfRequest(requestBuilder);
		
		requestBuilder.withState(MessageState.IDLE);
		
		return requestBuilder;
	}

	/**
	 * The group is the fixed single id "RF", so every request using these defaults shares one
	 * group whatever the product.
	 */
	private static void createDefaultRfRequest(RequestBuilder requestBuilder) {
		requestBuilder.withPersist(false);
		String groupName = EasyGroupFormatter.getGroupNameFromIdsString(new String[]{"RF"});
		requestBuilder.withGroup(groupName);
		requestBuilder.withPriorityGroup(1);
	}
	
	public static Request createReadCodePinRequest() {

		return createRfRequest("readRfCodePin").build();
	}
	
	public static Request createWrapUpRfResetRequest(){
		
		RequestBuilder wrapUpRequestBuilder = createRfRequest("wrapUpRfReset");
		wrapUpRequestBuilder.withPriority(40);
		return wrapUpRequestBuilder.build();
	}

	public static Request createResetRfProductsRequest(DoaResponse daoResponse){
		
		RequestBuilder requestBuilder = new RequestBuilder("resetUnknownRfProducts");
		
		createDefaultRfRequest(requestBuilder);
		requestBuilder.withState(MessageState.IDLE);
		
		requestBuilder.withProperty("DoAResponse", daoResponse);
		
		return requestBuilder.build();		
	}
	
	public static Request createCheckProductResetRequest(final DoaResponse productResponse){
		RequestBuilder requestBuilder = new RequestBuilder("readIABySN");
		
		createDefaultRfRequest(requestBuilder);
		
		requestBuilder.withState(MessageState.IDLE);
		
		Map<String, Object> props = new HashMap<>();
		props.put("DoAResponse", productResponse);
		requestBuilder.withProperties(props);
		
		return requestBuilder.build();
	}
	
	/**
	 * The caller's map is passed to withProperties as it is, so its keys become the request
	 * properties. No product properties are added here.
	 */
	public static Request createReadDoaRecordRequest(final Map<String, Object> recordProperties){
		RequestBuilder requestBuilder = new RequestBuilder("getProductToReset");
		
		createDefaultRfRequest(requestBuilder);
		requestBuilder.withState(MessageState.IDLE);
		
		requestBuilder.withProperties(recordProperties);
		
		return requestBuilder.build();
	}

	

	/**
	 * Restart a product
	 * @param override - if set, the request is not persisted
	 */
	public static Request createProductRestartRequest(Product product, RestartType restartType, boolean override) {
		// A null restart type becomes NONE. The switch in the private overload treats NONE like
		// LOW_PRIORITY, giving priority 25.
		if(restartType == null){
			restartType = RestartType.NONE;
		}
		return createProductRestartRequest(product.getMedia(), product.getId(), product.getProfile(), product.getIndividualAddress(), 
				restartType, product.getSerialNumber(), product.getConfigurationObjectIndex(), override);
		
	}
	
	/**
	 * Unlike createFactoryResetRequest, this calls toString() on profile, individualAddress and
	 * media, so all three must be non-null; only configurationObjectIndex may be null. With
	 * override true the request is not persisted, and with override false it is.
	 */
	static private Request createProductRestartRequest(MediaType media, Long productId, ProductProfile profile, IndividualAddress individualAddress, RestartType restartType, 
			SerialNumber serialNumber, Integer configurationObjectIndex, boolean override){
		
		RequestBuilder builder = new RequestBuilder("productRestart");
		
		if(override){
			builder.withPersist(false);
		}
		else{
			builder.withPersist(true);
		}
		
		builder.withProperty("product.profile", profile.toString());
		builder.withProperty("IndividualAddress", individualAddress.toString());
		builder.withProperty("product.id", productId);
		builder.withProperty("product.serialNumber", serialNumber);
		builder.withProperty("product.media", media.toString());
		builder.withProperty("configurationObjectIndex",
				configurationObjectIndex != null ? configurationObjectIndex.toString() : null);
		String groupName = EasyGroupFormatter.getGroupNameFromIdsString(new String[]{String.valueOf(media), String.valueOf(productId)});
		builder.withGroup(groupName);
		
		// Only HIGH_PRIORITY gets priority 1. LOW_PRIORITY, NONE and any other value get 25.
		switch (restartType) {
		case LOW_PRIORITY:
			builder.withPriority(25);
			break;
			
		case HIGH_PRIORITY:
			builder.withPriority(1);
			break;
			
		default:
			builder.withPriority(25);
			break;
		}
		
		return builder.build();
	}
	
	/**
	 * Request product restart with channel
	 */
	public static Request createProductRestartRequest(Channel channel, RestartType restartType, boolean override) {
		
		// Handles null the same way as the product overload. The channel supplies the media, id,
		// profile, address, serial number and configuration object index of the product it belongs
		// to.
		if(restartType == null){
			restartType = RestartType.NONE;
		}
		
		return createProductRestartRequest(channel.getMediaType(), channel.getProductId(), channel.getProductProfile(), channel.getProductIndividualAddress(), 
				restartType, channel.getProductSerialNumber(), channel.getConfigurationObjectIndex(), override);
		
	}
	
	/**
	 * Carries only the serial number, plus the per-product group, persistence and IGNORE error
	 * mode from createDefaultTpRequest.
	 */
	public static Request createCheckRfFactoryResetRequest(Product product){
		RequestBuilder requestBuilder = new RequestBuilder("rfCheckReset");
		
		createDefaultTpRequest(product, requestBuilder);
		requestBuilder.withState(MessageState.IDLE);
 
		requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());
		
		return requestBuilder.build();
	}

	public static Request createRfResetWorkflowRequest(Product product, boolean checkReset){
		RequestBuilder rfResetRequestBuilder = getRfResetRequestBuilder("rfResetWorkflow", product, checkReset);
		return rfResetRequestBuilder.build();
	}

	/**
	 * Builds an RF reset request of the given name, retried once on error.
	 */
	private static RequestBuilder getRfResetRequestBuilder(String requestName, Product product, boolean checkReset) {
		RequestBuilder requestBuilder = new RequestBuilder(requestName);
		
		createDefaultTpRequest(product, requestBuilder);
		requestBuilder.withState(MessageState.IDLE);
 
		requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("checkReset", checkReset);
		
		// This is set after createDefaultTpRequest, so RETRY is the last error mode applied and
		// replaces that helper's IGNORE.
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(1);
		return requestBuilder;
	}

	/**
	 * Sets its fields directly instead of calling createDefaultTpRequest. The product group and
	 * persistence match that helper, but no error mode or state is set here, and it allows 5
	 * retries.
	 */
	public static Request createCheckFactoryResetTPRequest(Product product){
		RequestBuilder requestBuilder = new RequestBuilder("checkfactoryResetTP");
		
		requestBuilder.withProperty("product.serialNumber", product.getSerialNumber());
		String[] groupIds = {product.getMedia().toString(), String.valueOf(product.getId())};
		requestBuilder.withGroup(EasyGroupFormatter.getGroupNameFromIdsString(groupIds));
		
		requestBuilder.withRetry(5);
		requestBuilder.withPersist(true);
		
		return requestBuilder.build();
	}

	public static Request createRfResetRequestForProductDownload(Product product) {
		// Differs from createRfResetWorkflowRequest only in the command name and in checkReset
		// being fixed to true.
		RequestBuilder requestBuilder = getRfResetRequestBuilder("rfResetForProductDownload", product, true);
		return requestBuilder.build();
	}
	
}
