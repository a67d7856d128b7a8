package com.welvera.domovea.migration.domov1.ddb.camera.catalog;

import javax.xml.bind.annotation.XmlValue;

/**
 * The CompressionUrlParam of a V1 camera template: the URL parameter text.
 */
public class CameraCompressionUrlV1 {

	/**
	 * XmlValue binds the element's text content.
	 */
	@XmlValue
	private String text;

	public String getText() {
		return text;
	}
}
