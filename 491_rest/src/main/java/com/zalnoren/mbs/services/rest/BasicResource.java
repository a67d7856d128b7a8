package com.zalnoren.mbs.services.rest;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;

/**
 * The base of every REST resource representation: the link (href) at which the resource can be
 * read again.
 */
public class BasicResource {

	private URI href;

	/**
	 * Optional; an href left null is not written to the XML.
	 */
	@XmlElement(name = IdentifiableResourceFields.HREF, required = false)
	public URI getHref() {
		return href;
	}

	public void setHref(URI href) {
		this.href = href;
	}
}
