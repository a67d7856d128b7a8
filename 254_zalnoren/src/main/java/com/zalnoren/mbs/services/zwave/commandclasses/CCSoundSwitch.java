package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCSoundSwitch extends ZWaveCommandClass {
	
	public static final int COMMAND_CLASS_SOUND_SWITCH = 0x79;
	
	public static final int TONES_NUMBER_GET = 0x01;
	public static final int TONES_NUMBER_REPORT = 0x02;
	public static final int TONE_INFO_GET = 0x03;
	public static final int TONE_INFO_REPORT = 0x04;
	public static final int CONFIGURATION_SET = 0x05;
	public static final int CONFIGURATION_GET = 0x06;
	public static final int CONFIGURATION_REPORT = 0x07;
	public static final int TONE_PLAY_SET = 0x08;
	public static final int TONE_PLAY_GET = 0x09;
	public static final int TONE_PLAY_REPORT = 0x0A;
	
	/**
	 * Decoded tone information. The fields are public and mutable, unlike SensorAlarmReport.
	 */
	public static class ToneInfoReport {
		public int toneId;
		public int duration;
		public String name;
		
		
		/**
		 * Create an instance. As printing method use {@link #toString}.
		 *
		 * @param toneId identifier of the tone
		 * @param duration duration of the tone in seconds
		 * @param name name of the tone.
		 */
		public ToneInfoReport(int toneId, int duration, String name) {
			this.toneId = toneId;
			this.duration = duration;
			this.name = name;
		}
		
		/** Receives byte[] from the device */
		public ToneInfoReport(byte[] params) {
			// Every byte is masked with 0xFF, so identifiers above 127 read as positive values.
			this.toneId = params[0] & 0xFF;
			// Duration is big-endian in bytes 1 and 2, so 0x00, 0x0A gives 10 seconds.
			this.duration = ((params[1] & 0xFF) << 8) | (params[2] & 0xFF);
			// The name starts at byte 4, so byte 3 is skipped. It uses the platform default
			// charset. Fewer than four bytes throws, and exactly four gives an empty name.
			this.name = new String(params, 4, params.length - 4);
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("Tone Identifier: ").append(toneId).append(System.lineSeparator());
			sb.append("Duration: ").append(duration).append(System.lineSeparator());
			sb.append("Name: ").append(name);
			
			return sb.toString();
		}
	}
	
	/**
	 * Holds a volume and a default tone identifier. It is used for both configuration and tone
	 * play reports.
	 */
	public static class ToneVolumeReport {
		public int volume;
		public int toneId;
		
		/**
		 * @param volume Volume of notification. Values from 0 to 100 (%). The 0xFF value represents the "Do not change volume" option. The volume values from
		 *              1 to 100 represent volume in %
		 * @param toneId Identifier of default tone to be played
		 */
		public ToneVolumeReport(int volume, int toneId) {
			this.volume = volume;
			this.toneId = toneId;
		}
		
		/** Receives byte[] from the device */
		public ToneVolumeReport(byte[] params) {
			// Volume 0xFF arrives as 255 after masking, which means "do not change volume".
			this.volume = params[0] & 0xFF;
			this.toneId = params[1] & 0xFF;
		}
		
		public String toString() {
			// The initial capacity is only a sizing hint, and the builder grows when needed.
			StringBuilder sb = new StringBuilder(45);
			sb.append("Volume: ").append(volume).append(System.lineSeparator());
			sb.append("Default Tone Identifier: ").append(toneId);
			
			return sb.toString();
		}
	} 
	
	/**
	 * @param volume Volume of notification. Values from 0 to 100 (%). The 0xFF value represents the "Do not change volume" option. The volume values from 1
	 *              to 100 represent volume in %
	 * @param toneId Identifier of default tone to be played
	 */
	public void setConfiguration(int volume, int toneId) throws IOException;
	
	/**
	 * @param toneId Identifier of the tone to be played
	 */
	public void setTonePlay(int toneId) throws IOException;
	
	/**
	 * @param toneId Identifier of the tone to be played
	 * @param volume Volume of notification. Values from 0 to 100 (%). The 0xFF value represents the "Do not change volume" option. The volume values from 1
	 *              to 100 represent volume in %
	 */
	public void setTonePlayV2(int toneId, int volume) throws IOException;
	
	/**
	 * @param toneId Identifier of the tone
	 * @return ToneInfoReport
	 */
	public ToneInfoReport getToneInfo(int toneId) throws IOException;
	
	/**
	 * @return ToneVolumeReport
	 */
	public ToneVolumeReport getConfiguration() throws IOException;
	
	/**
	 * @return Identifier of the tone that is currently being played
	 */
	public int getTonePlay() throws IOException;
	
	/**
	 * @return ToneVolumeReport
	 */
	public ToneVolumeReport getTonePlayV2() throws IOException;
	
	/**
	 * @return Tone Identifiers encoded as an 8 bit unsigned integer in the range 1 to 254. Each Tone Identifier MUST represent a unique tone entry.
	 * The Tone Identifiers MUST be assigned sequentially in the range 1 to the number of supported tones. Identifier 0 is reserved for the "default" tone
	 */
	public int getTonesNumber() throws IOException;
	
	/**
	 * @return Tone Identifiers encoded as an 8 bit unsigned integer in the range 1 to 254. Each Tone Identifier MUST represent a unique tone entry.
	 * The Tone Identifiers MUST be assigned sequentially in the range 1 to the number of supported tones. Identifier 0 is reserved for the "default" tone
	 */
	public int getCachedTonesNumber() throws IOException;
}
