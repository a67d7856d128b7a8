package com.welvera.txa100.rf.workflow.impl.step.relearning;

import com.welvera.easy.installation.exception.RfException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.Arrays;

import org.osgi.framework.BundleContext;

/**
 * RfRelearningStartSearchStep manages start relearning. This step starts the relearning if a coupler is available.
 * 
 * 
 */
public class RfRelearningStartSearchStep extends AbstractRequestRelearnRfWorkflowStep {

	/** knxCouplerDAO used to check whether a coupler is available **/
	private KnxCouplerDAO couplerDAO;

	/** byte[] of pincode used to start relearning **/
	private byte[] pincode;

	/**
	 * Constructor for RfRelearningStartSearchStep.
	 * 
	 * @param name
	 *            name of the new Workflow Step
	 * @param bc
	 *            the {@link BundleContext} which will be used to obtain services from the OSGi environment
	 * @param couplerDAO
	 *            interface offered by the knx coupler DAO bundle to interact with the domain model
	 * @param consumerManager
	 *            the {@link ConsumerManager} used to process requests
	 * @param pincode
	 *            the pincode used to start relearning
	 */
	public RfRelearningStartSearchStep(final String name, final BundleContext bc, final KnxCouplerDAO couplerDAO, final ConsumerManager consumerManager, final byte[] pincode) {
		super(name, bc, consumerManager);
		this.couplerDAO = couplerDAO;
		// Keeps a copy so later changes to the caller's array do not change the pincode sent; a
		// null pincode throws here.
		this.pincode = Arrays.copyOf(pincode, pincode.length);
	}

	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);

		// Without a coupler no request is sent and the step ends in ERROR.
		if (couplerDAO.isCouplerAvailable()) {
			final Request request = RfRequestFactory.createStartRelearnRequest(pincode);
			try {
				// Waits up to 15 for the answer before the step is marked SUCCESS.
				processRequestSynchronously(request, Integer.valueOf(15));
				setState(WorkflowStepState.SUCCESS);
			} catch (final RfException e) {
				// A failed request leaves the step in ERROR instead of PROCESSING.
				setState(WorkflowStepState.ERROR);
				logger.error("Could not execute the createRfDiscoveryRequest request", e);
			}
		} else {
			setState(WorkflowStepState.ERROR);
			logger.info("No Coupler for Rf Relearning");
		}

		// The input is passed on unchanged whatever the outcome, so callers must check the step
		// state.
		return param;
	}
}
