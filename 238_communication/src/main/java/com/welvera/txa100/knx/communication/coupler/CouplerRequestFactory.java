package com.welvera.txa100.knx.communication.coupler;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

/**
 * Builds the queued Request objects for coupler jobs; only static factory methods.
 */
public class CouplerRequestFactory {

	/**
	 * Group name that puts coupler requests in the TP media group.
	 */
	private static final String MEDIA_TP = "media/TP";


	private CouplerRequestFactory() {
		//utils class
	}


	/**
	 * Creates a discover coupler request
	 *
	 * @return a {@link Request} to discover the coupler
	 */
	public static Request createDiscoverCouplerRequest(){
		// The request type name is the key the request framework uses to pick the handler.
		RequestBuilder requestBuilder = new RequestBuilder("discoverCoupler");
		// Discovery is not persisted, so it is not kept as a stored request.
		requestBuilder.withPersist(false);
		requestBuilder.withGroup(MEDIA_TP);
		// Same priority value as the other coupler requests built here.
		requestBuilder.withPriority(-1);

		// Unmonitored, unlike writeCoupler which leaves the monitored flag at its builder default.
		requestBuilder.withMonitored(false);
		return requestBuilder.build();
	}


	/**
	 * Creates a relearn configuration coupler request
	 *
	 * @return a {@link Request} to relearn the coupler configuration
	 */
	public static Request createRelearnConfigurationCouplerRequest(IndividualAddress couplerAddress, SerialNumber couplerSn){
		RequestBuilder requestBuilder = new RequestBuilder("relearnConfigurationCoupler");
		requestBuilder.withPersist(false);
		// Property keys must match what the relearn handler reads back.
		requestBuilder.withProperty("couplerAddress", couplerAddress);
		requestBuilder.withProperty("couplerSerialNumber", couplerSn);
		requestBuilder.withGroup(MEDIA_TP);
		requestBuilder.withPriority(-1);
		requestBuilder.withMonitored(false);
		return requestBuilder.build();
	}

	public static Request createWriteCouplerRequest(){
		// No properties: the configuration to write is not carried by the request.
		RequestBuilder requestBuilder = new RequestBuilder("writeCoupler");
		requestBuilder.withPersist(false);
		requestBuilder.withGroup(MEDIA_TP);
		requestBuilder.withPriority(-1);
		return requestBuilder.build();
	}


	/**
	 * Creates a {@link Request} to build a translation request
	 *
	 * @param rfGroupAddress The RF group address
	 * @param tpGroupAddress The TP group address
	 * @param requestType The request type
	 * @param productId The product id
	 * @return The {@link Request} to build a translation request
	 */
	public static Request createTranslationRequest(ExtendedGroupAddress rfGroupAddress,
			GroupAddress tpGroupAddress, String requestType, Long productId) {
		// Translation requests are grouped per RF product, not under the TP media group.
		String group = getGroup(productId);

		RequestBuilder builder = new RequestBuilder(requestType);
		builder.withGroup(group);
		// Unlike the coupler requests, translations are persisted.
		builder.withPersist(true);
		// Both addresses are stored in their string form.
		builder.withProperty("rfGroupAddress", rfGroupAddress.toString());
		builder.withProperty("tpGroupAddress", tpGroupAddress.toString());

		return builder.build();
	}


	/**
	 * Group name built from the RF media type and the product id; a null productId becomes the
	 * text "null" through String.valueOf.
	 */
	private static String getGroup(Long productId) {
		String[] ids = new String[] { MediaType.RF.toString(), String.valueOf(productId) };
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}

}
