package com.zalnoren.mbs.services.onvif.data;

/**
 * Configuration of a video encoder.
 */
public class VideoEncoderConfiguration {
	
	private String token;
	
	private String name;
	
	private int useCount;
	
	private Encoding encoding;
	
	private Resolution resolution;
	
	private float quality;
	
	private RateControl rateControl;
	
	private Mpeg4Configuration mpeg4Configuration;
	
	private H264Configuration h264Configuration;
	
	private MulticastConfiguration multicastConfiguration;
	
	private int sessionTimeout;
	
	/**
	 * All eleven values are stored unchecked. The builder is the usual way to fill them.
	 * mpeg4Configuration, h264Configuration, rateControl and multicastConfiguration may be null,
	 * as the builder leaves them until set.
	 */
	public VideoEncoderConfiguration(String token, String name,
			int useCount, Encoding encoding, Resolution resolution,
			float quality, RateControl rateControl,
			Mpeg4Configuration mpeg4Configuration,
			H264Configuration h264Configuration,
			MulticastConfiguration multicastConfiguration,
			int sessionTimeout) {
		this.token = token;
		this.name = name;
		this.useCount = useCount;
		this.encoding = encoding;
		this.resolution = resolution;
		this.quality = quality;
		this.rateControl = rateControl;
		this.mpeg4Configuration = mpeg4Configuration;
		this.h264Configuration = h264Configuration;
		this.multicastConfiguration = multicastConfiguration;
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Gets the token of the configuration.
	 * 
	 * @return the configuration token.
	 */
	public String getToken() {
		
		return token;
	}
	
	/**
	 * Gets the user readable name.
	 * 
	 * @return the name of a configuration.
	 */
	public String getName() {
		
		return name;
	}

	/**
	 * Gets the number of instances that use this configuration.
	 * 
	 * @return the number of video source configurations using this configuration.
	 */
	public int getUseCount() {
		
		return useCount;
	}
	
	/**
	 * Gets the encoding type.
	 * 
	 * @return the encoding used for video data.
	 */
	public Encoding getEncoding() {
		
		return encoding;
	}
	
	/**
	 * Gets the video resolution.
	 * 
	 * @return the resolution of the video stream.
	 */
	public Resolution getResolution() {
		
		return resolution;
	}
	
	/**
	 * Gets the relative quality of the video.
	 * 
	 * @return the relative quality of the video.
	 */
	public float getQuality() {
		
		return quality;
	}
	
	/**
	 * Gets the rate control parameters.
	 * 
	 * @return the rate control parameters.
	 */
	public RateControl getRateControl() {
		
		return rateControl;
	}
	
	/**
	 * Gets the MPEG-4 encoder configuration.
	 * 
	 * @return the MPEG-4 encoder configuration if the encoder supports
	 * MPEG-4, null otherwise.
	 */
	public Mpeg4Configuration getMpeg4Configuration() {
		
		return mpeg4Configuration;
	}
	
	/**
	 * Gets the H.264 encoder configuration.
	 * 
	 * @return the H.264 encoder configuration if the encoder supports
	 * H.264, null otherwise.
	 */
	public H264Configuration getH264Configuration() {
		
		return h264Configuration;
	}
	
	/**
	 * Gets the multicast configuration.
	 * 
	 * @return multicast configuration parameters.
	 */
	public MulticastConfiguration getMulticastConfiguration() {
		
		return multicastConfiguration;
	}
	
	/**
	 * Gets the RTSP multicast session timeout.
	 * 
	 * @return the session timeout between the client and server for
	 * RTSP stream.
	 */
	public int getSessionTimeout() {
		
		return sessionTimeout;
	}
	
	/**
	 * Types of codecs supported by the device.
	 * 
	 * @see com.zalnoren.mbs.services.onvif.data.MediaServiceCapabilities
	 */
	public enum Encoding {
		/**
		 * Constant order fixes ordinal(), so reordering changes any ordinal-based use.
		 */
		JPEG, MPEG4, H264;
	}
	
	/**
	 * Rate control parameters.
	 */
	public static class RateControl {
		/**
		 * Units follow the getters: framerateLimit in fps and bitrateLimit in kbps. No value is
		 * range-checked here, so limits are enforced only by whatever options the device reports.
		 */
		private int framerateLimit;
		private int encodingInterval;
		private int bitrateLimit;
		
		public RateControl(int framerateLimit, int encodingInterval,
				int bitrateLimit) {
			this.framerateLimit = framerateLimit;
			this.encodingInterval = encodingInterval;
			this.bitrateLimit = bitrateLimit;
		}
		
		/**
		 * Gets the maximum output framerate.
		 * 
		 * @return the maximum output framerate in fps.
		 */
		public int getFramerateLimit() {
			
			return framerateLimit;
		}
		
		/**
		 * Gets the number of encoded pictures between the
		 * transmitted pictures. 
		 * 
		 * @return the number of encoded pictures between the
		 * transmitted pictures.
		 */
		public int getEncodingInterval() {
			
			return encodingInterval;
		}
		
		/**
		 * Gets the average bitrate.
		 * 
		 * @return the average bitrate in kbps.
		 */
		public int getBitrateLimit() {
			
			return bitrateLimit;
		}
	}
	
	/**
	 * MPEG-4 encoder configuration.
	 */
	public static class Mpeg4Configuration {
		/**
		 * govLength counts frames between I-frames. For example, 30 at a 30 fps stream gives one
		 * I-frame per second.
		 */
		private int govLength;
		private Mpeg4Profile mpeg4Profile;
		
		public Mpeg4Configuration(int govLength, Mpeg4Profile mpeg4Profile) {
			this.govLength = govLength;
			this.mpeg4Profile = mpeg4Profile;
		}
		
		/**
		 * Gets the interval at which an I-Frame shall be encoded.
		 * 
		 * @return the interval at which an I-Frame shall be encoded.
		 * The number 1 means encoding every frame, 2 means encoding every
		 * second frame, 3 means every 3rd frame, etc.
		 */
		public int getGovLength() {
			
			return govLength;
		}
		
		/**
		 * Gets the type of MPEG-4 profile.
		 * 
		 * @return the MPEG-4 profile, either SP or ASP.
		 */
		public Mpeg4Profile getProfile() {
			
			return mpeg4Profile;
		}
	}
	
	/**
	 * H.264 encoder configuration.
	 */
	public static class H264Configuration {
		/**
		 * Same meaning as in Mpeg4Configuration: a govLength of 25 at 25 fps gives one I-frame per
		 * second.
		 */
		private int govLength;
		private H264Profile h264Profile;
		
		public H264Configuration(int govLength, H264Profile h264Profile) {
			this.govLength = govLength;
			this.h264Profile = h264Profile;
		}
		
		/**
		 * Gets the interval at which an I-Frame shall be encoded.
		 * 
		 * @return the interval at which an I-Frame shall be encoded.
		 * The number 1 means encoding every frame, 2 means encoding every
		 * second frame, 3 means every 3rd frame, etc.
		 */
		public int getGovLength() {
			
			return govLength;
		}
		
		/**
		 * Gets the type of H.264 profile.
		 * 
		 * @return the H.264 profile.
		 */
		public H264Profile getProfile() {
			
			return h264Profile;
		}
	}	
	
	/**
	 * Multicast settings.
	 */
	public static class MulticastConfiguration {
		private IPAddress address;
		private int port;//nonNegativeInteger
		private int ttl;
		private boolean autoStart;
		
		/**
		 * Values are stored unchecked. The int port can hold a negative value even though a port
		 * must be non-negative. ttl is the IP multicast time-to-live and limits how many router
		 * hops packets travel.
		 */
		public MulticastConfiguration(IPAddress address, int port, int ttl,
				boolean autoStart) {
			this.address = address;
			this.port = port;
			this.ttl = ttl;
			this.autoStart = autoStart;
		}
		
		/**
		 * Gets the multicast address.
		 * 
		 * @return the multicast IP address.
		 */
		public IPAddress getIPAddress() {
			
			return address;
		}
		
		/**
		 * Gets the RTP multicast destination port.
		 * 
		 * @return the RTP multicast destination port.
		 * A device may support RTCP.
		 */
		public int getPort() {
			
			return port;
		}
		
		/**
		 * Gets the multicast streaming TTL value.
		 * 
		 * @return the TTL value.
		 */
		public int getTtl() {
			
			return ttl;
		}
		
		/**
		 * Returns if a multicast stream is started after
		 * device reboot or not.
		 * 
		 * @return the autostart value.
		 */
		public boolean getAutoStart() {
			
			return autoStart;
		}
	}
}
