/*
 * Wraps one asynchronous availability check of an individual address in a Runnable so a thread or
 * pool can run it; run only starts the check and returns nothing about its outcome.
 */
package com.welvera.easy.requestresponse.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;

public class IndividualAddressRunnable implements Runnable {

	private IndividualAddress address;
	private IndividualAddressService individualAddressService;

	public IndividualAddressRunnable(
			IndividualAddressService individualAddressService,
			IndividualAddress address) {
		this.individualAddressService = individualAddressService;
		this.address = address;
	}

	@Override
	public void run() {
		individualAddressService.isAddressAvailableAsync(address);
	}
}
