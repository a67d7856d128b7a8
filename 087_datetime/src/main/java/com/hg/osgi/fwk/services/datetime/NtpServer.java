package com.hg.osgi.fwk.services.datetime;

import java.util.Objects;

/**
 * Description of an ntp server
 * 
 */
public final class NtpServer {

	/**
	 * The url of the server
	 */
	private String userUrl;

	/**
	 * If the ntp is user defined
	 */
	private boolean userNtp = false;

	/**
	 * Public constructor
	 *
	 */
	public NtpServer() {
		// nothing to do
	}

	/**
	 * Public constructor
	 * 
	 * @param url
	 *            the url of the server
	 * @param userNtp
	 *            if the ntp is user defined
	 */
	public NtpServer(final String url, final boolean userNtp) {
		// The url may be null; equals and hashCode both accept a null url.
		this.userUrl = url;
		this.userNtp = userNtp;
	}

	/**
	 * Set the url of the ntp
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrl(final String url) {
		this.userUrl = url;
	}

	/**
	 * Get userNtp flag
	 * 
	 * @return the userNtp
	 */
	public boolean isUserNtp() {
		return userNtp;
	}

	/**
	 * Set userNtp flag
	 * 
	 * @param userNtp
	 *            the userNtp to set
	 */
	public void setUserNtp(final boolean userNtp) {
		this.userNtp = userNtp;
	}

	/**
	 * Get the url of the ntp
	 * 
	 * @return the userUrl
	 */
	public String getUrl() {
		return userUrl;
	}

	@Override
	public int hashCode() {
		// Hashes only the url, matching equals, so the userNtp flag plays no part in identity.
		return Objects.hash(this.userUrl);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof NtpServer)) {
			return false;
		}
		final NtpServer other = (NtpServer) obj;
		// Two servers with the same url are equal even when one is user defined and the other is
		// not.
		return Objects.equals(this.userUrl, other.userUrl);
	}

}
