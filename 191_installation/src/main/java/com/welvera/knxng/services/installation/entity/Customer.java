/*
 * Customer record stored as a MappableEntity, with the address kept as a nested map. toMap calls
 * Address.toMap, and fromMap builds a new Address from that nested map. Name, email and phone
 * number are flat String entries. equals and hashCode include the address and rely on the
 * field-by-field equality of Address.
 */
package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The customer of an installation: name, address, email and phone number. Stored inside the
 * installation's map, with the address as a nested map.
 */
public final class Customer implements MappableEntity {

	private static final long serialVersionUID = 1L;

	private String name;

	private Address address;

	private String email;

	private String phoneNumber;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(final Address address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Name", name);
		// Without an address the key is left out rather than mapped to null; fromMap treats an
		// absent key and a null value the same way.
		if (address != null) {
			properties.put("Address", address.toMap());
		}
		properties.put("Email", email);
		properties.put("PhoneNumber", phoneNumber);
		return properties;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromMap(final Map<String, Object> properties) {
		// A null map changes nothing, the address included.
		if (properties == null) {
			return;
		}
		setName((String) properties.get("Name"));
		final Object addressProp = properties.get("Address");
		// When the Address entry is absent the current address is kept, whereas name, email and
		// phone number are set to null when their keys are missing.
		if (addressProp != null) {
			address = new Address();
			// The nested value must be a Map, as toMap writes it; any other type fails the cast
			// with ClassCastException.
			address.fromMap((Map<String, Object>) addressProp);
		}
		setEmail((String) properties.get("Email"));
		setPhoneNumber((String) properties.get("PhoneNumber"));
	}

	@Override
	public String getConfigurable() {
		return "Customer";
	}

	@Override
	public String getNodeName() {
		return "Customer";
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, address, email, phoneNumber);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Customer)) {
			return false;
		}
		final Customer other = (Customer) obj;
		return Objects.equals(name, other.name) && Objects.equals(address, other.address)
				&& Objects.equals(email, other.email) && Objects.equals(phoneNumber, other.phoneNumber);
	}
}
