package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.net.URL;
import java.util.Map;

/**
 * An extension of the CameraControl interface for representing the
 * capturing of high quality still images. Cameras that support this
 * service, are capable of returning a still image in full size and quality.
 *
 */
public interface StillImageControl extends CameraControl {

    /** The format of the image is JPEG. That means that it is compressed*/
    public static final String FORMAT_JPEG = "jpeg";

    /** The format of the image is BITMAP. That means that it is raw image ot been compressed*/
    public static final String FORMAT_BITMAP = "bitmap";

    /** What format for the image to be returned {@link StillImageControl#FORMAT_BITMAP} or
     * {@link StillImageControl#FORMAT_JPEG} */
    public static final String IMAGE_FORMAT = "image.format";

    /** The width of the image to be returned from the device */
    public static final String WIDTH = "width";

    /** The height of the image to be returned from the device */
    public static final String HEIGHT = "height";

    /**
     * Returns the url where the high res image can be downloaded from.
     *
     * Note: the streamProps are just hints and can be null. If there is <code>null</code>
     * they will not be used.
     *
     * @param streamProps. The stream properties for the stream. The top level properties are listed in {@link StreamProfile} class
     * @return URL where thke stream for the props can be found
     * @throws CameraException if the operation fails in the protocol layer other than because
     * of communication trouble.
     */
    URL getImageURL(Map streamProps) throws CameraException;

    /**
     * Get the list supported formats for the images taken by the device.
     * @return the list of supported formats for the images taken by the device
     * @throws CameraException if the operation fails in the protocol layer other than because
     * of communication trouble.
     */
    public String[] getSupportedFormats() throws CameraException;

    /**
     * Get the list of supported resolutions for the specified format of the images taken by the device.
     * @param format the format
     * @return the list of supported resolutions for the supplied format
     * @throws CameraException if the operation fails in the protocol layer other than because
     * of communication trouble.
     */
    public int[] getSupportedResolutions(String format) throws CameraException;

    /**
     * Get the list of supported protocols with supplied formats.
     * @return the list of supported protocols with supplied formats of this Video
     *
     * @throws CameraException if the operation fails in the protocol layer other than because
     * of communication trouble.
     */
    public String[] getSupportedProtocols() throws CameraException;

}
