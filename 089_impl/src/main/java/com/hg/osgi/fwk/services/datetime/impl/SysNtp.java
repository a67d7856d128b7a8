/*
 * Reads and edits the NTP setup of the host and drives its init script. Servers are read from
 * /etc/ntp.conf, where a user-added server is the line following a fixed marker comment. Adding or
 * removing that user server edits a full in-memory copy of the file, writes it to a temporary
 * file, moves it over /etc/ntp.conf, rewrites the NTPSERVERS line of /etc/default/ntpd, then
 * restarts the service, in that order. Service control is a set of calls to /etc/init.d/S49ntp
 * through SysUtil.
 */
package com.hg.osgi.fwk.services.datetime.impl;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.hg.osgi.fwk.services.datetime.NtpServer;
import com.hg.osgi.fwk.services.datetime.exception.SysNtpException;
import com.hg.osgi.fwk.services.datetime.exception.SysUtilException;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to manage the NTP service.
 * 
 */
public class SysNtp {

	private static final String ETC_DEFAULT_NTPD = "/etc/default/ntpd";
	private static final String ETC_DEFAULT_NTPD_SERVER_NODE = "NTPSERVERS=";
	private static final String ETC_INIT_D_S49NTP = "/etc/init.d/S49ntp";
	private static final String USER_NTP_SERVER = "userNtpServer";
	private static final String USER_NTP_SERVER_KEYWORD = "server ";
	/**
	 * Appended after the host on every server line this class writes.
	 */
	public static final String USER_NTP_SERVER_OPTIONS = " iburst";
	private static final String CAUSE = " - Cause : ";
	private static final String EXCEPTION_MSG = " and msg : ";
	private static final String CANT_ADD_USER_SERVER = "Can't add user NTP server ";
	private static final String CANT_REMOVE_USER_SERVER = "Can't remove user NTP server";
	private static final String ERROR_READING_NTP_CONF_FILE = "Server directive not found in NTP configuration file : ";
	/**
	 * Accepted user server text is a letter, digit or colon first, then letters, digits, dots,
	 * underscores, colons, percent signs or hyphens; "ntp1.local" and "a:b%c" match, while a
	 * leading hyphen or any space fails.
	 */
	private static final Pattern NTP_SERVER_ADDRESS = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:%-]*");

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Preconditions preconditions = Preconditions.getInstance();

	/**
	 * Get the server name(s) of the NTP service
	 * 
	 * @return the name
	 * @throws SysNtpException
	 */
	public List<NtpServer> getNtpServers() throws SysNtpException {
		List<NtpServer> ntpServers = new ArrayList<>();
		try (Scanner scanner = openSysConfigFile(FilePathsLinuxConstants.NTP_CONF_FILEPATH)) {
			addNtpServers(ntpServers, scanner);
		}
		return ntpServers;
	}

	private void addNtpServers(List<NtpServer> ntpServers, Scanner scanner) {
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			boolean userNtpServerComment = NtpServerBuilder.isUserNtpServerComment(line);
			if (userNtpServerComment) {
				// The line after the marker is consumed here, so the builder sees the server line
				// with the user flag set and the marker itself never becomes a server.
				line = scanner.nextLine();
			}
			NtpServerBuilder builder = new NtpServerBuilder(line, userNtpServerComment);
			if (builder.isNtpServer()) {
				ntpServers.add(builder.get());
			}
		}
	}

	/**
	 * Remove the server name of the NTP service
	 * 
	 * @throws SysNtpException
	 */
	public void removeUserNtpServer() throws SysNtpException {
		try {
			final List<String> lines = Files.readLines(new File(FilePathsLinuxConstants.NTP_CONF_FILEPATH),
					Charsets.UTF_8);
			for (Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
				String line = iterator.next();
				if (NtpServerBuilder.isUserNtpServerComment(line)) {
					// Drops the marker and the line after it; the outer loop then continues from
					// the line that followed, and a marker at the end of the file is removed
					// alone.
					removerUserNtpServerLines(iterator);
				}
			}
			// Write the lines into a temp file
			writeLines(FilePathsLinuxConstants.TMP_FILE, lines);
		} catch (SysNtpException | IOException e) {
			throw new SysNtpException(CANT_REMOVE_USER_SERVER + CAUSE + e.getCause() + EXCEPTION_MSG + e.getMessage(),
					e);
		}
		// Copy the file and overwrite the base file
		try {
			// The temporary file replaces /etc/ntp.conf only once it is fully written, so a failed
			// write leaves the live file as it was.
			Files.move(new File(FilePathsLinuxConstants.TMP_FILE), new File(FilePathsLinuxConstants.NTP_CONF_FILEPATH));
		} catch (IOException e) {
			throw new SysNtpException(CANT_REMOVE_USER_SERVER, e);
		}
		// An empty argument writes NTPSERVERS="" into /etc/default/ntpd; if that file has no
		// NTPSERVERS line this throws after /etc/ntp.conf was already replaced, and no restart
		// happens.
		replaceNTPIntoDefaultNTPD("");
		// Restart the service
		restartNtpService();
	}

	private void removerUserNtpServerLines(Iterator<String> iterator) {
		iterator.remove();
		if (iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * Overwrites fileName, ending every line, including the last, with the platform line
	 * separator.
	 */
	private void writeLines(String fileName, final List<String> lines) throws SysNtpException {

		try (final BufferedWriter bw = Files.newWriter(new File(fileName), Charsets.UTF_8)) {
			for (final String line : lines) {
				bw.write(line + System.lineSeparator());
			}
		} catch (final IOException e) {
			throw new SysNtpException(CANT_REMOVE_USER_SERVER + CAUSE + e.getCause() + EXCEPTION_MSG + e.getMessage(),
					e);
		}
	}

	/**
	 * Add the user NTP server to the ntp conf file and restart the NTP service.
	 * 
	 * @param userNtpServer
	 * 
	 * @throws SysNtpException
	 */
	public void addUserNtpServer(final String userNtpServer) throws SysNtpException {

		this.preconditions.checkNotNull(USER_NTP_SERVER, userNtpServer).checkMinLength(USER_NTP_SERVER, userNtpServer,
				1);
		if (!NTP_SERVER_ADDRESS.matcher(userNtpServer).matches()) {
			throw new SysNtpException(CANT_ADD_USER_SERVER + "(invalid host name or address)");
		}
		addUserServerInTempFile(userNtpServer);

		// Copy the file and overwrite the base file
		try {
			Files.move(new File(FilePathsLinuxConstants.TMP_FILE), new File(FilePathsLinuxConstants.NTP_CONF_FILEPATH));
		} catch (IOException e) {
			throw new SysNtpException(CANT_ADD_USER_SERVER + userNtpServer, e);
		}
		// Replace the NTP server into the ntpd default conf file
		replaceNTPIntoDefaultNTPD(userNtpServer);
		// Restart the service
		restartNtpService();
	}

	/**
	 * Replaces the first line starting with NTPSERVERS= by that key and the quoted server, so
	 * "ntp1" gives NTPSERVERS="ntp1"; later such lines stay. Without any such line it throws and
	 * the file is not rewritten.
	 */
	private void replaceNTPIntoDefaultNTPD(String userNtpServer) throws SysNtpException {
		logger.debug("SysNtp: Replace ntp server into ntpd conf file: {0}", userNtpServer);
		try {
			// Read the file: /etc/default/ntpd
			List<String> lines = Files.readLines(new File(ETC_DEFAULT_NTPD), Charsets.UTF_8);
			boolean added = false;
			ListIterator<String> iterator = lines.listIterator();
			while (iterator.hasNext() && !added) {
				final String line = iterator.next();
				final String userServerLine = ETC_DEFAULT_NTPD_SERVER_NODE + "\"" + userNtpServer + "\"";
				if (line.startsWith(ETC_DEFAULT_NTPD_SERVER_NODE)) {
					logger.debug("SysNtp: Existing file found: {0}", line);
					iterator.set(userServerLine);
					added = true;
				}
			}
			if (!added) {
				throw new SysNtpException("SysNtp: error no ntp server has been found in ntp default conf file.");
			}
			writeLines(ETC_DEFAULT_NTPD, lines);
		} catch (IOException e) {
			logger.error("SysNtp: error while reading ntp default conf file", e);
			throw new SysNtpException("SysNtp: error while reading ntp default conf file", e);
		}
	}

	/**
	 * Add the server in the temporarily file.
	 * 
	 * @param userServer User NTP server
	 * @throws SysNtpException
	 */
	private void addUserServerInTempFile(final String userServer) throws SysNtpException {
		// Copy file /etc/ntp.conf into /etc/WelveraBoxNtp.conf
		try {
			final List<String> lines = Files.readLines(new File(FilePathsLinuxConstants.NTP_CONF_FILEPATH),
					Charsets.UTF_8);
			boolean added = false;
			ListIterator<String> iterator = lines.listIterator();
			// Stops at the first server directive or marker, whichever comes first. Example:
			// ["driftfile d", "server a iburst"] with "b" becomes ["driftfile d", marker, "server
			// b iburst", "server a iburst"]; on the next add the marker is met before any server,
			// so only the line after it is replaced.
			while (iterator.hasNext() && !added) {
				final String line = iterator.next();
				final String userServerLine = USER_NTP_SERVER_KEYWORD + userServer + USER_NTP_SERVER_OPTIONS;
				if (isNtpServerDirective(line)) {
					// Add user ntp server before first server
					addUserServerBeforeLine(iterator, userServerLine);
					added = true;
				} else if (NtpServerBuilder.isUserNtpServerComment(line)) {
					replaceUserServerLine(iterator, userServerLine);
					added = true;
				}
			}
			// A file with neither a server directive nor a marker is rejected, and no temporary
			// file is written.
			if (!added) {
				throw new SysNtpException(
						ERROR_READING_NTP_CONF_FILE + FilePathsLinuxConstants.NTP_CONF_FILEPATH);
			}

			writeLines(FilePathsLinuxConstants.TMP_FILE, lines);
		} catch (IOException e) {
			logger.error(CANT_ADD_USER_SERVER + CAUSE + e.getCause() + EXCEPTION_MSG + e.getMessage());
			throw new SysNtpException(CANT_ADD_USER_SERVER + userServer, e);
		}
	}

	private boolean isNtpServerDirective(String line) {
		return line.startsWith(USER_NTP_SERVER_KEYWORD);
	}

	/**
	 * Replaces the line after the marker with the new server line, or appends it when the marker
	 * is the last line.
	 */
	private void replaceUserServerLine(ListIterator<String> iterator, final String userServerLine) {
		if (iterator.hasNext()) {
			iterator.next();
			iterator.set(userServerLine);
		} else {
			iterator.add(userServerLine);
		}
	}

	/**
	 * next() has just returned the server line, so previous() moves the cursor back before it and
	 * both adds insert, in order, ahead of that line.
	 */
	private void addUserServerBeforeLine(ListIterator<String> iterator, final String userServerLine) {
		iterator.previous();
		iterator.add(NtpServerBuilder.USER_NTP_SERVER_COMMENT);
		iterator.add(userServerLine);
	}

	public void enableNtpService() throws SysUtilException {
		executeCommandNtpService(new String[] { ETC_INIT_D_S49NTP, "enable" });
	}

	public void disableNtpService() throws SysUtilException {
		executeCommandNtpService(new String[] { ETC_INIT_D_S49NTP, "disable" });
	}

	public void startNtpService() throws SysUtilException {
		executeCommandNtpService(new String[] { ETC_INIT_D_S49NTP, "start" });
	}

	public void stopNtpService() throws SysUtilException {
		executeCommandNtpService(new String[] { ETC_INIT_D_S49NTP, "stop" });
	}

	/**
	 * The success flag from simpleExec is discarded; only a thrown SysUtilException reports
	 * failure.
	 */
	private void executeCommandNtpService(final String[] cmd) throws SysUtilException {
		final SysUtil doCmd = new SysUtil();
		doCmd.simpleExec(cmd, false);
	}

	/**
	 * Rewraps the script failure so add and remove declare only SysNtpException.
	 */
	private void restartNtpService() throws SysNtpException {
		try {
			executeCommandNtpService(new String[] { ETC_INIT_D_S49NTP, "restart" });
		} catch (SysUtilException e) {
			throw new SysNtpException("Can't restart ntp service", e);
		}
	}

	/**
	 * Stops the daemon so ntpd -q can run alone, setting the clock once and exiting, then starts
	 * the service again.
	 */
	public void forceSyncNtpService() throws SysUtilException {
		stopNtpService();
		final String[] cmd = new String[] { "ntpd", "-q" };
		final SysUtil doCmd = new SysUtil();
		doCmd.simpleExec(cmd, false);
		startNtpService();
	}

	/**
	 * Open one config file
	 * 
	 * @param configFile
	 * @throws SysNtpException
	 */
	private Scanner openSysConfigFile(String configFile) throws SysNtpException {
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File(configFile));
		} catch (final FileNotFoundException e) {
			throw new SysNtpException(configFile + " not found !! : " + e.getMessage(), e);
		}
		return scanner;
	}
}
