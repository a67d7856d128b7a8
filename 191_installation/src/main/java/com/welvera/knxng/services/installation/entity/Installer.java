/*
 * Plain serializable holder for the installer's contact data. Unlike Customer and Address it is
 * not a MappableEntity and has no map conversion. It does not override equals or hashCode, so two
 * installers with the same data are equal only when they are the same object.
 */
package com.welvera.knxng.services.installation.entity;

import java.io.Serializable;

/**
 * The installer (person or company) doing the installations: name, company, email, phone
 * numbers and address.
 */
public final class Installer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String company;

	private String email;

	private String phoneNumber;

	private String mobilePhoneNumber;

	private Address address;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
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

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(final String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * Stores the reference given without copying it, so later changes to that Address show through
	 * this installer.
	 */
	public void setAddress(final Address address) {
		this.address = address;
	}
}
