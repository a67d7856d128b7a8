/*
 * Turns one line of the NTP configuration into an NtpServer. A line counts only if it begins with
 * "server " and has something after it, and the server name is the first word after that keyword,
 * so "server ntp1 iburst" yields "ntp1". The userServer flag is supplied by the caller, which sets
 * it when the preceding line is the user marker comment.
 */
package com.hg.osgi.fwk.services.datetime.impl;

import com.hg.osgi.fwk.services.datetime.NtpServer;

/**
 * Class to share NTP servers creation.
 *
 */
public class NtpServerBuilder {

	private String configurationLine;
	private boolean userServer;

	private static final String USER_NTP_SERVER_KEYWORD = "server ";
	/**
	 * Marker line written directly above a user-added server line; readers treat the line after it
	 * as the user server.
	 */
	public static final String USER_NTP_SERVER_COMMENT = "# NTP server added by WelveraBox V2 user";

	/**
	 * Default constructor.
	 * 
	 * @param configurationLine a line from the configuration file
	 * @param userServer if {@code true}, the server is user.
	 */
	public NtpServerBuilder(String configurationLine, boolean userServer) {
		super();
		this.configurationLine = configurationLine;
		this.userServer = userServer;
	}

	public boolean isNtpServer() {
		return isNtpServerDirective(configurationLine) && configurationLine.length() > USER_NTP_SERVER_KEYWORD.length();
	}

	public NtpServer get() {
		if (!isNtpServer()) {
			throw new IllegalArgumentException("Trying to create a NTP Server with wrong configuration arguments");
		}
		String serverName = null;
		String serverDeclaration = configurationLine.substring(USER_NTP_SERVER_KEYWORD.length());
		if (serverDeclaration != null) {
			String[] split = serverDeclaration.trim().split(" ");
			serverName = split[0];
		}
		return new NtpServer(serverName, userServer);
	}

	private boolean isNtpServerDirective(String line) {
		return line.startsWith(USER_NTP_SERVER_KEYWORD);
	}
	
	public static boolean isUserNtpServerComment(String line) {
		return line.startsWith(USER_NTP_SERVER_COMMENT);
	}
}
