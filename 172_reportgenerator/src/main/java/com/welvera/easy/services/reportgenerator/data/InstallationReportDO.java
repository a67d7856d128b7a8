/*
 * Wraps an Installation for the report and flattens it into getters. The contract number and
 * modification date are read straight from the installation. Customer and address fields go
 * through the private customer() and address() helpers, which stop at the first missing link, so
 * an installation with no customer, or a customer with no address, gives null fields instead of
 * throwing.
 */
package com.welvera.easy.services.reportgenerator.data;

import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.hg.osgi.fwk.services.reportgenerator.ReportDO;

import org.joda.time.DateTime;

/**
 * The installation a report describes, with its customer's details (each null when the
 * installation has no customer or address).
 */
public class InstallationReportDO implements ReportDO {

	/**
	 * Never reassigned, and the getters read through it on each call, so they reflect the
	 * installation's state at the time of reading.
	 */
	private final Installation installation;

	/**
	 * @param installation the reported installation
	 */
	public InstallationReportDO(Installation installation) {
		this.installation = installation;
	}

	public Installation getInstallation() {
		return installation;
	}

	/** @return the installation's project (contract) number */
	public String getContractNumber() {
		return installation.getProjectNumber();
	}

	public DateTime getModificationDate() {
		return installation.getModificationDate();
	}

	private Customer customer() {
		return installation.getCustomer();
	}

	/**
	 * Returns null both when there is no customer and when the customer's getAddress() is null, so
	 * the four address getters below need only one null check.
	 */
	private Address address() {
		return customer() == null ? null : customer().getAddress();
	}

	public String getCustomerName() {
		return customer() == null ? null : customer().getName();
	}

	public String getPhoneNumber() {
		return customer() == null ? null : customer().getPhoneNumber();
	}

	public String getEmail() {
		return customer() == null ? null : customer().getEmail();
	}

	public String getAddress1() {
		return address() == null ? null : address().getFirst();
	}

	public String getAddress2() {
		return address() == null ? null : address().getSecond();
	}

	public String getZipCode() {
		return address() == null ? null : address().getPostalCode();
	}

	public String getCity() {
		return address() == null ? null : address().getCity();
	}
}
