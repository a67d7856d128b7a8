package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.txa100.requestresponse.common.entity.Request;

/**
 * Implement the action to be done when we need to optimized a request queue.
 * 
 */
public interface RequestOptimizerAction {

	/**
	 * Deal with the request to remove.
	 * 
	 * @param requestEntity
	 *            the request removed from the queue
	 */
	public void onRemove(Request requestEntity);
}
