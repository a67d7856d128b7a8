package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The PIR occupancy sensing extension represents an interface with a PIR occupancy sensor.
 * <p>
 * Code example:
 *
 * <pre>
 * &hellip;
 * PIROccupancySensing pIROccupancySensing = (PIROccupancySensing) zpse.getExtension(PIROccupancySensing.NAME);
 * int timeToWaitBeforeSettingToUnoccupied = pIROccupancySensing.getOccupiedToUnoccupiedDelay();
 * &hellip;
 * </pre>
 */
@Deprecated
@ProviderType
public interface PIROccupancySensing {

	/**
	 * Time Delay between the last occupancy of the sensed area and the transition of the PIROccupiedToUnoccupiedDelay
	 * attribute to the unoccupied state.<br>
	 * The attribute is <b>uint16_t PROPERTY_OCCUPIED_TO_UNOCCUPIED_DELAY</b> 0x0001
	 */
	String PROPERTY_OCCUPIED_TO_UNOCCUPIED_DELAY = "occupiedToUnoccupiedDelay";

	/**
	 * Time Delay before the sensed area is changed from the unoccupied
	 * to the occupied state<br>
	 * The attribute is <b>uint16_t PROPERTY_UNOCCUPIED_TO_OCCUPIED_DELAY</b> 0x0003
	 */
	String PROPERTY_UNOCCUPIED_TO_OCCUPIED_DELAY = "unoccupiedToOccupiedDelay";

	/**
	 * (Number of Events) to attempt to measure at Unoccupied
	 * to Occupied Transition Time, with one event per PIR Unoccupied to
	 * Occupied Time interval (Max = 254)<br>
	 * The attribute is <b>uint8_t_PROPERTY_UNOCCUPIED_TO_OCCUPIED_THRESHOLD</b> 0x0005
	 */
	String PROPERTY_UNOCCUPIED_TO_OCCUPIED_THRESHOLD = "unoccupiedToOccupiedThreshold";

	/**
	 * Time Delay between the last occupancy of the sensed area and the transition of the PIROccupiedToUnoccupiedDelay
	 * attribute to the unoccupied state.
	 * @return the occupied to unoccupied delay
	 * @throws HomeDeviceException
	 */
	int getOccupiedToUnoccupiedDelay() throws HomeDeviceException;

	/**
	 * Time Delay between the last occupancy of the sensed area and the transition of the PIROccupiedToUnoccupiedDelay
	 * attribute to the unoccupied state
	 * @param value the occupied to unoccupied delay
	 * @throws HomeDeviceException
	 */
	void setOccupiedToUnoccupiedDelay(int value) throws HomeDeviceException;

	/**
	 * Time Delay before the sensed area is changed from the unoccupied
	 * to the occupied state
	 * @return the unoccupied to occupied delay
	 * @throws HomeDeviceException
	 */
	int getUnoccupiedToOccupiedDelay() throws HomeDeviceException;

	/**
	 * Time Delay before the sensed area is changed from the unoccupied
	 * to the occupied state
	 * @param value the unoccupied to occupied delay
	 * @throws HomeDeviceException
	 */
	void setUnoccupiedToOccupiedDelay(int value) throws HomeDeviceException;

	/**
	 * (Number of Events) to attempt to measure at Unoccupied
	 * to Occupied Transition Time, with one event per PIR Unoccupied to
	 * Occupied Time interval (Max = 254)
	 * @return the unoccupied to occupied threshold
	 * @throws HomeDeviceException
	 */
	int getUnoccupiedToOccupiedThreshold() throws HomeDeviceException;

	/**
	 * (Number of Events) to attempt to measure at Unoccupied
	 * to Occupied Transition Time, with one event per PIR Unoccupied to
	 * Occupied Time interval (Max = 254)
	 * @param value the unoccupied to occupied threshold
	 * @throws HomeDeviceException
	 */
	void setUnoccupiedToOccupiedThreshold(int value) throws HomeDeviceException;
}
