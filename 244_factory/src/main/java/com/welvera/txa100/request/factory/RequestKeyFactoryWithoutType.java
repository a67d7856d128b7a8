package com.welvera.txa100.request.factory;

import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.txa100.requestresponse.common.entity.Request;

/**
 * Assemble a unique composite key based on specific request parameters but discard the request name.
 *
 */
public interface RequestKeyFactoryWithoutType extends RequestKeyFactory {

	/**
	 * @param request
	 * @return the composite request key without the name of the request
	 */
	RequestId getPrimaryKeyWithoutType(Request request);
}
