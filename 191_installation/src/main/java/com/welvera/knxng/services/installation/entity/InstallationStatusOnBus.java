package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

/**
 * This class represents the different status for an installation on the bus.<br>
 *
 */
public enum InstallationStatusOnBus implements EnumWithIntValue {
	/**
	 * Int values are -1, 0 and 1, with UNDEFINED as 0; getEnum matches on these, not on the
	 * ordinal.
	 */
	UNDEFINED(0), ON_BUS(1), NOT_ON_BUS(-1);

	/**
	 * The enum int value.
	 */
	private int intValue;

	/**
	 * Cached values, used to look up a status by its int value.
	 */
	private static final InstallationStatusOnBus[] enumValueArray = values();

	private InstallationStatusOnBus(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	/**
	 * Get the enum by int value.
	 *
	 * @param value
	 *            : int value of the status.
	 * @return the matching status, or null if none matches.
	 */
	public static InstallationStatusOnBus getEnum(int value) {
		for (InstallationStatusOnBus installationStatusOnBus : enumValueArray) {
			if (installationStatusOnBus.intValue == value) {
				return installationStatusOnBus;
			}
		}
		// Values outside -1, 0 and 1 give null rather than UNDEFINED.
		return null;
	}
}
