package com.welvera.txa100.easy.requestresponse.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.product.model.SerialNumber;

/**
 * 
 * Write values for dynamic address assignment through RF.
 *
 */
public interface RfAddressWriter {

	/**
	 * Write individual address in the device having the given SerialNumber
	 * 
	 * @param serialNumber
	 * @param address
	 * @throws RfException
	 */
	void writeAddress(SerialNumber serialNumber, IndividualAddress address) throws RfException;

	/**
	 * Check if the address stored in the device with the given
	 * SerialNumber equals the given address.
	 * 
	 * @param serialNumber
	 * @param address
	 * @return true if the stored address equals the given address
	 * @throws RfException
	 */
	boolean checkAddress(SerialNumber serialNumber, IndividualAddress address) throws RfException;
}
