package com.welvera.txa100.request.factory;

import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.txa100.requestresponse.common.entity.Request;

/**
 * Assemble a unique key based on request parameters
 *
 */
public interface RequestKeyFactory {

	/**
	 * @param request
	 * @return - the primary key of the request as a request ID
	 */
	RequestId getPrimaryKey(Request request);
}
