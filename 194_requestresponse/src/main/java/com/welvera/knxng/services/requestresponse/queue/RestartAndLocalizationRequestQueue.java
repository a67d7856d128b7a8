/*
 * Combines the localization and restart hooks for one product by delegating to an inner queue of
 * each type. The inner queues are used only for their flags, never to hold requests. postPoll
 * hands out the localization stop request before the restart request.
 */
package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.entity.Request;

public class RestartAndLocalizationRequestQueue extends ProductRequestQueue {

	private static final long serialVersionUID = 1L;
	private LocalizationRequestQueue localizationRequestQueue;
	private RestartRequestQueue restartRequestQueue;

	public RestartAndLocalizationRequestQueue(Product product, boolean isFlush) {
		super(product, isFlush);
		this.localizationRequestQueue = new LocalizationRequestQueue(product, isFlush);
		this.restartRequestQueue = new RestartRequestQueue(product, isFlush);
	}

	@Override
	protected Request prePoll(Request nextPeek) {
		// Its result is ignored: RestartRequestQueue.prePoll only updates its restart flag and
		// returns null.
		restartRequestQueue.prePoll(nextPeek);
		return localizationRequestQueue.prePoll(nextPeek);
	}

	@Override
	protected Request postPoll() {
		Request request = localizationRequestQueue.postPoll();
		if (request == null) {
			request = restartRequestQueue.postPoll();
		}
		return request;
	}
}
