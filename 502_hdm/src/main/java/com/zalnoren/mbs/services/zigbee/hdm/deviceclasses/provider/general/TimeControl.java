package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 *ZigBee Time server custer class to send/receive time/date information.
 *<br>
 *<b>Properties</b>: <br>
 *<table border="1">
 *<tr><td><b>Property</b></td><td><b>Identifier</b></td><td><b>Description</b></td><td><b>Data Type</b></td></tr>
 *<tr><td>PROPERTY_TIME</td><td>0x0000</td><td>Time</td><td>UTCtime</td></tr>
 *<tr><td>PROPERTY_STATUS</td><td>0x007F</td><td>Time Status</td><td>map8</td></tr>
 *</table>
 * <br><br>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * 	Sensor sensor = (Sensor) device.getExtension(TimeControl.PROPERTY_STATUS);
 * 	if (sensor != null) {
 * 		int status = ((Integer) sensor.getProperty(TimeControl.PROPERTY_STATUS)).intValue();
 * 		if(status == 0) {
 * 			
 * 		} else {
 *
 *		}
 * 	} else {
 * 	}
 * &hellip;
 * </pre>
 *
 * @see Sensor
 */
@Deprecated
@ProviderType
public interface TimeControl extends Sensor {
	
	/**
	 * <b>UTCTime PROPERTY_TIME</b> 0x0000
	 */
	String PROPERTY_TIME = "time";
	
	/**
	 * <b>map8 PROPERTY_STATUS</b> 0x007F
	 */
	String PROPERTY_STATUS = "status";
	
	/**
	 * <b>Master</b> 0 Time is not master<br>
     * 1 Time is master
	 */
	int STATUS_MASTER_CLOCK_MASK = 0x0001;
	
	/**
	 * <b>Synchronized</b> 0 Time is not synchronized<br>
     * 1 Time is synchronized
	 */
	int STATUS_SYNCHRONIZED_MASK = 0x0002;

	
	/**
	 * <b>Mater Zone DST </b> 0 Time does not use master zone and DST<br>
     * 1 Time mast zone and DST attribute
	 */
	int STATUS_MASTER_ZONE_DST_CLOCK_MASK = 0x0004;
	
	/**
	 * Gets the time information of the time server as a string.
	 *
	 * @return time information of the time server.
	 * @throws HomeDeviceException
	 */
	 String getTime() throws HomeDeviceException;

	 /**
	  * Sets the new time of the time server.
	  *
	  * @param value
	  *            the value represents the desired time to be set.
	  * @throws HomeDeviceException
	  */
	void setTime(String value) throws HomeDeviceException;

	/**
	 * Gets the status of the time server as the bit map described in STATUS constants.
	 *  
	 * @return the time status. 
	 * @throws HomeDeviceException
	 */
	 int getStatus() throws HomeDeviceException;
	 
	 
	 /**
	 * Sets the new status of time server using the bit map described in STATUS constants.
	 * @param value
	 *            the value represents the desired time status to be set.
	 * @throws HomeDeviceException 
	 */
	 void setStatus(int value) throws HomeDeviceException;
}
