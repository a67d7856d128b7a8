/*
 * Immutable customer record that nests an AddressDescriptor and exposes each field through a
 * described getter.
 */
package com.hg.hagerpilot.system.application.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

public class CustomerDescriptor {
	private final String name;
	private final AddressDescriptor address;
	private final String email;
	private final String phoneNumber;

	/**
	 * The name list must match the parameter order (name, email, phoneNumber, address). That order
	 * is not the field declaration order, so keep the two aligned when editing.
	 */
	@Constructor({ "name", "email", "phoneNumber", "address" })
	public CustomerDescriptor(String name, String email, String phoneNumber, AddressDescriptor address) {
		this.name = name;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.address = address;
	}

	@Description("Customer's name.")
	public String getName() {
		return name;
	}

	@Description("Customer's email.")
	public String getEmail() {
		return email;
	}

	@Description("Customer's phone number.")
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Description("Customer's address.")
	public AddressDescriptor getAddress() {
		return address;
	}
}
