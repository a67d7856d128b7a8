/*
 * Holds the single coupler's state: a CouplerConfiguration (TP/RF group address translations,
 * install PIN code, domain address, serial number), a Coupler built from its serial number, and an
 * availability flag. Persistence goes through the coupler configuration store. saveConfiguration
 * uses add and fails with a KnxCouplerException, while updateCouplerConfiguration uses update and
 * only logs errors. Translation lookups need both a configuration and a coupler. Availability
 * changes are sent synchronously on the couplerAvailableChanged topic.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.welvera.txa100.knx.communication.coupler.TranslationUtils;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class KnxCouplerDAOImpl implements KnxCouplerDAO, Restorable {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * The event property key under which sendCouplerAvailableChanged publishes the current
	 * availability.
	 */
	private static String AVAILABLE = "available";

	@Reference
	private EasyConfigurationFactory easyConfigurationFactory;

	@Reference
	private EventAdmin eventAdmin;

	private CouplerConfiguration couplerConfiguration;
	private Coupler coupler;
	private boolean couplerAvailable;
	/**
	 * A SecureRandom, used only by createNewConfiguration to draw the PIN code and the domain
	 * address.
	 */
	private Random random = new SecureRandom();

	@Deactivate
	protected void deactivate() {
		// Resets all three fields to empty without sending an availability event.
		initialize();
	}

	private void initialize() {
		couplerConfiguration = null;
		coupler = null;
		couplerAvailable = false;
	}

	/**
	 * Retrieves the first translation of given groupAddress. In normal usage,
	 * one TP address is translated to only one RF address. However, it can
	 * occur that the TP address is not translated yet. In this case, return
	 * null.
	 *
	 * @param groupAddress
	 *            The address whose translation is wanted
	 * @return The first translation of groupAddress, or null if groupAddress
	 *         is not translated.
	 */
	public GroupAddress getFirstTranslation(GroupAddress groupAddress) {
		if (couplerConfiguration != null) {
			// Returns null until a configuration is loaded or set; otherwise the translations are
			// resolved by the two-argument overload.
			return getFirstTranslation(couplerConfiguration.getTranslations(), groupAddress);
		}
		return null;
	}

	/**
	 * Retrieves the first translation of given address in the given
	 * translations.
	 *
	 * @param translations
	 *            the translations map, RF addresses mapped to TP addresses
	 * @param address
	 *            the address whose translation is wanted
	 * @return The first translation of given address
	 */
	public GroupAddress getFirstTranslation(Map<ExtendedGroupAddress, GroupAddress> translations, GroupAddress address) {
		// The coupler's serial number is needed to choose among several mappings, so with no
		// coupler every lookup yields null, even one with a single mapping.
		if (coupler == null) {
			return null;
		}
		Collection<GroupAddress> mappings = CollectionUtils.getMappings(translations, address);
		if (CollectionUtils.isNullOrEmpty(mappings)) {
			return null;
		} else if (mappings.size() == 1) {
			// A single mapping is returned without checking it against the coupler's serial
			// number.
			return mappings.iterator().next();
		} else {
			for (GroupAddress mapping : mappings) {
				// Each mapping is cast to ExtendedGroupAddress, so every entry returned by
				// getMappings must be of that type. The first one that TranslationUtils accepts
				// for this coupler's serial is returned.
				if (TranslationUtils.isTpRfAddress((ExtendedGroupAddress) mapping, coupler.getSerialNumber())) {
					return mapping;
				}
			}
			logger.debug("more than one translation for TP address {} and no Tp to RF translation available", address);
			return null;
		}

	}

	public Map<ExtendedGroupAddress, GroupAddress> getTranslations() {
		if (couplerConfiguration != null) {
			// A read-only view over the live translations: later changes made through
			// setTranslation and similar methods show through it. With no configuration, an empty
			// mutable map is returned instead.
			return Collections.unmodifiableMap(couplerConfiguration.getTranslations());
		}
		return new HashMap<>();
	}

	public void saveConfiguration() throws KnxCouplerException {
		try {
			// Stores the whole configuration with add rather than update; callers rely on this
			// after each translation change.
			easyConfigurationFactory.getCouplerConfiguration().add(couplerConfiguration);
		} catch (ConfigurationException e) {
			throw new KnxCouplerException("Write to persistent storage in Rf Coupler fails", e,
					KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	public void updateCouplerConfiguration() {
		try {
			easyConfigurationFactory.getCouplerConfiguration().update(couplerConfiguration);
		} catch (ConfigurationException e) {
			// Failures are only logged, so callers of setConfiguration and loadTranslations cannot
			// tell whether the store took the change.
			logger.error("error while trying to update coupler in persistence", e);
		}
	}

	public void loadFromPersistence() {
		CouplerConfiguration persistedConfiguration = easyConfigurationFactory.getCouplerConfiguration()
				.getConfiguration();
		// An empty stored configuration leaves the current fields untouched.
		if (!persistedConfiguration.isEmpty()) {
			couplerConfiguration = persistedConfiguration;
			couplerConfiguration.getSerialNumberFromTranslations();
			coupler = new Coupler(IndividualAddressConstants.COUPL_ADDRESS, couplerConfiguration.getSerialNumber());
			// Availability follows the stored serial number alone, and no availability event is
			// sent here, unlike setCoupler.
			couplerAvailable = couplerConfiguration.getSerialNumber() != null;
		}

	}

	public void deleteCoupler() throws KnxCouplerException {
		try {
			easyConfigurationFactory.getCouplerConfiguration()
					.removeConfigurable("RfCoupler");
		} catch (ConfigurationException e) {
			// On failure, initialize is not reached, so the in-memory coupler stays in place.
			throw new KnxCouplerException("Deleting in persistent storage in Rf Coupler fails", e,
					KnxCommunicationExceptionCode.PERSISTENCE_ERROR);
		}
		initialize();
	}

	/**
	 * Resets the state and reloads the coupler configuration from persistence.
	 */
	public void restore() {
		// If the store is empty, the DAO stays in its reset state with no coupler and availability
		// off.
		initialize();
		loadFromPersistence();
	}

	/**
	 * Set translation for given tpAddress and rfAddress.
	 *
	 * @param tpAddress
	 * @param rfAddress
	 * @throws KnxCouplerException
	 */
	public void setTranslation(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) throws KnxCouplerException {
		// Needs a configuration already set; otherwise existTranslation fails on null. Rewriting
		// an identical pair skips the save. A new pair replaces whatever TP address the RF key
		// held before.
		if (!existTranslation(tpAddress, rfAddress)) {
			couplerConfiguration.getTranslations().put(rfAddress, tpAddress);
			saveConfiguration();
		}
	}

	private boolean existTranslation(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) {
		return couplerConfiguration.getTranslations() != null
				&& couplerConfiguration.getTranslations().get(rfAddress) != null
				&& couplerConfiguration.getTranslations().get(rfAddress).equals(tpAddress);
	}

	public void removeTranslation(ExtendedGroupAddress groupAddress) throws KnxCouplerException {
		if (couplerConfiguration == null) {
			return;
		}
		// Saves even when the key was absent.
		couplerConfiguration.getTranslations().remove(groupAddress);
		saveConfiguration();
	}

	public Collection<GroupAddress> getAllTranslation(GroupAddress groupAddress) {
		if (couplerConfiguration != null) {
			return CollectionUtils.getMappings(couplerConfiguration.getTranslations(), groupAddress);
		} else {
			return new ArrayList<>();
		}
	}

	public byte[] getInstallPinCode() {
		// Needs a configuration set; there is no null check here, unlike getTranslations.
		return couplerConfiguration.getInstallPinCode();
	}

	public byte[] getDomainAddress() {
		return couplerConfiguration.getDomainAddress();
	}

	public CouplerConfiguration getConfiguration() {
		return couplerConfiguration;
	}

	/**
	 * Replaces the coupler configuration with the one built from the given map
	 * and updates it in the persistent store.
	 *
	 * @param configurationCached
	 *            the previous coupler config
	 */
	public void setConfiguration(Map<String, Object> configurationCached) {
		// Built from the given map, with no check of its contents, and installed before the
		// update. The Coupler object and the availability flag are not rebuilt.
		CouplerConfiguration rollbackCouplerConfiguration = new CouplerConfiguration();
		rollbackCouplerConfiguration.fromMap(configurationCached);
		couplerConfiguration = rollbackCouplerConfiguration;
		updateCouplerConfiguration();
	}

	public void removeTranslations() throws KnxCouplerException {
		couplerConfiguration.getTranslations().clear();
		saveConfiguration();
	}

	public void loadTranslations(Map<ExtendedGroupAddress, GroupAddress> loadedTranslations) {
		// Entries with existing RF keys are overwritten. The store write is an update, whose
		// failure is only logged.
		couplerConfiguration.getTranslations().putAll(loadedTranslations);
		updateCouplerConfiguration();
	}

	public void setCoupler(CouplerConfiguration configuration) throws KnxCouplerException {
		// The field is replaced before the save. If saving throws, the new configuration stays in
		// memory, while the Coupler object still carries the old serial number.
		couplerConfiguration = configuration;
		saveConfiguration();

		coupler = new Coupler(IndividualAddressConstants.COUPL_ADDRESS, configuration.getSerialNumber());
		// The event fires only on a change from unavailable to available, so repeated calls do not
		// repeat it.
		if (!couplerAvailable) {
			couplerAvailable = true;
			sendCouplerAvailableChanged();
		}
	}

	public SerialNumber getCouplerSn() {
		return (coupler == null) ? null : coupler.getSerialNumber();
	}

	public Coupler getCoupler() {
		return coupler;
	}

	public IndividualAddress getCouplerAddress() {
		return (coupler == null) ? null : coupler.getAddress();
	}

	public void setCouplerAvailable(boolean isCouplerAvailable) {
		couplerAvailable = isCouplerAvailable;
		// Unlike setCoupler, this sends the event on every call, even when the value is unchanged.
		sendCouplerAvailableChanged();
	}

	private void sendCouplerAvailableChanged() {
		Map<String, Object> properties = new HashMap<>();
		properties.put(AVAILABLE, couplerAvailable);
		Event installationEvent = new Event("couplerAvailableChanged", properties);
		// sendEvent is synchronous: it returns only after the event handlers have run.
		eventAdmin.sendEvent(installationEvent);
	}

	public boolean isCouplerAvailable() {
		return couplerAvailable;
	}

	public CouplerConfiguration createNewConfiguration(SerialNumber serialNumber) {
		CouplerConfiguration lCouplerConfiguration = new CouplerConfiguration();

		byte[] installPinCode = new byte[2];
		// Random bytes are drawn again whenever the array equals either reserved PIN constant, so
		// the stored PIN is never one of them.
		while (Arrays.equals(installPinCode, KnxCommunicationConstants.EMPTY_PIN_CODE)
				|| Arrays.equals(installPinCode, KnxCommunicationConstants.TEMPORARY_PINCODE)) {
			random.nextBytes(installPinCode);
		}
		lCouplerConfiguration.setInstallPinCode(installPinCode);

		byte[] domainAddress = new byte[6];
		// The same retry rule applies to the six-byte domain address against the reserved
		// serial-number constant.
		while (Arrays.equals(domainAddress, KnxCommunicationConstants.EMPTY_SERIAL_NUMBER)) {
			random.nextBytes(domainAddress);
		}
		lCouplerConfiguration.setDomainAddress(domainAddress);

		lCouplerConfiguration.setSerialNumber(serialNumber);

		// The new configuration is returned without being stored or installed in this DAO.
		return lCouplerConfiguration;
	}

	protected void bindEasyConfigurationFactory(EasyConfigurationFactory easyConfigurationFactory) {
		this.easyConfigurationFactory = easyConfigurationFactory;
	}

	protected void unbindEasyConfigurationFactory(EasyConfigurationFactory factory) {
		// Clears the reference only when the service being unbound is the one held.
		if (easyConfigurationFactory == factory) {
			easyConfigurationFactory = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}
}
