package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * The FirmwareUpdate interface represents the firmware update function
 * of a Home Device. The interface creates an equivalent between the firmware
 * update mechanisms of the underlying device and the firmware update in
 * the home device model.
 * Regardless whether the firmware update action is successful or not, its status
 * is set to the model. Some of those statuses have particular meaning, for example,
 * when the status is set to WILL_RESTART, it means that the device will restart,
 * causing it to lose network communication with the Remote Management System and
 * the current user.
 * The operation 'getStatus' returns the status of the last firmware update action.
 */
@Deprecated
public interface FirmwareUpdate extends Actuator {
	/**
	 * Read-only property, which indicates the current version of the firmware. 
	 */
	public static final String PROPERTY_VERSION = "version";

	/**
	 * Read-only property, which indicates the manufacturer identifier entry of 
	 * the firmware, if present. The entry has the form: &lt;oui&gt;. The format 
	 * of the oui (Organisationally Unique Identifier) is described in the section 
	 * 2.1.1 of the Vol. 3, part E of IEEE-RA Tutorial available at: http://standards.ieee.org
	 * If the manufacturer identifier is not present, the property contains null value.
	 */ 
	public static final String PROPERTY_MANUFACTURER_ID = "manufacturerId";

	/**
	 * Read-only property, which holds the firmware identifier entry informing
	 * about the particular firmware updated on the home device, if present.
	 * If the identifier is not present, the property contains null value 
	 */
	public static final String PROPERTY_FIRMWARE_ID = "firmwareId";

	/**
	 * Read-only property, which holds the status of the last operation
	 * for updating the firmware.
	 */
	public static final String PROPERTY_STATUS = "status";

	/**
	 * Operation, which starts firmware update process
	 */
	public static final String OPERATION_START = "start";

	/**
	 * Operation, which cancels firmware update process
	 */
	public static final String OPERATION_CANCEL = "cancel";

	/**
	 * Constant used to identify the optional, input parameter, which indicates
	 * the date and time, at which the update process should be finished
	 */
	public static final String START_PARAMETER_END_TIME = "end.time";

	/**
	 * Constant used to identify the optional, input parameter, which indicates
	 * the image type of the firmware, when such is provided by the 
	 * manufacturer in the update process
	 */
	public static final String START_PARAMETER_IMAGE_TYPE = "image.type";

	/**
	 * Returns the value of the 'manufacturerId' property.
	 * 
	 * @return {@link java.lang.String} object representing the manufacturer Id, or null if not present.
	 * @throws HomeDeviceException - If the manufacturer id cannot be read from the device.
	 */
	public String getManufacturerId() throws HomeDeviceException;

	/**
	 * Returns the value of the 'firmwareId' property.
	 * 
	 * @return {@link java.lang.String} object, representing the firmware identifier of the updated 
	 * firmware on the home device or null, if not present.
	 * @throws HomeDeviceException - If the firmware identifier cannot be read from the device.
	 */
	public String getFirmwareId() throws HomeDeviceException;

	/**
	 * Returns the value of the 'version' property.
	 * 
	 *  @return {@link java.lang.String} object representing the version 
	 *  of the firmware currently installed on the device 
	 * @throws HomeDeviceException - If the version of the firmware cannot be read from the device.
	 */
	public String getVersion() throws HomeDeviceException;

	/**
	 * Returns the status of the last operation for updating the firmware.
	 * When no firmware update request has been received, the status has 
	 * initial value PROCESSING_DONE.
	 * 
	 * @return {@link com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus}, 
	 * which represents the status of the last operation for updating the firmware
	 * @throws HomeDeviceException - If the status cannot be read from the device.
	 */
	public FirmwareUpdateStatus getStatus() throws HomeDeviceException;

	/**
	 * This operation starts a firmware update process. The returned 
	 * {@link com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus} represents status 
	 * indicating whether the firmware update process has been started or not.
	 * 
	 * @param manufacturerId - manufacturer identifier as String object of the form &lt;oui&gt;, 
	 * optional to be present and used by FirmwareUpdate Home Device to do a security check on 
	 * whether this is an intended operation with intended parameters. Can be null.
	 * If the update is not intended, the operation response contains CANCELED_OPERATION_NOT_INTENDED 
	 * status value.
	 * For details on the &lt;oui&gt; format, see the description of the PROPERTY_MANUFACTURER_ID 
	 * property. 
	 * @param firmwareId - firmware identifier as String object, optional to be present. Can be 
	 * null.
	 * @param parameters - a Map containing the input parameter of the operation. The keys of 
	 * the map are the parameter names. Table describes the parameters available for this 
	 * operation. The table contains parameter name in column 1, description in column 2 and 
	 * parameter type in column 3.
	 * <code>
	 * +-----------------+-----------------+-----------------+
	 * | parameter name  |   description   |      type       |
	 * +-----------------+-----------------+-----------------+
	 * |    end.time     | a parameter     |  XMLSchema.date |
	 * |                 | indicating the  |                 |
	 * |                 | date and time,  |                 |
	 * |                 | at which the    |                 |
	 * |                 | update process  |                 |
	 * |                 | should be       |                 |
	 * |                 | finished        |                 |
	 * +-----------------+-----------------+-----------------+
	 * |   image.type    | optional string |      String     |
	 * |                 | provided by the |                 |
	 * |                 | manufacturer    |                 |
	 * |                 | when firmware   |                 |
	 * |                 | package contains|                 |
	 * |                 | different types |                 |
	 * |                 | of firmware     |                 |
	 * |                 | images          |                 |
	 * +-----------------+-----------------+-----------------+
	 * </code>
	 * 
	 * @return {@link  com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus}, 
	 * representing status indicating whether the firmware update process has been started or not.
	 * @throws HomeDeviceException - If firmware update process cannot be started.
	 */
	public FirmwareUpdateStatus start(String manufacturerId, String firmwareId, Map<String, String> parameters) throws HomeDeviceException;

	/**
	 * This operation is used to cancel an already started update process. After the operation 
	 * is called, the update status of the Home Device is CANCELED. Once this status is received, 
	 * it can be posted to the server.
	 * If the device is in the process of updating the firmware and the cancel operation is 
	 * received, this may cause firmware corruption.
	 *
	 * @return {@link  com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus}, 
	 * representing the status of the firmware update process after the cancellation.
	 * @throws HomeDeviceException - If the operation cannot be completed.
	 */
	public FirmwareUpdateStatus cancel() throws HomeDeviceException;
}
