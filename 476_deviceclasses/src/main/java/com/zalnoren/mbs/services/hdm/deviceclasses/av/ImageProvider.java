package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Interface representing an <code>Image</code> device.
 */
@Deprecated
public interface ImageProvider {
	
	/**
	 * Property keys for obtaining available image formats and protocols.
	 */
	public static final String PROPERTY_IMAGE_FORMATS				= "imageFormats";
	/**
	 * The string values of these keys are looked up by name, so changing one silently hides the
	 * property from existing clients.
	 */
	public static final String PROPERTY_IMAGE_PROTOCOLS				= "imageProtocols";
	
	/**
	 * Operation keys for obtaining image resolutions and for getting image URL.
	 */
	public static final String OPERATION_GET_IMAGE_RESOLUTIONS		= "getImageResolutions";
	/**
	 * Operation keys mirror the method names getImageResolutions and getImageURL, and the two
	 * should stay in step.
	 */
	public static final String OPERATION_GET_IMAGE_URL				= "getImageURL";
	
	/**
	 * Keys of properties for setting image format and image resolution to be used.
	 */
	public static final String IMAGE_FORMAT							= "image.format";
	/**
	 * The format values below are the ones expected under the "image.format" key in the props map
	 * given to getImageURL.
	 */
	public static final String IMAGE_FORMAT_BITMAP					= "bitmap";
	/**
	 * Format values are lowercase, so "JPEG" would not equal this constant under exact string
	 * comparison.
	 */
	public static final String IMAGE_FORMAT_JPEG					= "jpeg";
	
	/**
	 *A URL property is used to specify a protocol <code>(http)</code> and the security for the URL 
	 *if the <code>secure</code> parameter is set to TRUE an https URL is returned else http. 
	 */
	@Deprecated
	public static final String URL_PROTOCOL							= "url.protocol";
	/**
	 * The secure flag of getImageURL picks between these two values, https when it is true and
	 * http otherwise.
	 */
	public static final String PROTOCOL_HTTP						= "http";
	/**
	 * These are the only two protocol values that getImageProtocols is documented to return.
	 */
	public static final String PROTOCOL_HTTPS						= "https";
	
	/**
	 * Via this property one can specify the required format of the received content. This can be the MIME 
	 * type of the channel data or any other convenient type.
	 */
	public static final String URL_FORMAT							= "url.format";
	
	/**
	 * The String default is another capability from the map, which has to be ignored without triggering any error
	 */
	public static final String URL_DEFAULT							= "default";
	
	/**
	 * path to resource parameter 
	 */
	public static final String URL_PATH								= "path";
	
	
	/**
	 * Identifiers of image resolution that may be returned as an array value of image resolution capability
	 */
	public static final String RESOLUTION_WIDTH						= "width";
	/**
	 * Each resolution is a width and height pair, so a flat int array holds two entries per
	 * resolution, as in {640, 480, 320, 240}.
	 */
	public static final String RESOLUTION_HEIGHT					= "height";
	
	
	/**
	 *  Get available image formats.
	 *
	 * @return an array containing all available image formats.
	 * @throws HomeDeviceException if there is a problem obtaining the image formats.
	 */
	public String[] getImageFormats() throws HomeDeviceException;
	
	
	/**
	 *  Get available image protocols.
	 *  @return an array containing all available image protocols. Allowed values are "http" and "https".
	 * @throws HomeDeviceException if there is a problem obtaining the image protocols.
	 */
	public String[] getImageProtocols() throws HomeDeviceException;

	
	/**
	 * Get resolutions of the image for a given format.
	 *
	 * @param format format to be used for retrieving resolutions.
	 * @return an array containing image resolutions in format <code>{width, height}</code>
	 * @throws HomeDeviceException if there is a problem obtaining the image resolutions.
	 */
	public int[] getImageResolutions(String format) throws HomeDeviceException;
	
	/**
	 *Get the URL where the image provider with the specified properties can be accessed.
	 *@param secure a flag indicating if the result "url.protocol" is secure or not.
	 * @param props map containing information for  multiple image provider capabilities.
	 *@return the URL of the image provider.
	 *
	 *@throws HomeDeviceException if an error occurred.
	 */
	public String getImageURL(boolean secure, Map props) throws HomeDeviceException;
}
