/*
 * Sends the read-pin-code request, waits with a timeout of 10 and returns the raw response
 * properties to the next step. A response is accepted only when it is non-empty, holds a pin code,
 * a product address and a serial number, and does not report several pin codes; otherwise the
 * state becomes ERROR. The properties are still returned in that ERROR case, and null is returned
 * when the request itself failed.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Workflow step reading the pin code of a product
 */
public class ReadCodePinStep extends AbstractRequestWorkflowStep {

	public ReadCodePinStep(final String name, final BundleContext bc, final ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}

	@Override
	public Object process(final Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		Request request = MasterResetRequestFactory.createReadCodePinRequest();
		Map<String, Object> props = null;
		try {
			props = processRequestSynchronously(request, 10);
			// The order matters: props is known non-null and non-empty before the helpers read it.
			// A response with all three values but MoreThanOneCodePinDetected set to TRUE still
			// fails.
			if (props == null || props.isEmpty() || incorrectData(props) || moreThanOneCodePinDetected(props)) {
				setState(WorkflowStepState.ERROR);
				// Only the multiple-pin case gets a specific failure reason; missing data leaves
				// ERROR without one.
				if (props != null && moreThanOneCodePinDetected(props)) {
					getState().setFailureReason(new RfException("More than one code pin was detected", RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR));
				}
			} else {
				setState(WorkflowStepState.SUCCESS);
			}

		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			logger.error("Could not execute the createReadCodePinRequest request", e);
		}
		return props;
	}

	/**
	 * @param props
	 *            Response properties of the request that came back
	 * @return <code>true</code> if more than one pin code was found
	 */
	private boolean moreThanOneCodePinDetected(final Map<String, Object> props) {

		// Boolean.TRUE.equals treats a missing key, null or any non-Boolean value as false.
		return Boolean.TRUE.equals(props.get("MoreThanOneCodePinDetected"));
	}

	private boolean incorrectData(final Map<String, Object> props) {
		byte[] pinCode = (byte[]) props.get("PinCode");
		IndividualAddress addr = (IndividualAddress) props.get("product.address");
		SerialNumber serial = (SerialNumber) props.get("product.serialNumber");

		// Only presence is checked, so for example an empty pin-code array passes; a value of
		// another type under one of these keys fails the casts above.
		return addr == null || serial == null || pinCode == null;
	}
}
