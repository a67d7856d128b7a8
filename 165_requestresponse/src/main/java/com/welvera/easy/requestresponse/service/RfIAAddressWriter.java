/*
 * RfAddressWriter that writes and checks a product's individual address by forwarding the serial
 * number and address unchanged to RfAddressingService; any RfException from the service goes
 * straight to the caller.
 */
package com.welvera.easy.requestresponse.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.knx.rf.RfAddressingService;
import com.welvera.txa100.easy.requestresponse.service.RfAddressWriter;

public class RfIAAddressWriter implements RfAddressWriter {

	private RfAddressingService rfAddressingService;

	public RfIAAddressWriter(RfAddressingService rfAddressingService) {
		this.rfAddressingService = rfAddressingService;
	}

	@Override
	public void writeAddress(SerialNumber serialNumber,
			IndividualAddress individualAddress) throws RfException {

		rfAddressingService.writeIndividualAddress(serialNumber,
				individualAddress);
	}

	@Override
	public boolean checkAddress(SerialNumber serialNumber,
			IndividualAddress individualAddress) throws RfException {
		// The boolean from the service is returned as is, with no retry or extra check here.
		return rfAddressingService.checkIndividualAddress(serialNumber,
				individualAddress);
	}

}
