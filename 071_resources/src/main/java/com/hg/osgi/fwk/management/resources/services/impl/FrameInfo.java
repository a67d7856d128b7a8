/*
 * Holds the data of one video frame: a pixel array with its capacity, flags, start and end
 * offsets, and GStreamer clock times for duration, decoding and presentation. Only the pixel array
 * is copied on the way in and on the way out, so callers never share the stored array.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import org.freedesktop.gstreamer.ClockTime;

public class FrameInfo {
	private int capacity;
	private int[] pixels;
	private int flags;
	private ClockTime duration;
	private long offset;
	private long offsetEnd;
	
	private ClockTime decodeTimestamp;
	private ClockTime presentationTimestamp;

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}	
	
	public int[] getPixels() {
		return pixels.clone();
	}

	/**
	 * A null argument stores an empty array. getPixels needs this setter to have run first,
	 * because the field starts out null and clone would throw NullPointerException.
	 */
	public void setPixels(int[] pixels) {
		if(pixels!=null) {
			this.pixels = pixels.clone();
		} else {
			this.pixels = new int[0];
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public ClockTime getDuration() {
		return duration;
	}

	public void setDuration(ClockTime duration) {
		this.duration = duration;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getOffsetEnd() {
		return offsetEnd;
	}

	public void setOffsetEnd(long offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	public ClockTime getDecodeTimestamp() {
		return decodeTimestamp;
	}

	public void setDecodeTimestamp(ClockTime decodeTimestamp) {
		this.decodeTimestamp = decodeTimestamp;
	}

	public ClockTime getPresentationTimestamp() {
		return presentationTimestamp;
	}

	public void setPresentationTimestamp(ClockTime presentationTimestamp) {
		this.presentationTimestamp = presentationTimestamp;
	}

}
