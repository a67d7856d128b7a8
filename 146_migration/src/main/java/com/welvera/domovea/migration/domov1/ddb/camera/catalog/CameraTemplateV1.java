/*
 * Binds one CameraTemplate element: its id attribute and five URL-parameter child elements. They
 * can only be read, through getters.
 */
package com.welvera.domovea.migration.domov1.ddb.camera.catalog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A camera template of the V1 catalog: its id and the URL parameters a camera's settings are written with.
 */
public class CameraTemplateV1 {

	/**
	 * The field is a primitive int, so a missing id attribute reads as 0.
	 */
	@XmlAttribute(name = "id")
	private int id;

	@XmlElement(name = "ResolutionUrlParam")
	private String resolutionUrlParam;

	/**
	 * Compression and rotation are bound to wrapper objects that hold the element's text, while
	 * resolution, framerate and channel are plain strings. A missing element leaves its field
	 * null.
	 */
	@XmlElement(name = "CompressionUrlParam")
	private CameraCompressionUrlV1 compressionUrlParam;

	@XmlElement(name = "FramerateUrlParam")
	private String framerateUrlParam;

	@XmlElement(name = "RotationUrlParam")
	private CameraRotationUrlV1 rotationUrlParam;

	@XmlElement(name = "ChannelUrlParam")
	private String channelUrlParam;

	public int getId() {
		return id;
	}

	public String getResolutionUrlParam() {
		return resolutionUrlParam;
	}

	public CameraCompressionUrlV1 getCompressionUrlParam() {
		return compressionUrlParam;
	}

	public String getFramerateUrlParam() {
		return framerateUrlParam;
	}

	public CameraRotationUrlV1 getRotationUrlParam() {
		return rotationUrlParam;
	}

	public String getChannelUrlParam() {
		return channelUrlParam;
	}
}
