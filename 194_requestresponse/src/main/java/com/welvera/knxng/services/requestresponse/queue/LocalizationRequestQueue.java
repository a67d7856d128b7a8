package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.request.factory.LocalizationRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps a run of write requests on one product between a start-localization request and a
 * stop-localization request. For example, two writeParameter requests give start, write, write,
 * stop.
 */
public class LocalizationRequestQueue extends ProductRequestQueue {

	private static final long serialVersionUID = 1L;
	/**
	 * Only these exact type names open localization; the match is exact, not by prefix.
	 */
	private static final List<String> WRITE_PRODUCT_REQUEST_TYPES = Arrays.asList("writeParameter", "addGroupAddress",
			"addGroupAddressSupervision", "removeGroupAddress", "removeGroupAddressSupervision");
	private final Request startLocalizationRequest;
	private final Request stopLocalizationRequest;
	private boolean isLocalizationOn;

	/**
	 * Sets up a new queue to process requests associated to the product request
	 * passed as parameter.</br>
	 */
	public LocalizationRequestQueue(Product product, boolean isFlush) {
		super(product, isFlush);
		this.startLocalizationRequest = LocalizationRequestFactory.createStartLocalizationModeOnProductRequest(product);
		this.stopLocalizationRequest = LocalizationRequestFactory.createStopLocalizationModeOnProductRequest(product);
	}

	/**
	 * Checks type of {@link Request} in order to check whether it is a
	 * "write product" request.
	 */
	protected boolean isAWriteRequest(Request request) {
		return request != null && WRITE_PRODUCT_REQUEST_TYPES.contains(request.getType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Request postPoll() {
		// Reached only when the queue had nothing left to poll, so stop is sent once the run of
		// writes has drained.
		if (isLocalizationOn) {
			isLocalizationOn = false;
			return stopLocalizationRequest;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Request prePoll(Request nextPeek) {
		// The flag makes start go out once per run. While the flag is set, later writes are
		// returned as they are.
		if (!isLocalizationOn && isAWriteRequest(nextPeek)) {
			isLocalizationOn = true;
			return startLocalizationRequest;
		}
		return null;
	}

}
