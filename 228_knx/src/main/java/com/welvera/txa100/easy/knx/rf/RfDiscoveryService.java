/*
 * Runs RF discovery from a raw product description byte array, lists products read from the
 * coupler, and sets products in programming mode or configures one with a PIN code.
 */
package com.welvera.txa100.easy.knx.rf;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.Product;

import java.util.List;

public interface RfDiscoveryService {

	public void startRfDiscovery(byte[] productDescriptionStructureActListObjectsElementBytes) throws RfException;	

	/**
	 * The two flags choose the default product description and whether only programmed products
	 * are returned.
	 */
	public List<Product> readProductsFromCoupler(boolean useDefaultProductDescription, boolean discoverOnlyProgrammedProducts) throws RfException;
	
	public void setRfProductsInProgMode()throws RfException; 
	
	public void configureProductWithPinCodeForDiscovery(Product product, IndividualAddress individualAddressRootUnknown) throws RfException;
	
	/**
	 * Differs from the discovery variant by taking a productIndicationGroup byte array.
	 */
	public void configureProductWithPinCode(Product product, byte[] productIndicationGroup, IndividualAddress individualAddressRootUnknown) throws RfException;
}
