/*
 * Reads a DoA record: the incoming parameter, a property map, is handed to
 * MasterResetRequestFactory to build the request, and the DoAResponse entry of the response
 * becomes the step output. A null parameter sets ERROR without sending anything.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Read the DoA Record.
 */
public class ReadDoARecordStep extends AbstractRequestWorkflowStep {

	public ReadDoARecordStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public Object process(final Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		if (parameter == null) {
			setState(WorkflowStepState.ERROR);
			return null;
		}
		// The cast is unchecked; a non-null parameter that is not a Map fails with
		// ClassCastException.
		@SuppressWarnings("unchecked")
		Request request = MasterResetRequestFactory.createReadDoaRecordRequest((Map<String, Object>) parameter);

		Map<String, Object> props =  null;
		try {
			props = processRequestSynchronously(request, 20);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Error while trying to reset a Rf product", e);
		}

		// Null is returned both after a failed request and when the response lacks a DoAResponse
		// entry, although the latter leaves the state at SUCCESS.
		return props==null ? null :  props.get("DoAResponse");
	}
}
