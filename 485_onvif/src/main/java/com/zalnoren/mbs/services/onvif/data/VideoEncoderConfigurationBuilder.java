/*
 * Collects the eleven values of a VideoEncoderConfiguration, starting either from an existing
 * configuration or from the required identity, encoding, resolution and quality. Optional nested
 * parts are then added through methods that build the nested objects from plain values. build
 * passes everything to the configuration constructor.
 */
package com.zalnoren.mbs.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration.Encoding;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration.H264Configuration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration.Mpeg4Configuration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration.MulticastConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration.RateControl;

/**
 * {@link VideoEncoderConfiguration} builder.
 */
public class VideoEncoderConfigurationBuilder {

	/**
	 * No access modifier, so code in the same package can read or change these fields directly as
	 * well as through the methods.
	 */
	String token;
	String name;
	int useCount;
	Encoding encoding;
	Resolution resolution;
	float quality;
	RateControl rateControl;
	Mpeg4Configuration mpeg4Configuration;
	H264Configuration h264Configuration;
	MulticastConfiguration multicastConfiguration;
	int sessionTimeout;

	public VideoEncoderConfigurationBuilder(VideoEncoderConfiguration configuration) {
		this.token = configuration.getToken();
		this.name = configuration.getName();
		this.useCount = configuration.getUseCount();
		this.encoding = configuration.getEncoding();
		this.resolution = configuration.getResolution();
		this.quality = configuration.getQuality();
		this.rateControl = configuration.getRateControl();
		this.mpeg4Configuration = configuration.getMpeg4Configuration();
		this.h264Configuration = configuration.getH264Configuration();
		this.multicastConfiguration = configuration.getMulticastConfiguration();
		this.sessionTimeout = configuration.getSessionTimeout();
	}

	/**
	 * The width and height are wrapped in a new Resolution. Rate control and the MPEG-4, H.264 and
	 * multicast parts stay null, and sessionTimeout stays 0, until set.
	 */
	public VideoEncoderConfigurationBuilder(String token, String name,
			int useCount,
			Encoding encoding, int resolutionWidth, int resolutionHeight, float quality) {
		this.token = token;
		this.name = name;
		this.useCount = useCount;
		this.encoding = encoding;
		this.resolution = new Resolution(resolutionWidth, resolutionHeight);
		this.quality = quality;
	}

	/**
	 * Each call makes a new configuration, but nested objects are passed by reference, so
	 * configurations built from one builder share them.
	 */
	public VideoEncoderConfiguration build() {
		return new VideoEncoderConfiguration(token, name, useCount, encoding,
				resolution, quality, rateControl,
				mpeg4Configuration, h264Configuration,
				multicastConfiguration,
				sessionTimeout);
	}

	/**
	 * Replaces the whole RateControl, so one limit can't be changed alone; all three must be
	 * supplied even when copying.
	 */
	public VideoEncoderConfigurationBuilder rateControl(int framerateLimit,
			int encodingInterval, int bitrateLimit) {
		this.rateControl = new RateControl(framerateLimit,
				encodingInterval, bitrateLimit);
		return this;
	}

	/**
	 * Setting the MPEG-4 part doesn't clear h264Configuration, so both can be non-null in the
	 * built configuration.
	 */
	public VideoEncoderConfigurationBuilder mpeg4Configuration(int govLength,
			Mpeg4Profile mpeg4Profile) {
		this.mpeg4Configuration = new Mpeg4Configuration(govLength, mpeg4Profile);
		return this;
	}

	public VideoEncoderConfigurationBuilder h264Configuration(int govLength,
			H264Profile h264Profile) {
		this.h264Configuration = new H264Configuration(govLength, h264Profile);
		return this;
	}

	public VideoEncoderConfigurationBuilder multicastConfiguration(
			IPAddress address, int port, int ttl,
			boolean autoStart) {
		this.multicastConfiguration = new MulticastConfiguration(address,
				port, ttl, autoStart);
		return this;
	}

	public VideoEncoderConfigurationBuilder sessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
		return this;
	}
}
