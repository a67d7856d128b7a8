/*
 * Builds keys for translation requests from two string properties: an RF group address and a TP
 * group address. getPrimaryKey also includes the request type, while getPrimaryKeyWithoutType uses
 * only the two addresses.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.easy.requestresponse.model.TranslationRequestId;
import com.welvera.easy.requestresponse.model.TranslationRequestIdWithoutType;
import com.welvera.txa100.request.factory.RequestKeyFactoryWithoutType;
import com.welvera.txa100.requestresponse.common.entity.Request;

/**
 * The goal of this RequestKeyFactory is to provide Keys for Translation
 * requests, built from their RF and TP group addresses.
 */
public class TranslationRequestKeyFactory implements RequestKeyFactoryWithoutType {
	
	@Override
	public RequestId getPrimaryKey(Request request) {
		// A null request returns a null key. getPrimaryKeyWithoutType has no such check, so it
		// throws when request.getProperty is called.
		if(request == null){
			return null;
		}
		
		RequestId requestId = new TranslationRequestId(getRfAddress(request), getTpAddress(request), request.getType());
		
		return requestId;
	}
	
	@Override
	public RequestId getPrimaryKeyWithoutType(Request request) {
		RequestId requestId = new TranslationRequestIdWithoutType(getRfAddress(request), getTpAddress(request));
		
		return requestId;
	}
	
	/**
	 * Protected, so a subclass can change how each address is read or built.
	 */
	protected GroupAddress getTpAddress(Request request) {
		String address = (String) request.getProperty("tpGroupAddress");
		return new GroupAddress(address);
	}
	
	/**
	 * The RF address is always parsed as an ExtendedGroupAddress, whatever its format.
	 */
	protected ExtendedGroupAddress getRfAddress(Request request) {
		String address = (String) request.getProperty("rfGroupAddress");
		return new ExtendedGroupAddress(address);
	}
}
