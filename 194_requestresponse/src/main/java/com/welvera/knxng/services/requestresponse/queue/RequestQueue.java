package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of a {@link PriorityBlockingQueue} of {@link Request}.</br>
 * This is used to decide whether a {@link Request} must be executed in priority
 * or not.</br>
 * <p>
 * In particular {@link RequestQueue} case bellow are taken into account:
 * <ul>
 * <li>"write" requests over KNX bus</li>
 * <li>"master restart" request over KNX bus after "write" <= They are queued
 * with {@link RequestQueueType#PRODUCT_RESTART}.</li>
 * <li>"localization" request over KNX bus in order to start and stop product
 * localization mode while writing parameters on that product. <= They are
 * queued with {@link RequestQueueType#PRODUCT_LOCALIZATION}.</li>
 * <li>"workflow" requests</li>
 * <li>"high priority" requests</li>
 * </ul>
 * </p>
 */
public class RequestQueue extends PriorityBlockingQueue<Request> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = 1L;
	/**
	 * This is only the starting capacity; PriorityBlockingQueue grows past it, so it is no limit.
	 */
	private static final int INITIAL_QUEUE_SIZE = 1000;
	private static final String FLUSH_QUEUE_SUFFIX = "_flush";
	private final String id;
	protected String index;
	private boolean isFlush;

	/**
	 * Sets up a new queue identified by the passed id.
	 */
	public RequestQueue(String id, boolean isFlush) {
		super(INITIAL_QUEUE_SIZE, new QueueRequestComparator());
		this.id = id;
		this.isFlush = isFlush;
		// A flush queue indexes as id plus "_flush", e.g. "42" becomes "42_flush", so it never
		// shares an index with the normal queue of the same id.
		this.index = isFlush ? getFlushIndex(id) : id;
	}

	/**
	 * @return the request queue identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return true if its id is {@link RequestQueueType#WORKFLOW}'s id.
	 */
	public boolean isAWorkflowQueue() {
		return RequestQueueType.WORKFLOW.getId().equals(id);
	}

	/**
	 * @return true if its id is {@link RequestQueueType#HIGH_PRIORITY}'s id.
	 */
	public boolean isHighPriorityQueue() {
		return RequestQueueType.HIGH_PRIORITY.getId().equals(id);
	}

	/**
	 * Inserts the specified request into this queue. A <code>null</code>
	 * request is logged and rejected.
	 * 
	 * @return <tt>true</tt> if the request was added to this queue, else
	 *         <tt>false</tt>
	 */
	public synchronized boolean offer(Request request) {
		if (request == null) {
			logger.error("null request cannot be consumed");
			return false;
		}
		return super.offer(request);
	}

	public String getIndex() {
		return index;
	}

	public boolean isFlush() {
		return isFlush;
	}

	public static String getFlushIndex(String index) {
		return index + FLUSH_QUEUE_SUFFIX;
	}

}
