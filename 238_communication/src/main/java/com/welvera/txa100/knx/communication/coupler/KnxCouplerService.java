package com.welvera.txa100.knx.communication.coupler;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;

import java.util.List;

/**
 * A service to use RF functionalities of the coupler.
 */
public interface KnxCouplerService {

	/**
	 * Checks if the service is connected to the coupler over the right RF media.
	 *
	 * @return
	 */
	boolean isConnected();

	/**
	 * Removes a translation in the coupler.
	 *
	 * @param rfGroupAddress  The RF group address
	 * @param tpGroupAddress  The TP group address
	 * @throws KnxCouplerException
	 */
	void removeTranslation(ExtendedGroupAddress rfGroupAddress, GroupAddress tpGroupAddress)
			throws KnxCouplerException;

	/**
	 * Removes all the translations in the coupler
	 *
	 * @throws KnxCouplerException
	 */
	void removeAllTranslations() throws KnxCouplerException;

	/**
	 * Writes the filters configuration to the coupler and starts filters.
	 *
	 * @param rfFilter  The filter
	 * @throws KnxCouplerException
	 */
	void configureFilters(RfFilter rfFilter) throws KnxCouplerException;

	/**
	 * Stops filters.
	 *
	 * @throws KnxCouplerException
	 */
	void configureFiltersEnd() throws KnxCouplerException;

	/**
	 * Writes the domain address to the coupler
	 *
	 * @param domainAdress  The domain address
	 * @throws KnxCouplerException
	 */
	void configureCouplerDomainAddress(byte[] domainAdress) throws KnxCouplerException;

	/**
	 * Writes the filter id in the coupler after applying the coupler mask.
	 *
	 * @param filterId  The filter id
	 * @param couplerMask  The coupler mask
	 * @throws KnxCouplerException
	 */
	void configureCouplerFilter(int filterId, byte[] couplerMask) throws KnxCouplerException;


	/**
	 * Send a DoA request command to modify a remote device domain address
	 * 
	 * @param doaCommand
	 * @param destinationSerialNumber
	 * @param destinationAddress
	 * @throws KnxCouplerException
	 */
	void writeDoACommand(byte doaCommand, SerialNumber destinationSerialNumber,
			IndividualAddress destinationAddress)
			throws KnxCouplerException;


	/**
	 * Reads the DoA response from the coupler.
	 *
	 * @return
	 * @throws KnxCouplerException
	 */
	List<DoaResponse> readDoAResponse() throws KnxCouplerException;

	/**
	 * Reads the DoA response from the coupler using the given timings.
	 *
	 * @param timeout
	 * @param period
	 * @return
	 * @throws KnxCouplerException
	 */
	List<DoaResponse> readDoAResponse(long timeout, long period) throws KnxCouplerException;


	/**
	 * Writes the configuration in the coupler
	 *
	 * @throws KnxCouplerException
	 */
	void writeCouplerConfigurationToBus() throws KnxCouplerException;

	/**
	 * Relearns the configuration of the coupler with the given properties
	 * 
	 * @param destAddress
	 * @param destSerialNumber
	 * @throws KnxCouplerException
	 */
	CouplerConfiguration relearnConfiguration(IndividualAddress destAddress, SerialNumber destSerialNumber)
			throws KnxCouplerException;

	/**
	 * Configures the coupler pin code.
	 * 
	 * @param pinCode
	 * @throws KnxCouplerException
	 */
	void configureCouplerPinCode(byte[] pinCode) throws KnxCouplerException;


	/**
	 * Writes a translation in the coupler.
	 *
	 * @param rfGroupAddress  The RF group address
	 * @param tpGroupAddress  The TP group address
	 * @throws KnxCouplerException
	 */
	void writeTranslationInCoupler(ExtendedGroupAddress rfGroupAddress, GroupAddress tpGroupAddress)
			throws KnxCouplerException;


	/**
	 * Waits for DoA filters end.
	 */
	void waitForFilterEnd();


	/**
	 * Removes translations whose sn equals the coupler
	 * sn in coupler only, not in DB.
	 *
	 * @throws KnxCouplerException
	 */
	void removeAllTranslationsKnxOnly() throws KnxCouplerException;

	/**
	 * Starts the discover coupler request if not already started.
	 */
	void startCouplerDiscovery();

	/**
	 * Loads the translations of the coupler at the given address.
	 *
	 * @param couplerAddress  The coupler address
	 * @throws KnxCouplerException
	 */
	void loadTranslations(IndividualAddress couplerAddress) throws KnxCouplerException;
}
