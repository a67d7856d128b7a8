package com.hg.osgi.fwk.services.datetime;

import java.util.Objects;

/**
 * A time zone as offered to users: its system id (e.g. "Europe/Paris") and the name shown for it.
 * Two time zones are equal when they have the same system id.
 */
public class CustomerTimeZone {

	private final String systemID;

	/**
	 * Not part of equals or hashCode, so changing the display id leaves set and map membership
	 * unchanged.
	 */
	private String displayID;

	/**
	 * @param systemID the system id of the time zone
	 */
	public CustomerTimeZone(final String systemID) {
		this.systemID = systemID;
	}

	public String getSystemID() {
		return systemID;
	}

	public String getDisplayID() {
		return displayID;
	}

	public void setDisplayID(final String displayID) {
		this.displayID = displayID;
	}

	@Override
	public int hashCode() {
		// Null-safe: a null system id hashes to 0 and equals another null id.
		return Objects.hashCode(systemID);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CustomerTimeZone)) {
			return false;
		}
		return Objects.equals(systemID, ((CustomerTimeZone) obj).systemID);
	}
}
