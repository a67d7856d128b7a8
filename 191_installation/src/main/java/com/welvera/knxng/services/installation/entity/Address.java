/*
 * Postal address value stored as a MappableEntity. toMap writes its five fields under fixed keys
 * and fromMap reads them back under the same keys, so a round trip through both gives an equal
 * Address. equals and hashCode cover the same five fields, which keeps them consistent for
 * hash-based collections. Customer nests this map inside its own, and Installer holds an Address
 * directly.
 */
package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Postal address of a customer or an installer: two lines, postal code, city and country.
 */
public final class Address implements MappableEntity {

	private static final long serialVersionUID = 1L;

	private String first;

	private String second;

	private String postalCode;

	private String city;

	private String country;

	public String getFirst() {
		return first;
	}

	public void setFirst(final String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(final String second) {
		this.second = second;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(final String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	@Override
	public Map<String, Object> toMap() {
		// Null fields are put as null values, so the map always has all five keys. A new HashMap
		// is built on each call, so changing it does not change this address.
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("First", first);
		properties.put("Second", second);
		properties.put("PostalCode", postalCode);
		properties.put("City", city);
		properties.put("Country", country);
		return properties;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) {
		// A null map leaves every field as it was. A map lacking a key sets that field to null,
		// and a value that is not a String makes the cast throw ClassCastException.
		if (properties != null) {
			setFirst((String) properties.get("First"));
			setSecond((String) properties.get("Second"));
			setPostalCode((String) properties.get("PostalCode"));
			setCity((String) properties.get("City"));
			setCountry((String) properties.get("Country"));
		}
	}

	/**
	 * Configurable and node name are the same fixed text for every address.
	 */
	@Override
	public String getConfigurable() {
		return "Address";
	}

	@Override
	public String getNodeName() {
		return "Address";
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, postalCode, city, country);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Address)) {
			return false;
		}
		final Address other = (Address) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(postalCode, other.postalCode) && Objects.equals(city, other.city)
				&& Objects.equals(country, other.country);
	}
}
