package com.welvera.txa100.easy.repository;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;

/**
 * A repository to manage group addresses.
 */
public interface GroupAddressRepository {

	/**
	 * Erase the repository content
	 */
	void clear();

	/**
	 * Generate a new group address based on a product address and a serial number
	 * @param mediaType The media type
	 * @param product The product to generate the group address from
	 * @param position The position of the address in level
	 * @param serialNumber the product serial number
	 * @return A group address
	 * @throws AddressingException Throws an error when a an address couldn't be generated
	 */
	public GroupAddress generateAddress(MediaType mediaType, ProductProfile product, Integer position, SerialNumber serialNumber) throws AddressingException;

	/**
	 * Initialize the repository with some group addresses
	 * @param groupAddresses  the group addresses
	 * @param useExistingAddresses Indicates whether to use existing group addresses or reset the repository before adding new ones
	 */
	void initialize(Collection<GroupAddress> groupAddresses, boolean useExistingAddresses);

	/**
	 * Remove group addresses of a given link
	 * @param link
	 */
	public void remove(Link link);

	/**
	 * Returns true whether the repository is not filled
	 */
	boolean isGroupAddressEmpty();

	/**
	 * @return A supervision group address
	 * @throws AddressingException
	 */
	GroupAddress generateSupervisionGroupAddress() throws AddressingException;

	/**
	 * Returns true if the groupAddress is a supervision group address
	 * @param groupAddress
	 */
	boolean isASupervisionGroupAddress(GroupAddress groupAddress);

	/**
	 * Generate a group supervision group address
	 * @throws AddressingException
	 */
	GroupAddress generateGroupSupervisionGroupAddress() throws AddressingException;

	/**
	 * Checks if the given address is a group supervision group address
	 * @param supervisionAddress the supervision group address
	 */
	boolean isAGroupSupervisionGroupAddress(GroupAddress supervisionAddress);
	
	/**
	 * Release group addresses: replace them as generatable addresses
	 * @param groupAddressRange
	 */
	void releaseGroupAddresses(GroupAddress... groupAddressRange);

	/**
	 * Checks if a group address is inside the "Auto Group Address" range
	 * @param groupAddress
	 * @return true if the address is inside this range
	 */
	boolean isInAutoLinksRange(GroupAddress groupAddress);
	
}
