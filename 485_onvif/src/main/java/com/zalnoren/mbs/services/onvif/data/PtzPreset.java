package com.zalnoren.mbs.services.onvif.data;

/**
 * Data type that represents a PTZ (pan/tilt/zoom) preset.
 * 
 * <b>The class is immutable and thread-safe</b>
 */
public class PtzPreset {
	
	private String token;
	
	private String name;
	
	private PanTilt panTiltPosition;
	
	private Zoom zoomPosition;
	
	/**
	 * No argument is checked. Any may be null, and the getters return exactly what was passed.
	 */
	public PtzPreset(String token, String name, PanTilt panTiltPosition, Zoom zoomPosition) {
		
		this.token = token;
		this.name = name;
		this.panTiltPosition = panTiltPosition;
		this.zoomPosition = zoomPosition;
	}
	
	/**
	 * Gets unique identifier of the preset.
	 * 
	 * @return preset token.
	 */
	public String getToken() {
		
		return token;
	}
	
	/**
	 * Gets a name of the preset.
	 * 
	 * @return preset name.
	 */
	public String getName() {
		
		return name;
	}
	
	/**
	 * Gets pan and tilt position at which this preset triggers.
	 * 
	 * @return preset pan and tilt position.
	 */
	public PanTilt getPanTiltPosition() {
		
		return panTiltPosition;
	}
	
	/**
	 * Gets a zoom value at which this preset triggers.
	 * 
	 * @return preset zoom position.
	 */
	public Zoom getZoomPosition() {
		
		return zoomPosition;
	}
}
