package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Base for workflow steps that send one request through the consumer manager and block until a
 * matching event arrives. The outcome of each step is carried by its state, which getNextStep
 * reads to pick the branch.
 */
public abstract class AbstractRequestWorkflowStep extends AbstractWorkflowStep {
	/**
	 * The bundle context
	 */
	protected BundleContext bc;

	protected final ConsumerManager consumerManager;

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param bc
	 * @param consumerManager
	 */
	public AbstractRequestWorkflowStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name);
		this.bc = bc;
		this.consumerManager = consumerManager;
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
		AbstractWorkflowStep nextStep = null;

		// Every state other than SUCCESS, including PROCESSING, leads to the ONERROR branch and is
		// forced to ERROR.
		switch (getState()) {
		case SUCCESS:
			nextStep = getStep(RfDiscoveryConditions.ONSUCCESS);
			break;
		default:
			nextStep = getStep(RfDiscoveryConditions.ONERROR);
			setState(WorkflowStepState.ERROR);
			break;
		}
		return nextStep;
	}

	/**
	 * Process a request synchronously; the request is put in queue, then the method waits for the response to come back or for a timeout to occur
	 * 
	 * @throws RfException
	 *             when errors occur during the request treatment
	 */
	protected Map<String, Object> processRequestSynchronously(final Request request) throws RfException {
		// Default wait of 300, in the unit that waitForBarrier and consumeWorkflow use.
		return processRequestSynchronously(request, 300);
	}

	/**
	 * Process a request synchronously; the request is put in queue, then the method waits for the response to come back or for a timeout to occur
	 * 
	 * @throws RfException
	 *             when errors occur during the request treatment
	 */
	protected Map<String, Object> processRequestSynchronously(final Request request, final Integer timeOut) throws RfException {
		Map<String, Object> properties = new HashMap<>();
		properties.put("id", request.getId());
		// The handler is registered before the request is queued, so a response that arrives
		// quickly is not missed. It only receives events whose "id" property matches this request.
		BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties, new String[] {
				"com/welvera/knxng/services/requestEvent/Request/FINISHED", "com/welvera/knxng/services/requestEvent/Request/ERROR",
				"com/welvera/knxng/services/product/ProductEvent/BLACKLISTED" });
		String errorMessage = "Error while treating the request ";
		try {
			// The same timeout is used both for queuing the request and for waiting on the
			// response event.
			boolean offered = consumerManager.consumeWorkflow(request, timeOut);
			if (!offered){
				logger.error("Could not add request {} to queue", request);
				throw new RfException(errorMessage + request, RfExceptionCode.UNKNOWN_ERROR);
			}
			blockingEventHandler.waitForBarrier(timeOut);
		} catch (EventNotReceivedException | RequestResponseException e) {
			logger.error("Could not process the request {}", request, e);
			throw new RfException(errorMessage + request, e, RfExceptionCode.UNKNOWN_ERROR);
		}
		// Only the first event received is used. A FINISHED event returns its response properties;
		// an ERROR or BLACKLISTED event fails the request.
		Event event = blockingEventHandler.getEvents().get(0);
		if ("com/welvera/knxng/services/requestEvent/Request/ERROR".equals(event.getTopic())
				|| "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED".equals(event.getTopic())){
			logger.error("The request {} came back in error", request);
			throw new RfException(errorMessage + request, RfExceptionCode.UNKNOWN_ERROR);
		}
		// This may be null if the event has no "responseProperties"; callers must handle a null
		// map.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) event.getProperty("responseProperties");

		return map;
	}
}
