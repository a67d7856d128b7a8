/*
 * Validates a discovered product by checking only that its serial number is not null, delegating
 * that check to the shared Preconditions instance.
 */
package com.welvera.easy.services.productdiscovery.validation.impl;

import com.welvera.easy.product.model.DiscoveredProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

@SuppressWarnings("nls")
public class DiscoveredProductValidator implements Validator<DiscoveredProduct>
{
	@Override
	public void validate(final DiscoveredProduct type)
	{
		this.checkSerialNumber(type.getSerialNumber());
	}
	
	private void checkSerialNumber(final SerialNumber serialNumber)
	{
		// Passed as the parameter name for the not-null check.
		String parameter = "serial number";
		
		Preconditions.getInstance().checkNotNull(parameter, serialNumber);
	}
}
