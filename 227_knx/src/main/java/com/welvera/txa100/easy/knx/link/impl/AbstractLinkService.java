package com.welvera.txa100.easy.knx.link.impl;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;

/**
 * This class is the main class of the group linking functionality. It contains all functionality that is common with all
 * other LinkServices. The specific functionality is delegated to the inheriting classes.
 */
public abstract class AbstractLinkService {


	/**
	 * Exception message template
	 */
	protected static final String MESSAGE_ERROR_COULDNT_READ = "Could not read GroupAddress on Channel {0} {1}";
	
	/**
	 * Maximum of attempts of retrieving data from KNX
	 */
	protected static final int MAX_RETRIEVE_ATTEMPT = 5;
	
	/**
	 * The trailing "in Channel " has no placeholder, so callers must append the channel
	 * themselves.
	 */
	protected static final String MESSAGE_ERROR_COULDNT_ACTION = "Could not {0} group address {1} to Datapoint {2} in Channel ";
	
	/**
	 * Entry point to communicate with other KNX devices
	 */
	protected KnxCommunicator communicator;

	/**
	 * The default constructor.
	 * 
	 * @param communicator
	 *           KNX communicator
	 */
	public AbstractLinkService(KnxCommunicator communicator) {
		this.communicator = communicator;
	}


	public void addGroupAddress(LinkServiceContext context, GroupAddress groupAddr) throws GroupLinkException {

		// Add and remove share one subclass path and differ only in the command passed on.
		addOrDeleteGroupAddress(context, groupAddr, LinkCommand.ADD);

	}

	public void removeGroupAddress(LinkServiceContext context, GroupAddress groupAddress) throws GroupLinkException {
		addOrDeleteGroupAddress(context, groupAddress, LinkCommand.DELETE);

	}

	/**
	 * Implementations choose the wire format; the RF SEC version casts the address to
	 * ExtendedGroupAddress, so a plain GroupAddress fails there with ClassCastException.
	 */
	protected abstract void addOrDeleteGroupAddress(LinkServiceContext context, GroupAddress groupAddr,LinkCommand command) throws GroupLinkException;


}
