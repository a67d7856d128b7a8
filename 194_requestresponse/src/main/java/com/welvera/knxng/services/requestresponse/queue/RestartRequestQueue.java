package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

/**
 * Adds one product restart after a run of non-read requests, once the queue has drained.
 */
public class RestartRequestQueue extends ProductRequestQueue {

	private static final long serialVersionUID = 1L;
	private static final String READ_REQUEST_PREFIX = "read";
	private static final String RESTART_REQUEST_TYPE = "productRestart";
	private final Request restartRequest;
	private boolean isRestartNeeded;

	/**
	 * Sets up a new queue to process requests associated to the product request
	 * passed as parameter.</br>
	 */
	public RestartRequestQueue(Product product, boolean isFlush) {
		super(product, isFlush);
		// Built once and reused for every restart this queue emits.
		this.restartRequest = MasterResetRequestFactory.createProductRestartRequest(product, null, true);
	}

	/**
	 * Checks type of {@link Request} in order to check whether it is not a
	 * "read" request. In a sense if its type contains
	 * {@link #READ_REQUEST_PREFIX} it is a "read" request.
	 */
	protected boolean isAWriteRequest(Request request) {
		// Any type without "read" counts as a write, including the restart type itself. A null
		// type is not a write.
		return request != null && request.getType() != null && !request.getType().contains(READ_REQUEST_PREFIX);
	}

	/** {@inheritDoc} */
	@Override
	protected Request prePoll(Request nextPeek) {
		if (!isRestartNeeded && isAWriteRequest(nextPeek)) {
			isRestartNeeded = true;
		} else if (isRestartNeeded && isRestartRequest(nextPeek)) {
			isRestartNeeded = false;
		}
		return null;
	}

	private boolean isRestartRequest(Request request) {
		return request != null && RESTART_REQUEST_TYPE.equals(request.getType());
	}

	/** {@inheritDoc} */
	@Override
	protected Request postPoll() {
		if (isRestartNeeded) {
			isRestartNeeded = false;
			return restartRequest;
		}
		return null;
	}

}
