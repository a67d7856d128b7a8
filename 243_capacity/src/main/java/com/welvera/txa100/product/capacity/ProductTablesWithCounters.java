/*
 * Keeps per-key counters for group addresses, datapoint associations and the serial numbers of
 * extended group addresses. addInfos raises or lowers the counters by one, and getProductSize
 * reports, for each table, how many keys still have a positive counter. A counter can go below
 * zero when a removal comes before any add, and such keys are left out of the size. The getters
 * return the maps held in the fields and the setters replace those maps, so later addInfos calls
 * update whichever map was last set.
 */
package com.welvera.txa100.product.capacity;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.ProductSize;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.link.Association;

import java.util.HashMap;
import java.util.Map;

public class ProductTablesWithCounters {

	private Map<GroupAddress,Integer> groupAddresses;
	private Map<Association,Integer> associations;
	private Map<SerialNumber,Integer> serialNumbers;

	public ProductTablesWithCounters()
	{
		groupAddresses = new HashMap<GroupAddress, Integer>();
		associations = new HashMap<Association, Integer>();
		serialNumbers = new HashMap<SerialNumber, Integer>();
	}

	/**
	 * Add wins when both flags are true, and nothing changes when neither is. The association key
	 * pairs the datapoint id with the address, so adding address A for datapoints 1 and 2 gives
	 * groupAddresses {A=2} but two association entries of 1 each.
	 */
	public void addInfos(Long datapointId,GroupAddress groupAddress,boolean hasToBeAdded,boolean hasToBeRemoved)
	{
		if(hasToBeAdded)
		{
			addGroupAddress(groupAddress);
			addAssociation(new Association(datapointId, groupAddress));
			if(groupAddress instanceof ExtendedGroupAddress)
				addSerialNumber(((ExtendedGroupAddress)groupAddress).getSerialNumber());

		}else if(hasToBeRemoved)
		{
			removeGroupAddress(groupAddress);
			removeAssociation(new Association(datapointId, groupAddress));
			if(groupAddress instanceof ExtendedGroupAddress)
				removeSerialNumber(((ExtendedGroupAddress)groupAddress).getSerialNumber());
		}

	}

	public Map<GroupAddress, Integer> getGroupAddresses() {
		return groupAddresses;
	}

	public void setGroupAddresses(Map<GroupAddress, Integer> groupAddresses) {
		this.groupAddresses = groupAddresses;
	}

	public Map<Association, Integer> getAssociations() {
		return associations;
	}

	public void setAssociations(Map<Association, Integer> associations) {
		this.associations = associations;
	}

	public Map<SerialNumber, Integer> getSerialNumbers() {
		return serialNumbers;
	}

	public void setSerialNumbers(Map<SerialNumber, Integer> serialNumbers) {
		this.serialNumbers = serialNumbers;
	}

	private void addGroupAddress(GroupAddress groupAddress)
	{
		Integer counter = groupAddresses.get(groupAddress);
		if(counter == null)
			counter = 0;
		groupAddresses.put(groupAddress, ++counter);
	}
	/**
	 * A missing key counts as 0, so removing an address never added stores -1; a later add only
	 * brings it back to 0, which getNb still skips.
	 */
	private void removeGroupAddress(GroupAddress groupAddress)
	{
		Integer counter = groupAddresses.get(groupAddress);
		if(counter == null)
			counter = 0;
		groupAddresses.put(groupAddress, --counter);
	}
	private void addAssociation(Association association)
	{
		Integer counter = associations.get(association);
		if(counter == null)
			counter = 0;
		associations.put(association, ++counter);
	}
	private void removeAssociation(Association association)
	{
		Integer counter = associations.get(association);
		if(counter == null)
			counter = 0;
		associations.put(association, --counter);
	}
	private void addSerialNumber(SerialNumber serialNumber)
	{
		Integer counter = serialNumbers.get(serialNumber);
		if(counter == null)
			counter = 0;
		serialNumbers.put(serialNumber, ++counter);
	}
	private void removeSerialNumber(SerialNumber serialNumber)
	{
		Integer counter = serialNumbers.get(serialNumber);
		if(counter == null)
			counter = 0;
		serialNumbers.put(serialNumber, --counter);
	}

	/**
	 * Each count is the number of distinct keys with a positive counter, not the sum of counters:
	 * {A=2, B=0, C=-1} gives 1.
	 */
	public ProductSize getProductSize()
	{
		ProductSize productSize = new ProductSize();
		productSize.setNbGroupAddress(getNb(groupAddresses));
		productSize.setNbAssociation(getNb(associations));
		productSize.setNbSerialNumber(getNb(serialNumbers));
		return productSize;
	}

	// Counts the entries whose counter is still positive
	private <T> Integer getNb(Map<T,Integer> map)
	{
		Integer nb = 0;
		for(Map.Entry<T,Integer> entry : map.entrySet())
			if(entry.getValue() > 0)
				nb++;
		return nb;
	}
}
