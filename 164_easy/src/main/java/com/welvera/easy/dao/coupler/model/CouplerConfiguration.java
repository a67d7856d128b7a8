/*
 * Persisted configuration of an RF coupler: a 2-byte install PIN, a 6-byte domain address, an
 * optional serial number and a map that translates RF extended group addresses to TP group
 * addresses. toMap and fromMap turn it into a nested map of strings, byte arrays and sub-maps
 * under the "RfCoupler" configurable and the "CouplerConfiguration" node. The setters enforce the
 * array lengths, and both the full constructor and fromMap go through them. The serial number can
 * also be taken from the translations and is then kept in the field.
 */
package com.welvera.easy.dao.coupler.model;

import com.welvera.easy.dao.coupler.constants.KnxCouplerConstants;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class CouplerConfiguration implements MappableEntity {

	private byte[] installPinCode = null;
	private byte[] domainAddress = null;
	private SerialNumber serialNumber = null;
	/**
	 * Keys are RF extended group addresses and values are TP group addresses. The map instance is
	 * final and is handed out as is by getTranslations, so callers and fromMap change this same
	 * map.
	 */
	private final Map<ExtendedGroupAddress, GroupAddress> translations = new HashMap<ExtendedGroupAddress, GroupAddress>();

	public CouplerConfiguration(byte[] installPinCode, byte[] domainAddress,
			Map<ExtendedGroupAddress, GroupAddress> translations, SerialNumber serialNumber) {
		super();
		// Goes through the validating setters, so a null or wrong-length PIN or domain address
		// makes construction fail with ValidationException.
		setInstallPinCode(installPinCode);
		setDomainAddress(domainAddress);
		this.translations.putAll(translations);
		this.serialNumber = serialNumber;
	}

	public CouplerConfiguration() {
		super();
	}

	public byte[] getInstallPinCode() {
		return installPinCode;
	}

	public final void setInstallPinCode(byte[] installPinCode) {
		if (installPinCode == null || installPinCode.length != 2) {
			throw new ValidationException("PinCode",
					"The array passed to the PinCode of Coupler is not a 2 byte length array.");

		}
		// Stores a copy, so later changes to the caller's array do not change the stored PIN.
		this.installPinCode = Arrays.copyOf(installPinCode, installPinCode.length);
	}

	public byte[] getDomainAddress() {
		return domainAddress;
	}

	public final void setDomainAddress(byte[] domainAddress) {
		if (domainAddress == null || domainAddress.length != 6) {
			throw new ValidationException("DomainAddress",
					"The array passed to the domainAddress of Coupler is not a 6 byte length array.");
		}
		this.domainAddress = Arrays.copyOf(domainAddress, domainAddress.length);
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> attributesMap = new HashMap<>();
		if (serialNumber != null) {
			attributesMap.put("serialNumber", serialNumber.toString());
		}
		// Both arrays are put even when they are null, as after the no-argument constructor; the
		// HashMap accepts the null values.
		attributesMap.put("InstallPin", installPinCode);
		attributesMap.put("DomainAddress", domainAddress);

		Map<String, Object> mapTranslation;
		Map<String, Object> mapTranslations = new HashMap<>();

		for (Entry<ExtendedGroupAddress, GroupAddress> translation : translations.entrySet()) {
			mapTranslation = new HashMap<>();
			mapTranslation.put("RfAddress", translation.getKey().toString());
			mapTranslation.put("TPAddress", translation.getValue().toString());
			// Each translation is nested under its RF address string and holds both address
			// strings. fromMap reads only the inner map and ignores this outer key.
			mapTranslations.put(translation.getKey().toString(), mapTranslation);
		}

		attributesMap.put("Translations", mapTranslations);
		return attributesMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromMap(Map<String, Object> properties) {
		// Every key is optional, and an absent key leaves the current value in place. A present
		// but null or wrong-length PIN or domain array still throws from the setter.
		if (properties.containsKey("InstallPin")) {
			setInstallPinCode((byte[]) properties.get("InstallPin"));
		}
		if (properties.containsKey("DomainAddress")) {
			setDomainAddress((byte[]) properties.get("DomainAddress"));
		}
		if (properties.containsKey("serialNumber")) {
			setSerialNumber(new SerialNumber((String) properties.get("serialNumber")));
		}
		if (properties.containsKey("Translations")) {
			// Existing translations are dropped, not merged. Inner maps that are empty are
			// skipped, and a duplicate RF address keeps the last entry.
			translations.clear();
			ExtendedGroupAddress rfAddress;
			GroupAddress tpAddress;
			Map<String, Object> mapTranslations = (Map<String, Object>) properties.get("Translations");

			for (Entry<String, Object> translation : mapTranslations.entrySet()) {
				Map<String, Object> mapTranslation = (Map<String, Object>) translation.getValue();
				if (!mapTranslation.isEmpty()) {
					tpAddress = new GroupAddress((String) mapTranslation.get("TPAddress"));
					rfAddress = new ExtendedGroupAddress((String) mapTranslation.get("RfAddress"));
					translations.put(rfAddress, tpAddress);
				}
			}
		}
	}

	@Override
	public String getConfigurable() {
		return "RfCoupler";
	}

	@Override
	public String getNodeName() {
		return "CouplerConfiguration";
	}

	public Map<ExtendedGroupAddress, GroupAddress> getTranslations() {
		return translations;
	}

	/**
	 * True only while neither PIN nor domain address has been set; the serial number and the
	 * translations are not considered.
	 */
	public boolean isEmpty() {
		return installPinCode == null && domainAddress == null;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	/**
	 * returns the serial number if it was already set or from the translation
	 * data if the property serialNumber was never filled
	 *
	 */
	public SerialNumber getSerialNumberFromTranslations() {
		// Fills the field only once: the first translation whose RF and TP addresses are equal
		// supplies the serial number. With no such entry the default constant is used. HashMap
		// order decides which entry wins when several match.
		if (serialNumber == null) {
			for (Entry<ExtendedGroupAddress, GroupAddress> translation : translations.entrySet()) {
				if (translation.getKey().getAddress() == translation.getValue().getAddress()) {
					serialNumber = translation.getKey().getSerialNumber();
					return serialNumber;
				}
			}
			serialNumber = KnxCouplerConstants.DEFAULT_SERIAL_NUMBER;
		}
		return serialNumber;
	}

}
