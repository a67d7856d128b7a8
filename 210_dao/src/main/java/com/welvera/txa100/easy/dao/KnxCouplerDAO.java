/*
 * Declares the coupler's state and its group address translation table, a map from
 * ExtendedGroupAddress keys to GroupAddress values. The lookup calls, setTranslation,
 * removeTranslation(s) and loadTranslations work on that table. Configuration, serial number,
 * individual address and availability describe the coupler itself. saveConfiguration and
 * loadFromPersistence move this data to and from storage. Calls that change the coupler or its
 * translations can throw KnxCouplerException.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;
import java.util.Map;

public interface KnxCouplerDAO {

	GroupAddress getFirstTranslation(GroupAddress gotaddress);
	
	/**
	 * Overload that takes the translation map to search as an argument, for example the map that
	 * getTranslations returns.
	 */
	GroupAddress getFirstTranslation(Map<ExtendedGroupAddress, GroupAddress> keySet, GroupAddress sourceGroupAddress);
	
	Map<ExtendedGroupAddress, GroupAddress> getTranslations();

	void saveConfiguration() throws KnxCouplerException;

	void updateCouplerConfiguration();

	void loadFromPersistence();

	void deleteCoupler() throws KnxCouplerException;

	void setTranslation(GroupAddress groupAddress, ExtendedGroupAddress ebGroupAddress) throws KnxCouplerException;

	void removeTranslation(ExtendedGroupAddress extebAddress) throws KnxCouplerException;

	Collection<GroupAddress> getAllTranslation(GroupAddress gotaddress);

	byte[] getInstallPinCode();

	byte[] getDomainAddress();

	CouplerConfiguration getConfiguration();

	void setConfiguration(Map<String, Object> keysAndValues);

	void removeTranslations() throws KnxCouplerException;

	void loadTranslations(Map<ExtendedGroupAddress, GroupAddress> addressList);

	void setCoupler(CouplerConfiguration couplerconfig) throws KnxCouplerException;

	SerialNumber getCouplerSn();

	Coupler getCoupler();

	IndividualAddress getCouplerAddress();

	boolean isCouplerAvailable();

	void setCouplerAvailable(boolean available);

	CouplerConfiguration createNewConfiguration(SerialNumber sn);

}
