/*
 * Adapts RfAddressingService to the RfAddressWriter interface for DoA: both methods forward the
 * serial number and address unchanged and let any RfException from the service reach the caller.
 * Choosing this writer rather than RfIAAddressWriter sends the same calls to the DoA methods
 * instead of the individual-address ones.
 */
package com.welvera.easy.requestresponse.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.knx.rf.RfAddressingService;
import com.welvera.txa100.easy.requestresponse.service.RfAddressWriter;

/**
 * Implementation for writing a DoA
 * 
 */
public class RfDoaAddressWriter implements RfAddressWriter {

	private RfAddressingService rfAddressingService;

	public RfDoaAddressWriter(RfAddressingService rfAddressingService) {
		this.rfAddressingService = rfAddressingService;
	}

	@Override
	public void writeAddress(SerialNumber serialNumber,
			IndividualAddress individualAddress) throws RfException {
		rfAddressingService.writeDoA(serialNumber, individualAddress);
	}

	@Override
	public boolean checkAddress(SerialNumber serialNumber,
			IndividualAddress individualAddress) throws RfException {
		return rfAddressingService.checkDoA(serialNumber, individualAddress);
	}

}
