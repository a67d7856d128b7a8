/*
 * Extends MasterResetService with RF secure reset steps. sendResetToFactoryRequest takes the
 * DoaResponse that getDoARecord returns, so the record is fetched first.
 */
package com.welvera.txa100.easy.knx.product;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;

import java.util.Map;

public interface MasterResetServiceRFSEC extends MasterResetService {

	/**
	 * Unlike the other calls, this one fails with RfException and returns String-keyed values.
	 */
	public Map<String, Object> readProductInformation() throws RfException;
	
	public DoaResponse getDoARecord(byte[] newDoA, IndividualAddress individualAddressDevice, SerialNumber serialNumber) throws MasterResetException;
	
	public void sendResetToFactoryRequest(DoaResponse doaResponse) throws MasterResetException;
	
	/**
	 * Returns an IndividualAddress for the given serial number.
	 */
	public IndividualAddress checkProductReset(SerialNumber serialNumber) throws MasterResetException;
	
	public void wrapUpRfResetUnknownProducts() throws MasterResetException;
}
