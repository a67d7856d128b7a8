/*
 * Maps a camera record whose settings arrive as lowercase child elements, with getters exposing
 * them in camel case. Local and remote access are kept apart. Local access uses addressip and
 * port. Remote access uses distantaddressip and distantport, together with the
 * distantaccessactivated flag. Several settings come as a text value paired with an integer level
 * element, such as resolution and resolutionlevel.
 */
package com.welvera.domovea.migration.domov1.ddb.camera;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "camera")
public class CameraV1 {

	@XmlElement(name = "id")
	private int id;
	
	@XmlElement(name = "name")
	private String name;
	
	@XmlElement(name = "urn")
	private String urn;
	
	@XmlElement(name = "cameramodelid")
	private String cameramodelid;
	
	@XmlElement(name = "addressip")
	private String addressip;
	
	/**
	 * Primitive int, so an absent port element reads as 0.
	 */
	@XmlElement(name = "port")
	private int port;
	
	@XmlElement(name = "login")
	private String login;
	
	/**
	 * Held and returned exactly as the text read from the element; this class does not transform
	 * it.
	 */
	@XmlElement(name = "password")
	private String password;
	
	/**
	 * A Boolean wrapper rather than boolean, so an absent element gives null, which callers can
	 * tell apart from an explicit false.
	 */
	@XmlElement(name = "authenticate")
	private Boolean authenticate;
	
	@XmlElement(name = "basetype")
	private String basetype;

	/**
	 * Each text setting from here to camerachannel has a sibling int level element. The two are
	 * read independently of each other.
	 */
	@XmlElement(name = "resolution")
	private String resolution;
	
	/**
	 * Primitive int, so an absent level element reads as 0, the same as an explicit 0; the other
	 * level fields behave alike.
	 */
	@XmlElement(name = "resolutionlevel")
	private int resolutionlevel;
	
	@XmlElement(name = "framerate")
	private String framerate;
	
	@XmlElement(name = "frameratelevel")
	private int frameratelevel;
	
	@XmlElement(name = "compression")
	private String compression;
	
	@XmlElement(name = "compressionlevel")
	private int compressionlevel;
	
	@XmlElement(name = "rotation")
	private String rotation;
	
	@XmlElement(name = "rotationlevel")
	private int rotationlevel;
	
	@XmlElement(name = "stream")
	private String stream;
	
	@XmlElement(name = "streamlevel")
	private int streamlevel;
	
	@XmlElement(name = "camerachannel")
	private String camerachannel;
	
	@XmlElement(name = "camerachannellevel")
	private int camerachannellevel;
	
	@XmlElement(name = "stillimageurl")
	private String stillimageurl;
	
	@XmlElement(name = "videourl")
	private String videourl;
	
	@XmlElement(name = "description")
	private String description;
	
	/**
	 * Like authenticate, this is null when the element is absent rather than false.
	 */
	@XmlElement(name = "distantaccessactivated")
	private Boolean distantaccessactivated;
	
	@XmlElement(name = "distantaddressip")
	private String distantaddressip;
	
	/**
	 * Reads as 0 when absent, as the local port does.
	 */
	@XmlElement(name = "distantport")
	private int distantport;
	

	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUrn() {
		return this.urn;
	}
	
	public String getCameraModelId() {
		return this.cameramodelid;
	}
	
	public String getAddressIp() {
		return this.addressip;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public String getLogin() {
		return this.login;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public Boolean getAuthenticate() {
		return this.authenticate;
	}
	
	public String getBaseType() {
		return this.basetype;
	}
	
	public String getResolution() {
		return this.resolution;
	}
	
	public int getResolutionLevel() {
		return this.resolutionlevel;
	}
	
	public String getFramerate() {
		return this.framerate;
	} 
	
	public int getFramerateLevel() {
		return this.frameratelevel;
	}
	
	public String getCompression() {
		return this.compression;
	}
	
	public int getCompressionLevel() {
		return this.compressionlevel;
	}
	
	public String getRotation() {
		return this.rotation;
	}
	
	public int getRotationLevel() {
		return this.rotationlevel;
	}
	
	public String getStream() {
		return this.stream;
	}
	
	public int getStreamLevel() {
		return this.streamlevel;
	}
	
	public String getCameraChannel() {
		return this.camerachannel;
	}
	
	public int getCameraChannelLevel() {
		return this.camerachannellevel;
	}
	
	public String getStillImageUrl() {
		return this.stillimageurl;
	}
	
	public String getVideoUrl() {
		return this.videourl;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public Boolean getDistantAccessActivated() {
		return this.distantaccessactivated;
	}
	
	public String getDistantAddressIp() {
		return this.distantaddressip;
	}
	
	public int getDistantPort() {
		return this.distantport;
	}
}
