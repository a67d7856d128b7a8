/*
 * Two-flag carrier for whether the HTTPS service is on and whether plain HTTP is redirected,
 * exchanged as the https root element in both reads and writes.
 */
package com.hg.osgi.fwk.rest.secureconnection.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "https")
@XmlType(name = "https")
public class HttpsDTO {
	private boolean enabled;
	private boolean httpRedirected;

	public HttpsDTO() {
		super();
	}

	public HttpsDTO(boolean enabled, boolean httpRedirected) {
		this();
		this.enabled = enabled;
		this.httpRedirected = httpRedirected;
	}

	@XmlElement(name = "enabled", required = true)
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Optional on input: a body without httpredirected leaves the flag at its default of false.
	 */
	@XmlElement(name = "httpredirected", required = false)
	public boolean isHttpRedirected() {
		return httpRedirected;
	}

	public void setHttpRedirected(boolean httpRedirected) {
		this.httpRedirected = httpRedirected;
	}
}
