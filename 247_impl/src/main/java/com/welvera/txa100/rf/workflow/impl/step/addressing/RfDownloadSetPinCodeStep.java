/*
 * Sends the installation pin code from the coupler DAO to one product over RF, addressed by an
 * individual address. The address comes from the constructor or, if that is null, from the product
 * at processing time. The resulting success or error state feeds the inherited routing.
 */
package com.welvera.txa100.rf.workflow.impl.step.addressing;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public final class RfDownloadSetPinCodeStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;
	private KnxCouplerDAO couplerDAO;
	private IndividualAddress individualAddress;

	public RfDownloadSetPinCodeStep(final String name,
									final BundleContext bc,
									final Product product,
									final KnxCouplerDAO couplerDAO,
									final IndividualAddress individualAddress,
									ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
		this.product = product;
		this.couplerDAO = couplerDAO;
		this.individualAddress = individualAddress;
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		try {
			// With no product, no request is sent and the step still ends in SUCCESS.
			if (product != null) {
				if (individualAddress == null) {
					// The looked-up address is kept in the field, so later calls reuse it instead
					// of reading the product again.
					individualAddress = product.getIndividualAddress();
				}
				Request request = RfRequestFactory.createSetPincodeRequest(couplerDAO.getInstallPinCode(), product, individualAddress);
				processRequestSynchronously(request, 30);
				logger.info("setPincodeStep OK");
			}
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			// Besides being marked ERROR, the state carries the exception so that code inspecting
			// it can see the cause.
			getState().setFailureReason(e);
			logger.error("Could not execute the createPutRfProductsInProgModeRequest request", e);
		}
		return null;
	}

}
