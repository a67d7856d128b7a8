package com.welvera.txa100.easy.knx.link.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;

/**
 * Base class of the TP link services. It contains the functionality that is common with all TP LinkServices.
 */
public abstract class AbstractTpLinkService extends AbstractLinkService {

	/**
	 * The default constructor.
	 * 
	 * @param communicator
	 *           KNX communicator
	 */
	public AbstractTpLinkService(KnxCommunicator communicator) {
		super(communicator);
	}

	/**
	 * The group address is checked first, so when both arguments are null the caller gets
	 * BAD_ARGUMENT rather than the individual-address code.
	 */
	protected void checkArguments(IndividualAddress individualAddress, GroupAddress groupAddress) throws GroupLinkException {
		if (groupAddress == null) {
			throw new GroupLinkException("null Argument", GroupLinkExceptionCode.BAD_ARGUMENT);
		}

		if (individualAddress == null) {
			throw new GroupLinkException("Could not retrieve the product address from context",
					GroupLinkExceptionCode.COULD_NOT_GET_INDIVIDUAL_ADDRESS);
		}
	}

	
	/**
	 * Not annotated as an override here; subclasses return their own media string.
	 */
	public String getMediaProperty() {
		return "TP";
	}

}
