package com.zalnoren.mbs.services.onvif.data;

/**
 * A video resolution in pixels, width by height.
 */
public class Resolution {

	private final int width;
	private final int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		// Width comes first: 1920 by 1080 prints as "1920x1080".
		return width + "x" + height;
	}
}
