package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.concurrent.TimeUnit;

/**
 * Queue for a single product; its id is the product id. Subclasses can slip extra requests in
 * around a poll.
 */
public class ProductRequestQueue extends RequestQueue {

	private static final long serialVersionUID = 1L;

	public ProductRequestQueue(Product product, boolean isFlush) {
		super(String.valueOf(product.getId()), isFlush);
	}

	@Override
	public Request poll(long timeout, TimeUnit unit) throws InterruptedException {
		// The head is only peeked here, so a request returned by prePoll goes out first and the
		// real head stays queued for the next poll.
		Request next = super.peek();
		Request polled = prePoll(next);
		if (polled == null) {
			polled = super.poll(timeout, unit);
			// A request other than the peeked head, e.g. one offered while the timed poll waited,
			// goes through prePoll too; when prePoll answers in its place, it goes back in the queue.
			Request prePolled = polled != null && polled != next ? prePoll(polled) : null;
			if (prePolled != null) {
				offer(polled);
				polled = prePolled;
			}
		}
		// postPoll runs only after the timed poll came back empty.
		if (polled == null) {
			polled = postPoll();
		}
		return polled;
	}

	/**
	 * Method that should be regarded as a callback whenever
	 * {@link #poll(long, TimeUnit)} has been call and polled request is
	 * <code>null</code>.
	 * 
	 * @return a {@link Request} that should override polled one (read
	 *         {@link #poll(long, TimeUnit)} code for more information) or
	 *         <code>null</code>.
	 */
	protected Request postPoll() {
		return null;
	}

	/**
	 * Method that may be used as a callback whenever {@link #poll(long, TimeUnit) }
	 * is called but prior to poll on head.
	 * 
	 * @return a {@link Request} that should override polled one or
	 *         <code>null</code> (read {@link #poll(long, TimeUnit) }) for more
	 *         information).
	 */
	protected Request prePoll(Request nextPeek) {
		return null;
	}
}
