/*
 * Sets and reads a device's repeater flag by individual address, and offers convertToReady for a
 * product at an address. All three fail with ProductException.
 */
package com.welvera.txa100.easy.knx.rf;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.exception.ProductException;

public interface ProductRfService {
	public void writeProductRepeater(IndividualAddress individualAddressDevice, boolean repeaterOn) throws ProductException;

	public boolean readProductRepeater(IndividualAddress individualAddressDevice) throws ProductException;

	public void convertToReady(IndividualAddress individualAddressRootUnknown) throws ProductException;
}
