package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.PanTilt;
import com.zalnoren.mbs.services.onvif.data.PtzPreset;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;
import com.zalnoren.mbs.services.onvif.data.Zoom;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An ONVIF PTZ sub-service for a single profile.
 */
@ProviderType
public interface PtzSubService extends OnvifService {

	/**
	 * A token of {@link Profile} this PtzSubService is created from.
	 *
	 * @return a token of Profile that this PtzSubService is representing.
	 */
	String getProfileToken();

	/**
	 * A list with all PTZ Presets that exists for a specific PTZ Node. Stored presets for this PTZ Node are also
	 * included.
	 *
	 * @return all PTZ Presets.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	List<PtzPreset> getPresets() throws OnvifException;

	/**
	 * Saves the ONVIF PTZ position as a PTZ Preset. The operation maps the PTZ position to the PTZ Preset specified in
	 * the SetPresetRequest. It's possible to create a new PTZ Preset by not including a reuse token in the operation.
	 * It's possible to overwrite an existing PTZ Preset by specifying an already used PTZ Preset token.
	 *
	 * @param presetName
	 *            Friendly name of the PTZ Preset. This name has to be unique per PTZ Node.
	 * @param presetToken
	 *            A token to an existing PTZ Preset. The operation will overwrite the specified PTZ Preset.
	 * @return the preset token of the PTZ Preset which is set or overwritten.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	String setPreset(String presetName, String presetToken) throws OnvifException;

	/**
	 * Removes a PTZ Preset for the specific PTZ Node.
	 *
	 * @param presetToken
	 *            The reference token of the PTZ Preset.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void removePreset(String presetToken) throws OnvifException;

	/**
	 * Operation to go to a saved preset position for the specific PTZ Node.
	 *
	 * @param presetToken
	 *            A requested preset position for a specific PTZ Node.
	 * @param speedPanTilt
	 *            Requested tilt speed for the preset position if null - normal speed is used.
	 * @param speedZoom
	 *            Requested zoom speed for the preset position if null - normal speed is used.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void gotoPreset(String presetToken, PanTilt speedPanTilt, Zoom speedZoom) throws OnvifException;

	/**
	 * Operation to move the PTZ device to it's "home" position.
	 *
	 * @param speedPanTilt
	 *            Requested tilt speed for the preset position if null - normal speed is used.
	 * @param speedZoom
	 *            Requested zoom speed for the preset position if null - normal speed is used.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void gotoHomePosition(PanTilt speedPanTilt, Zoom speedZoom) throws OnvifException;

	/**
	 * Operation to saves the home position in the PTZNode. (ONVIF)
	 *
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void setHomePosition() throws OnvifException;

	/**
	 * Operation for asynchronous absolute PTZ move. The device is moved to a defined absolute position.
	 *
	 * @param absolutePosition
	 *            A position to where PTZ Node shall be moved.
	 * @param absoluteZoom
	 *            A zoom position to which the PTZ Node shall be moved.
	 * @param speedPanTilt
	 *            Acceptable absolute pan tilt movement speed if null - normal speed is used.
	 * @param speedZoom
	 *            Acceptable absolute zoom movement speed if null - normal speed is used.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void absoluteMove(PanTilt absolutePosition, Zoom absoluteZoom, PanTilt speedPanTilt, Zoom speedZoom)
			throws OnvifException;

	/**
	 * Operation for relative PTZ move for a specific PTZ Node. Relative PTZ Translation: ArrayList position
	 * translation in relative zoom translation.
	 *
	 * @param translationPanTilt
	 *            Desired position translation defined in the relative PanTilt Generic space.
	 * @param translationZoom
	 *            Desired position translation defined in the relative PanTilt Generic space.
	 * @param speedPanTilt
	 *            Acceptable relative pan tilt movement speed if null - normal speed is used.
	 * @param speedZoom
	 *            Acceptable relative zoom movement speed if null - normal speed is used.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void relativeMove(PanTilt translationPanTilt, Zoom translationZoom, PanTilt speedPanTilt, Zoom speedZoom)
			throws OnvifException;

	/**
	 * Operation for continuous PTZ movements.
	 *
	 * @param velocityPanTilt
	 *            Velocity parameter for pan and tilt axis. The x-component corresponds to pan and the y-component
	 *            corresponds to tilt. The operation is supported if PanTiltSupported is returned in Capabilities.
	 * @param velocityZoom
	 *            Velocity parameter for zoom axis.
	 * @param timeout
	 *            Specifies the lifetime of the movement - the operation stops moving after this timeout. (milliseconds)
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void continuousMove(PanTilt velocityPanTilt, Zoom velocityZoom, int timeout) throws OnvifException;

	/**
	 * The status of the PTZ-Configuration
	 *
	 * @return PTZStatus.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	PtzStatus getStatus() throws OnvifException;

	/**
	 * Stop any ongoing pan,tilt and zoom movements of the PTZnode.
	 *
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	void stop(Boolean panTilt, Boolean zoom) throws OnvifException;

}
