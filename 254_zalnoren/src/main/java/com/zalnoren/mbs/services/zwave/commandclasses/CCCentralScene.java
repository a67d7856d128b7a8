/*
 * Describes the central scene command class: its id and command ids, a NotificationReport value
 * type parsed from a notification payload, and two queries for the supported scene count, one
 * cached and one that sends a get.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCCentralScene extends ZWaveCommandClass {

	/*
	 * Commands Class ID 
	 */
	static final int COMMAND_CLASS_CENTRAL_SCENE = 0x5b;
	
	/*
	 * Commands
	 */
	static final int SUPPORTED_GET = 0x01;
	static final int SUPPORTED_REPORT = 0x02;
	static final int NOTIFICATION = 0x03;
	
	static class NotificationReport {
		
		public final int  sequenceNumber;
		public final int  keyAttributes;
		public final int  sceneId;
		
		/* Key Attributes */
		public static final int KEY_PRESSED   		= 0x00;
		/**
		 * Multi-press attributes start at 0x03, after released (0x01) and held down (0x02).
		 */
		public static final int KEY_PRESSED_TWO_TIMES   = 0x03;
		public static final int KEY_PRESSED_THREE_TIMES  = 0x04;
		public static final int KEY_PRESSED_FOUR_TIMES   = 0x05;
		public static final int KEY_PRESSED_FIVE_TIMES   = 0x06;
		public static final int KEY_RELEASED   		= 0x01;		
		public static final int KEY_HELD_DOWN   	= 0x02;
		
		/**
		 * Keeps the low three bits of the second payload byte; for example 0x83 gives 0x03,
		 * KEY_PRESSED_TWO_TIMES.
		 */
		private static final int NOTIFICATION_KEY_ATTRIBUTES_MASK = 0x07;
		
		public NotificationReport(int sequenceNumber, int keyAttribute, int sceneId){
			this.sequenceNumber = sequenceNumber;
			this.keyAttributes = keyAttribute;
			this.sceneId = sceneId;
		}
		
		/**
		 * Expects at least three bytes: sequence number, key attributes, scene id; the first and
		 * third are read unsigned via &0xff, so 0xFF yields 255, not -1.
		 */
		public  NotificationReport(byte[] data) {
			this.sequenceNumber = data[0]&0xff;
			this.keyAttributes =  (data[1]&NOTIFICATION_KEY_ATTRIBUTES_MASK);
			this.sceneId =  data[2]&0xff;
		}
		@java.lang.Override
		public String toString(){
			StringBuffer sb = new StringBuffer(100);
			sb.append("[ seqNumb=").append(this.sequenceNumber);
			sb.append(", keyAttr= ").append(this.keyAttributes);
			sb.append(" , sceneId= ").append(this.sceneId).append(" ]");			
			return sb.toString();
		}
	}

	/**
	 * Gets the last reported supported scenes 
	 */
	int getCachedSupportedScenes();
	
	/**
	 * Send the get command to the device
	 * @return the number of the supported scenes supported by the device
	 */
	int getSupportedScenes() throws java.io.IOException;
	
}
