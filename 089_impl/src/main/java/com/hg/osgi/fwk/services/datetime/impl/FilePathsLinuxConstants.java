package com.hg.osgi.fwk.services.datetime.impl;

/**
 * Hold Paths values of some specific os file.
 */
public class FilePathsLinuxConstants {
	/**
	 * Private class constructor
	 */
	private FilePathsLinuxConstants() {
	}

	/**
	 * Main NTP daemon configuration, read and rewritten by SysNtp.
	 */
	public static final String NTP_CONF_FILEPATH = "/etc/ntp.conf";

	/**
	 * Scratch file written before being moved over ntp.conf.
	 */
	public static final String TMP_FILE = "/etc/WelveraBoxNtp.conf";

	/**
	 * Root of the zone files used for the localtime symlink.
	 */
	public static final String ZONE_INFO_PATH = "/usr/share/zoneinfo";
}
