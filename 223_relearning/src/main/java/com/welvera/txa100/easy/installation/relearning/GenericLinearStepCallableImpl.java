/*
 * Adapts a product workflow step to a Callable, so its product lookup can be submitted as a task;
 * each call delegates to the wrapped step.
 */
package com.welvera.txa100.easy.installation.relearning;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.rf.workflow.ProductWorkflowStep;

import java.util.Collection;
import java.util.concurrent.Callable;

public class GenericLinearStepCallableImpl<T extends ProductWorkflowStep> implements Callable<Collection<Product>>{
	
	private T stepService;
	
	public GenericLinearStepCallableImpl(T stepService) {
		this.stepService = stepService;
	}

	@Override
	public Collection<Product> call() throws AddressingException {
		// AddressingException from the step propagates unchanged.
		return stepService.getProducts();
	}

}
