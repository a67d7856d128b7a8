package com.welvera.txa100.product.capacity;

import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;

/**
 * A result of 0 means every group link fits in its product.
 */
public interface ProductCapacityService {

	/**
	 * Return the nb of request that could not be added.
	 * If 0 then everything could be registered.
	 */
	public Long hasEnoughSpace (Collection<Request> groupLinks);

}
