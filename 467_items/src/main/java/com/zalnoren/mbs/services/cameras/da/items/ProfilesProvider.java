package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

/**
 * This device class provides support for camera stream profiles control.
 * 
 */
@Item
@Name ("Camera Profiles Provider")
@Version ("1.0.0")
@Description ("This device class provides support for camera stream profiles control.")
public interface ProfilesProvider extends FunctionalItem {
	
	/**
	 * Represents the video type.
	 */
	public static final String VIDEO_TYPE = "video";

	/**
	 * Represents the image type.
	 */
	public static final String IMAGE_TYPE = "image";
	
	/**
	 * Represents the name property.
	 */
	public static final String NAME = "name";
	
	/**
	 * Represents the type property.
	 */
	public static final String TYPE = "type";
	
	/**
	 * Represents the encoding property
	 */

	public static final String ENCODING = "encoding";
	
	/**
	 * Represents the resolution property
	 */
	public static final String RESOLUTION = "resolution";
	
	/**
	 * Represents the frames per second property
	 */
	public static final String FPS = "fps";
	
	/**
	 * Represents the compression property
	 */
	public static final String COMPRESSION = "compression";
	
	/**
	 * Represents the quality property
	 */
	public static final String QUALITY = "quality";
	
	/**
	 * Represents the bitrate property
	 */
	public static final String BITRATE = "bitrate";
		
	/**
	 * Operation to list profile names
	 */
	public static final String OPERATION_LIST_PROFILE_NAMES = "listStreamProfiles";
	
	/**
	 * Operation to get profile
	 */
	public static final String OPERATION_GET_PROFILE = "getStreamProfile";
	
	/**
	 * Operation to update profile
	 */
	public static final String OPERATION_UPDATE_PROFILE = "updateStreamProfile";
		
	/**
	 * This operation return the available profiles names.
	 * 
	 * @param filter a {@link Map} containing filter elements by which user wants to get
	 *               the filtered profiles. 
	 * @return a String[] representing the profile names.
	 * @throws IOException a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to list available profiles names.")
	public String[] listStreamProfiles(@Description ("Filter settings.") Map<String, String> filter) throws IOException;
	
	/**
	 * This operation returns a {@link Map} of settings of the desired profile by name.
	 * 
	 * @param profileName a String representing the profile name which user wants 
	 * 					  to obtain the settings.
	 * @return a {@link Map} representing the settings of the desired profile.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to get stream profile settings.")
	public Map<String, String> getStreamProfile(@Description ("Stream profile name") String profileName) throws IOException;
	
	/**
	 * This operation update the profile with corresponding name with settings.
	 * 
	 * @param profileName a String representing the profile name which user wants to update.
	 * @param profileSettings a {@link Map} representing the settings which user wants to update.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description ("Operation to update stream profile settings.")
	public void updateStreamProfile(@Description ("Stream profile name") String profileName,
		@Description ("Stream profiles settings.") Map<String, String> profileSettings) throws IOException;
	
}
