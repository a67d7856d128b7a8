package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Specifies the Preset presence device class to be supported by {@code CameraAdapter}.
 */
@Deprecated
public interface PresetsProvider {

	// Specifies maxPresetsCount HDM property.
	static final String	PROPERTY_MAX_PRESETS_COUNT	= "maxPresetsCount";

	// Specifies listIndexes HDM operation.
	static final String OPERATION_PRESETS_INDEXES	= "listIndexes";

	// Specifies listNames HDM operation.
	static final String OPERATION_PRESETS_NAMES		= "listNames";

	// Specifies goToPreset HDM operation.
	static final String OPERATION_GOTO_PRESET		= "goToPreset";

	// Specifies savePreset HDM operation.
	static final String OPERATION_SAVE_PRESET		= "savePreset";

	// Specifies removePreset HDM operation.
	static final String OPERATION_REMOVE_PRESET		= "removePreset";

	/**
	 * Returns the maximum count of presets of the camera.
	 *
	 * @throws HomeDeviceException if getting the value fails.
	 * @return the maximum count of presets, if any.
	 */
	int getMaxPresetsCount() throws HomeDeviceException;

	/**
	 * Returns the indexes of the saved presets of the camera, if any.
	 *
	 * @throws HomeDeviceException if listing the indexes fails.
	 * @return the indexes of the saved presets.
	 */
	int[] listIndexes() throws HomeDeviceException;

	/**
	 * Returns the names of the saved presets, if any.
	 *
	 * @throws HomeDeviceException if listing the names fails.
	 * @return the names of the saved presets.
	 */
	String[] listNames() throws HomeDeviceException;

	/**
	 * Goes to the camera preset that was saved under the supplied index.
	 *
	 * @param index the preset index.
	 * @throws HomeDeviceException if goToPreset operation fails.
	 */
	void goToPreset(int index) throws HomeDeviceException;

	/**
	 * Saves the camera preset under the supplied index and name.
	 *
	 * @param index the preset index.
	 * @param name the preset name.
	 * @throws HomeDeviceException if savePreset operation fails.
	 */
	void savePreset(int index, String name) throws HomeDeviceException;

	/**
	 * Removes the camera preset with the supplied index, if any.
	 *
	 * @param index the preset index.
	 * @throws HomeDeviceException if removePreset operation fails.
	 */
	void removePreset(int index) throws HomeDeviceException;

}
