/*
 * Holds a video source's token, frame rate and pixel width and height exactly as given to the
 * constructor, with no range or null checks. The values are exposed only through the VideoSource
 * getters.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.VideoSource;

public class VideoSourceImpl implements VideoSource {

	private String token;
	private float framerate;
	private int width;
	private int height;
	
	public VideoSourceImpl(String token, float framerate, int width, int height) {
		this.token = token;
		this.framerate = framerate;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String getToken() {
		return token;
	}

	@Override
	public float getFramerate() {
		return framerate;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

}
