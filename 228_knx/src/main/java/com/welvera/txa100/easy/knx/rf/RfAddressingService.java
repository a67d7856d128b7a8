/*
 * Addresses RF products by serial number, writing an individual address and a DoA, each with a
 * check method returning a boolean. It also reads a serial number or sets a config type for a
 * product at an address, failing with RfException.
 */
package com.welvera.txa100.easy.knx.rf;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;

public interface RfAddressingService {

	public void configureCouplerStart(SerialNumber serialNumber) throws RfException;
	
	public void writeIndividualAddress(SerialNumber serialNumberKnxProduct, IndividualAddress individualAddressKnxProduct) throws RfException;

	public boolean checkIndividualAddress(SerialNumber serialNumberKnxProduct, IndividualAddress individualAddressKnxProduct) throws RfException;

	public void writeDoA(SerialNumber serialNumberKnxProduct, IndividualAddress individualAddressDevice) throws RfException;
	
	public boolean checkDoA(SerialNumber serialNumberKnxProduct, IndividualAddress individualAddressDevice) throws RfException;
	
	/**
	 * Takes no arguments, unlike configureCouplerStart, which takes a serial number.
	 */
	public void configureCouplerEnd() throws RfException;
	
	public void setRfProductConfigType(IndividualAddress individualAddressRootUnknown) throws RfException;
	
	public SerialNumber readSerialNumber(IndividualAddress individualAddressRootUnknown) throws RfException;

}
