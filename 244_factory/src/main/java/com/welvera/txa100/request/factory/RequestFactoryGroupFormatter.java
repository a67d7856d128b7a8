package com.welvera.txa100.request.factory;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

/**
 * Group formatter for object that are used only in requests.
 *
 */
public final class RequestFactoryGroupFormatter {

	private RequestFactoryGroupFormatter() {
		super();
	}
	
	
	/**
	 * Get the group name
	 */
	public static String getGroup(Product product){
		
		// A null media throws NullPointerException on toString; a null id becomes "null".
		MediaType mediaType = product.getMedia();
		
		// Group ids run media first, then product id, matching the product groups built in
		// MasterResetRequestFactory.
		String[] groupIds = new String[]{mediaType.toString(), String.valueOf(product.getId())};
		return EasyGroupFormatter.getGroupNameFromIdsString(groupIds);
	}
	

	/**
	 * Get the group name
	 */
	public static String getGroup(MediaType mediaType){
		// A single media id yields the group shared by all requests on that medium, e.g. the RF
		// group.
		String[] groupIds = new String[]{mediaType.toString()};
		return EasyGroupFormatter.getGroupNameFromIdsString(groupIds);
	}
	
	/**
	 * Get the group name of a single channel of a product.
	 */
	public static String getGroup(MappableChannel channel){
		MediaType mediaType = channel.getMediaType();
		
		// Three ids, media, product id and channel id, extend the product group by one level.
		String[] groupIds = new String[]{mediaType.toString(), String.valueOf(channel.getProductId()), String.valueOf(channel.getId())};
		return EasyGroupFormatter.getGroupNameFromIdsString(groupIds);
	}
	
}
