/*
 * Changes and lists the time-zone setup of the host on disk. changeTimeZoneFile points the
 * /etc/localtime symlink at a zone file, modifyTimeZoneInfo writes the zone ID to /etc/timezone,
 * and getTimeZones walks a directory tree with TimeZoneFileVisitor and returns what that visitor
 * collected. IO errors are wrapped in the package's exception types.
 */
package com.hg.osgi.fwk.services.datetime.impl;

import com.hg.osgi.fwk.services.datetime.exception.SysTimeZoneException;
import com.hg.osgi.fwk.services.datetime.exception.SysUtilException;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Utility class to manage all timezone config and file system.
 * 
 */
public class SysTimeZone {

	private static final String BASE_PATH = "basePath";
	private static final String TIME_ZONE_ID = "Time zone id";
	private static final String TIME_ZONE_FILE = "Time zone file";
	private static final String LOCAL_TIME_FILE = "/etc/localtime";
	private static final String TIME_ZONE_INFO_FILE = "/etc/timezone";

	private final Preconditions preconditions = Preconditions.getInstance();

	/**
	 * Replace the system time zone file :
	 * 
	 * @param tzFile
	 * @throws SysTimeZoneException
	 */
	public void changeTimeZoneFile(String tzFile) throws SysTimeZoneException {

		this.preconditions.checkNotNull(TIME_ZONE_FILE, tzFile).checkMinLength(TIME_ZONE_FILE, tzFile, 1);

		try {
			// Files.delete throws when /etc/localtime is missing, so an existing entry is
			// required; if creating the link then fails, the old entry is already gone. A relative
			// target would resolve against /etc, so callers pass an absolute path.
			Files.delete(Paths.get(LOCAL_TIME_FILE));
			Files.createSymbolicLink(Paths.get(LOCAL_TIME_FILE), Paths.get(tzFile));
		} catch (final IOException e) {
			throw new SysTimeZoneException("Impossible to change time zone file", e);
		}
	}

	/**
	 * Update the /etc/timezone. which consist to write the new timezone
	 * 
	 * @param newId : Time zone ID
	 * @throws SysUtilException : if the file cannot be written
	 * 
	 */
	public void modifyTimeZoneInfo(String newId) throws SysUtilException {

		this.preconditions.checkNotNull(TIME_ZONE_ID, newId).checkMinLength(TIME_ZONE_ID, newId, 1);

		// The ID is written followed by the platform line separator, so "Europe/Paris" on Linux
		// gives one line holding "Europe/Paris".
		String id = newId + System.lineSeparator();

		this.preconditions.checkNotNull("Chemin du fichier", TIME_ZONE_INFO_FILE).checkMinLength(
				"Chemin fichier", TIME_ZONE_INFO_FILE, 1);
		this.preconditions.checkNotNull("Text", id);

		try {
			// Files.write with no options creates or truncates the file, and getBytes uses the
			// platform default charset.
			Files.write(Paths.get(TIME_ZONE_INFO_FILE), id.getBytes());
		} catch (final IOException e) {
			throw new SysUtilException("Error writing file " + TIME_ZONE_INFO_FILE + "because of " + e.getCause()
					+ ", the exception message is: " + e.getMessage(), e);
		}
	}

	public List<String> getTimeZones(final String basePath) throws SysTimeZoneException {
		this.preconditions.checkNotNull(BASE_PATH, basePath).checkMinLength(BASE_PATH, basePath, 1);
		final TimeZoneFileVisitor timeZoneFileVisitor = new TimeZoneFileVisitor(Paths.get(basePath));

		try {
			Files.walkFileTree(Paths.get(basePath), timeZoneFileVisitor);
		} catch (final IOException e) {
			throw new SysTimeZoneException("Impossible to get timezones", e);
		}
		return timeZoneFileVisitor.getAllFiles();
	}
}
