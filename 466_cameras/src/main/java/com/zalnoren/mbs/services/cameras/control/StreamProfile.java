package com.zalnoren.mbs.services.cameras.control;

import java.util.HashMap;
import java.util.Map;

/**
 * The stream profile is represented of set of properties that need to be applied on the video stream
 * of the camera. E.g. profile.encoding=mjpeg, profile.FPS=15, profile.height=100.
 * 
 */
public class StreamProfile {

	/** The type of the video profile */
	public static final String VIDEO_TYPE = "video";
	
	/** The type of the image profile */
	public static final String IMAGE_TYPE = "image";
	
	/** The name of the stream */
	public static final String NAME = "profile.name";
	
	/** The type of the profile */
	public static final String TYPE = "profile.type";
	
	/** The encoding of the stream. One of the {@link VideoControl#FORMAT_ACTIVEX}, {@link VideoControl#FORMAT_H264_BASELINE_3}
	 * {@link VideoControl#FORMAT_MJPEG}, {@link VideoControl#FORMAT_MPEG_1} or {@link VideoControl#FORMAT_MPEG_4} */
	public static final String ENCODING = "profile.encoding";

	/** in pixels. The resolution is set by as 2 parameters WIDTH and HEIGHT instead of by RESOLUTION because some of the 
	 * video streamers don't support the 352x828 format but only to set the width and height of the stream separately, especially for the ActiveX 
	 * devices. The resolution in the format width*height may be retrieved with what want is: resolution = width + "x" + height
	 * It ia optional because of the same reason, some devices will not have both height and width, also if encoding is activex, usually it should not be set  */
	public static final String WIDTH = "profile.width";
	
	/** in pixels. The height of the stream. If is is an activex it is optional (depends on the implementation on the stream) */
	public static final String HEIGHT = "profile.height";
	
	/** The frames per second */
	public static final String FPS = "profile.fps";
	
	/** *The compression factor for the frame grabber */
	public static final String COMPRESSION = "profile.compression";
	
	/** The quality of the streaming. This needs to be used with the bitrate param also */
	public static final String QUALITY = "profile.quality";
	
	/** The bitrate param for the video streamer. This needs to besed only with the quality parameter also */
	public static final String BITRATE = "profile.bitrate";

	// The list with the properties
	private Map props;
	
	// The name of the profile
	private String name;
	
	/**
	 * Name and type are never null after construction; a null name becomes "unknown" and a null
	 * type becomes VIDEO_TYPE.
	 */
	private String type;
	
	public StreamProfile(String name){
		this(name, VIDEO_TYPE);
	}
	
	public StreamProfile(String name, String type){
		// Both values are also stored under NAME and TYPE so getProperties() includes them, but
		// later setProperty calls on those keys do not change the name and type fields.
		if(name == null){
			name = "unknown";
		}		
		if(type == null){
			type = VIDEO_TYPE;
		}
		this.name = name;
		this.type = type;
		props = new HashMap();
		// add also the name to the properties
		props.put(NAME, name);
		// and the type
		props.put(TYPE, type);
	}
	
	public String getName(){
		return name;
	}	
	
	public String getType(){
		return type;
	}
	
	/**
	   * Returns the string value of the specified property, or null if the specified property is not defined.
	   * @param name the required property
	   * @return the string value of the specified property, or null if the specified property is not defined
	   */
	public String getProperty(String name){
		// Every value is stored by setProperty as a String, so this cast holds unless the map is
		// changed elsewhere.
		return (String) props.get(name);
	}

	/**
	   * Set the value of the specified property. If the value is <code>null</code> then the property is removed
	   * @param key The property key
	   * @param value The value of the property or <code>null</code> if the property need to be removed
	   */
	public void setProperty(String key, String value){
		// Blank or null keys are rejected; a null value removes the key instead of storing null.
		if(key == null || key.trim().length() == 0){
			throw new IllegalArgumentException("Inavlid key.");
		}
		
		// if the value is null then remove it
		if(value == null){
			props.remove(key);
			return;
		}
		
		props.put(key, value);
	}
	
	/**
	   * Returns a copy of the map with all properties of this stream profile.
	   * @return map with all properties of this stream profile.
	   */
	public Map getProperties(){
		// The caller gets a copy, so changes to the returned map do not affect this profile.
		return new HashMap(props);
	}

	/**
	 * Get the encoding of the stream profile
	 * @return the encoding of the stream profile
	 */
	public String getEncoding(){
		return getProperty(ENCODING);
	}
	
	public void setEncoding(String encoding){	
		setProperty(ENCODING, encoding);
	}
	
	/**
	 * Get the resolution of the stream
	 * @return the resolution of the stream
	 */
	public String getResolution(){
		// A missing dimension comes out as "null", so with no WIDTH or HEIGHT set the result is
		// "nullxnull".
		return getProperty(WIDTH) + "x" + getProperty(HEIGHT);
	}	
	
	public void setResolution(String resolution){
		if(resolution == null){
			throw new IllegalArgumentException("Invalid resolution!");
		}
		// Only the first 'x' splits the string: "640x480" gives width "640" and height "480", and
		// "1x2x3" gives "1" and "2x3".
		int index = resolution.indexOf('x');
		// A missing 'x' or a trailing 'x' is rejected, but a leading 'x' is accepted, so "x480"
		// stores an empty width.
		if(index == -1 || index == (resolution.length() -  1)){
			throw new IllegalArgumentException("Invalid resolution: " + resolution);
		}
		// separate the width and heith
		String width = resolution.substring(0, index);
		String height = resolution.substring(index + 1, resolution.length());
		
		// Neither part is checked as a number; the width is stored before the height and no value
		// is parsed.
		setProperty(WIDTH, width);
		setProperty(HEIGHT, height);
	}
	
	/**
	 * Get the frame per second number for the stream
	 * @return the frame per second number for the stream
	 */
	public String getFPS(){
		return getProperty(FPS);
	}	
	
	public void setFPS(String fps){
		setProperty(FPS, fps);
	}
	
	/**
	 * Get the compression factor for the frame grabber
	 * @return the compression factor for the frame grabber
	 */
	public String getCompression(){
		return getProperty(COMPRESSION);
	}
	
	public void setCompression(String compression){
		setProperty(COMPRESSION, compression);
	}	
	
	/**
	 * Get the quality for the stream
	 * @return the quality for the stream
	 */
	public String getQuality(){
		return getProperty(QUALITY);
	}	
	
	public void setQuality(String quality){
		setProperty(QUALITY, quality);
	}
	
	/**
	 * Get the bitrate for the stream
	 * @return the bitrate
	 */
	public String getBitrate(){
		return getProperty(BITRATE);
	}
	
	public void setBitrate(String bitrate){
		setProperty(BITRATE, bitrate);
	}
	
	public String toString(){
		return "[" + name + "][" + type + "] " + props;
	}
	
}
