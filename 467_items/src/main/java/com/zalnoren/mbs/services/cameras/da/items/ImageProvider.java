package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

/**
 * This device class provides support for images.
 * 
 */
@Item
@Name ("Camera Image Provider")
@Version ("1.0.0")
@Description ("Provides support for images.")
public interface ImageProvider extends FunctionalItem {

	
	/**
	 * Represents the supported image formats.
	 */
	@Property
	@Description("Represents the supported image formats.")
	public static final String PROPERTY_IMAGE_FORMATS = "imageFormats";
	
	
	/**
	 * Represents the supported protocols to get the images.
	 */
	@Property
	@Description("Represents the supported protocols to get the images.")
	public static final String PROPERTY_IMAGE_PROTOCOLS = "imageProtocols";
	
	/**
	 * Operation to get image resolutions
	 */
	public static final String OPERATION_GET_IMAGE_RESOLUTIONS = "getImageResolutions";
	
	/**
	 * Operation to get image url
	 */
	public static final String OPERATION_GET_IMAGE_URL = "getImageURL";

	
	/**
	 * Represents image format property name.
	 */
	public static final String IMAGE_FORMAT = "image.format";
	
	/**
	 * Represents bitmap image format.
	 */
	public static final String IMAGE_FORMAT_BITMAP = "bitmap";

	/**
	 * Represents jpeg image format.
	 */
	public static final String IMAGE_FORMAT_JPEG = "jpeg";

	/**
	 * Represents http protocol used to get the image.
	 */
	public static final String PROTOCOL_HTTP = "http";
	
	/**
	 * Represents https protocol used to get the image.
	 */
	public static final String PROTOCOL_HTTPS = "https";

	/**
	 * Represents the image url format property name.
	 */
	public static final String URL_FORMAT = "url.format";
	
	/**
	 * Set up image url format as default.
	 */
	public static final String URL_DEFAULT = "default";
	
	/**
	 * Set up image url as path.
	 */
	public static final String URL_PATH = "path";

	/**
	 * Represents the resolution width property name.
	 */
	public static final String RESOLUTION_WIDTH = "width";

	/**
	 * Represents the resolution height property name.
	 */
	public static final String RESOLUTION_HEIGHT = "height";

	/**
	 * This operation returns the supported image formats.
	 * 
	 * @return String[] representing the supported formats.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	public String[] getImageFormats() throws IOException;

	/**
	 * This operation returns the supported image protocols.
	 * 
	 * @return String[] representing the supported protocols.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	public String[] getImageProtocols() throws IOException;
	
	/**
	 * This operation returns the supported image resolutions.
	 * 
	 * @param format a String representing the selected format.
	 * @return int[] representing the supported resolutions. 
	 * The resolution width is on the array index i, the height is on the index i+1.
	 * @throws IOException if a problem occurred during the get operation.
	 */
	@Operation
	@Description("Returns the supported image resolutions. The resolution width is on the array index i, the height is on the index i+1.")
	public int[] getImageResolutions(@Description("The image format.") String format) throws IOException;
	
	/**
	 * This operation returns an url that provides an access to a specific image.
	 * Parameters are suggested according to the device class properties and not mandatory.
	 * 
	 * @param proxyRequest false value if the URL should be directed to the device;
	 *        True value if a proxy URL should be provided for the request.
	 * @param parameters a {@link Map} representing a list of parameters.
 	 * @return a String representing the image  url.
	 * @throws IOException if a problem occurred during the operation call.
	 */
	@Operation
	@Description("Returns an URL that provides an access to the image.")
	public String getImageURL(@Description("True value requests a proxy URL, false otherwise.") boolean proxyRequest,
			@Description("A set of properties.") Map<String, String> parameters) throws IOException;
	
}
