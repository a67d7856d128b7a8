/*
 * Immutable value object for a postal address, holding two free-form lines plus postal code, city
 * and country. The fim @Constructor list names each parameter in order, and each getter carries a
 * @Description.
 */
package com.hg.hagerpilot.system.application.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

public class AddressDescriptor {
	private final String first;
	private final String second;
	private final String postalCode;
	private final String city;
	private final String country;

	/**
	 * The names in this list follow the parameter order one to one, so reordering either side
	 * alone would pair values with the wrong names.
	 */
	@Constructor({ "first", "second", "postalCode", "city", "country" })
	public AddressDescriptor(String first, String second, String postalCode, String city, String country) {
		this.first = first;
		this.second = second;
		this.postalCode = postalCode;
		this.city = city;
		this.country = country;
	}

	@Description("Address's first part.")
	public String getFirst() {
		return first;
	}

	@Description("Address's second part.")
	public String getSecond() {
		return second;
	}

	@Description("Address's postal code.")
	public String getPostalCode() {
		return postalCode;
	}

	@Description("Address's city.")
	public String getCity() {
		return city;
	}

	@Description("Address's country.")
	public String getCountry() {
		return country;
	}
}
