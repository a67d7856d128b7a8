/*
 * Declares a contract for consuming requests: callers pause or resume requesting, read the running
 * state, hand over a RequestQueue or a single workflow Request to consume, check whether the
 * consumer is busy, and set the processing mode and the consumer pool size.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.txa100.requestresponse.common.constants.RunningState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.request.RequestProcessingMode;

public interface ConsumerManager {
	void pauseRequesting();

	void resumeRequesting();

	RunningState getRunningState();

	boolean consume(RequestQueue queue) throws RequestResponseException;

	void setRequestProcessingMode(RequestProcessingMode processingMode) throws RequestResponseException;

	RequestProcessingMode getRequestProcessingMode();

	boolean consumeWorkflow(Request request) throws RequestResponseException;

	boolean consumeWorkflow(Request request, Integer cb) throws RequestResponseException;

	boolean isBusy();

	void setConsumerPoolSize(int size);

	int getConsumerPoolSize();
}
