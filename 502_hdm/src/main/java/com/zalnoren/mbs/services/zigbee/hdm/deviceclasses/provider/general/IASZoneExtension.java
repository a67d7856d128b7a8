package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.Sensor;

import org.osgi.annotation.versioning.ProviderType;

/**
 * HDM extension for IAS Zone cluster. 
 * Zone Status Attribute bit definitions: <br>
 *<table border="1">
 *<tr><td><b>Bit Number</b></td><td><b>Meaning</b></td><td><b>Description</b></td></tr>
 *<tr><td>0</td><td>Alarm 1</td><td>Zone alarm1 status</td></tr>
 *<tr><td>1</td><td>Alarm 2</td><td>Zone alarm2 status</td></tr>
 *<tr><td>2</td><td>Tamper</td><td>Zone tampered</td></tr>
 *<tr><td>3</td><td>Battery</td><td>Battery low</td></tr>
 *<tr><td>4</td><td>Supervision Reports</td><td>Generates Supervision reports.</td></tr>
 *<tr><td>5</td><td>Restore Reports</td><td>Generates Restore reports</td></tr>
 *<tr><td>6</td><td>Trouble</td><td>Zone Trouble</td></tr>
 *<tr><td>7</td><td>AC</td><td>AC (mains) fault</td></tr>
 *<tr><td>8</td><td>Test</td><td>Zone in Test mode</td></tr>
 *<tr><td>9</td><td>Battery Defect</td><td>Defective battery </td></tr>
 *</table>
 * <br>
 *The following operations exists for AlarmServer:
 *<ol>
 *<li> getBatteryDefect
 *<li> getTamper
 *<li> isEnrolled
 *<li> getTrouble
 *</ol>
 *The following operations exists for Sensor:
 *<ol>
 *<li> getProperty
 *<li> setProperty
 *<li> subscribeForProperty
 *<li> unsubscribeFromProperty
 *</ol>
 *<br>
 * <b><i>State diagram</i></b>
 * 
 * <center>
 * \image html MbsIASZoneExtention.jpg "MBS IASZoneExtension STATE diagram "
 * </center>
 *
 * Code example:
 *
 * <pre>
 * &hellip;
 * 	IASZoneExtension ias = (IASZoneExtension) device.getExtension(IASZoneExtension.PROPERTY_STATUS);
 * 	if (ias != null) {
 * 		if(!ias.isEnrolled()) {
 * 			
 * 		} else {
 *
 *		}
 * 	} else {
 * 	}
 * &hellip;
 * </pre>
 *
 */
@Deprecated
@ProviderType
public interface IASZoneExtension extends Sensor {

	/**
	 * Bit 2
	 * <b>bool PROPERTY_TAMPER</b> 0x0004
	 */
	String PROPERTY_TAMPER = "tamper";

	/**
	 * Bit 9
	 * <b>bool PROPERTY_BATTERY_DEFECT</b> 0x0009
	 */
	String PROPERTY_BATTERY_DEFECT = "batteryDefect";

	/**
	 * Bit 6
	 * <b>bool PROPERTY_TROUBLE</b> 0x0006
	 */
	String PROPERTY_TROUBLE = "trouble";

	/**
	 * Whether the IAS Zone server is enrolled in its CIE.
	 * <b>Operation OPERATION_IS_ENROLLED</b> "isEnrolled"
	 */
	 String OPERATION_IS_ENROLLED = "isEnrolled";

	/**
	 * Gets the status of the tamper bit from zone status attribute
	 *
	 * @return whether application is tampered with or not.
	 * @throws HomeDeviceException
	 */
	boolean getTamper() throws HomeDeviceException;

	/**
	 * Gets the status of the Battery bit from zone status attribute
	 *
	 * @return whether there is battery defect or not.
	 * @throws HomeDeviceException
	 */
	boolean getBatteryDefect() throws HomeDeviceException;

	/**
	 * Gets the status of the trouble bit from zone status attribute
	 *
	 * @return whether there is any trouble in the zone or not.
	 * @throws HomeDeviceException
	 */
	boolean getTrouble() throws HomeDeviceException;

	/**
	 * Whether the IAS Zone server is enrolled in its CIE.
	 * 
	 * @return true if the IAS Zone server is enrolled in its CIE
	 * else false.
	 * @throws HomeDeviceException in case of a communication failure.
	 */
	boolean isEnrolled()throws HomeDeviceException;
}
