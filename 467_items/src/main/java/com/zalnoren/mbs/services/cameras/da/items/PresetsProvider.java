package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * This device class provides support for camera presets control.
 * 
 */
@Item
@Name ("Camera Presets Provider")
@Version ("1.0.0")
@Description ("This device class provides support for camera presets control.")
public interface PresetsProvider extends FunctionalItem {
	
	/**
	 * Property used to get max presets count supported by the camera.
	 */
	@Property
	@Description ("Property used to get max presets count supported by the camera.")
	public static final String PROPERTY_MAX_PRESETS_COUNT = "maxPresetsCount";

	/**
	 * Operation to get list of available preset indexes.
	 */
	public static final String OPERATION_PRESETS_INDEXES = "listIndexes";
	
	/**
	 * Operation to get list of available preset names.
	 */
	public static final String OPERATION_PRESETS_NAMES = "listNames";
	
	/**
	 * Operation to go to the camera preset by index.
	 */
	public static final String OPERATION_GOTO_PRESET = "goToPreset";
	
	/**
	 * Operation to save the current camera position as a preset.
	 */
	public static final String OPERATION_SAVE_PRESET = "savePreset";
	
	/**
	 * Operation to remove camera preset by index.
	 */
	public static final String OPERATION_REMOVE_PRESET = "removePreset";
	
	
	/**
	 * This operation returns an maximum allowed camera presets count.
	 * 
	 * @return an {@link Integer} value representing the maximum presets count.
	 * @throws IOException a problem occurred during the get operation.
	 */
	public int getMaxPresetsCount() throws IOException;
	
	/**
	 * This operation returns a list of available preset indexes.
	 * 
	 * @return an {@link Integer} array of available preset indexes.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to get list of available preset indexes.")
	public int[] listIndexes() throws IOException;
	
	/**
	 * This operation returns a list of available preset names.
	 * 
	 * @return a String array of available preset names.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to get list of available preset names.")
	public String[] listNames() throws IOException;

	/**
	 * This operation moves the camera position to a destination preset.
	 * 
	 * @param presetIndex an {@link Integer} value representing the desired camera preset index.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to go to the camera preset by index.")
	public void goToPreset(@Description ("Integer number. Parameter to configure the camera preset index.") int presetIndex) throws IOException;
	
	/**
	 * This operation saves the current camera position as a preset.
	 * 
	 * @param presetIndex a {@link Integer} value representing the index where the camera should
	 *  			      save the current position as a preset.
	 * @param presetName  a String value representing the name of the preset.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to save the current camera position as a preset.")
	public void savePreset(@Description ("Integer number. Parameter to configure the camera preset index.") int presetIndex,
			@Description ("String. Parameter to configure the camera preset name.") String presetName) throws IOException;
	
	/**
	 * This operation removes a preset from an index.
	 * 
	 * @param presetIndex an {@link Integer} value representing the camera position to be removed.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to remove camera preset by index.")
	public void removePreset(@Description ("Integer number. Parameter to configure the camera preset index.") int presetIndex) throws IOException;
	
}
