package com.zalnoren.mbs.services.rest.link;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A link that lets a client discover another part of a REST API: where it is (href), what it
 * offers, and the HTTP method with which it is read.
 */
@XmlType(name = "discoveryLink")
public class DiscoveryLink extends BasicResource {

	/** The HTTP method of a link. */
	public enum Method {
		/**
		 * JAXB writes these by name, e.g. "GET".
		 */
		GET, POST, PUT, DELETE
	}

	private String description;
	private Method method;

	@XmlElement(name = "description", required = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null until set, and then not written.
	 */
	@XmlElement(name = "method", required = false)
	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
}
