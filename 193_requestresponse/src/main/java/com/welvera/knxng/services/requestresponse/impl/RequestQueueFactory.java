package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.queue.LocalizationRequestQueue;
import com.welvera.knxng.services.requestresponse.queue.ProductRequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RequestQueueType;
import com.welvera.knxng.services.requestresponse.queue.RestartAndLocalizationRequestQueue;
import com.welvera.knxng.services.requestresponse.queue.RestartRequestQueue;

/**
 * This factory is responsible for providing the right request queue.
 * 
 */
public class RequestQueueFactory {

	/**
	 * Only static factory methods are used; no instances.
	 */
	private RequestQueueFactory() {
	}

	/**
	 * Factory to get the corresponding {@link RequestQueue} instance based on
	 * the request queue type.
	 * 
	 * @param requestQueueType
	 *            the request queue type concerned
	 * @param isFlush
	 *            the flush flag passed to the created queue
	 * @return the request queue corresponding, or null if no type is given
	 */
	public static RequestQueue createQueue(RequestQueueType requestQueueType,
			boolean isFlush) {
		RequestQueue requestQueue = null;
		// A null type yields a null queue, so callers must check the result.
		if (requestQueueType != null) {
			switch (requestQueueType) {
			// The product-specific types build their queue from the product carried by the type.
			case PRODUCT:
				requestQueue = new ProductRequestQueue(
						requestQueueType.getProduct(), isFlush);
				break;
			case PRODUCT_LOCALIZATION:
				requestQueue = new LocalizationRequestQueue(
						requestQueueType.getProduct(), isFlush);
				break;
			case PRODUCT_RESTART:
				requestQueue = new RestartRequestQueue(
						requestQueueType.getProduct(), isFlush);
				break;
			case PRODUCT_RESTART_AND_LOCALIZATION:
				requestQueue = new RestartAndLocalizationRequestQueue(
						requestQueueType.getProduct(), isFlush);
				break;
			// Every other type gets a plain queue keyed by the type's id.
			default:
				requestQueue = new RequestQueue(requestQueueType.getId(),
						isFlush);
				break;
			}
		}
		return requestQueue;
	}
}
