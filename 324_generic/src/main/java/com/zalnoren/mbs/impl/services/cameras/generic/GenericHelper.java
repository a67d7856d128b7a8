package com.zalnoren.mbs.impl.services.cameras.generic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.mbs.services.cameras.util.HttpResponse;
import com.zalnoren.mbs.services.cameras.util.HttpUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Implement all camera-related operations (retrieve properties and capabilities, 
 * build image and video URLs, send PTZ requests).
 */
public class GenericHelper implements CameraConstants, GenericDriverConstants {
    public boolean isOnline(Camera camera) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("isOnline(" + camera.getCameraID() + ")");
        }

        // Always reports online; no request is made to the camera.
        return true;
    }

    public boolean supportImage(Camera camera) {
        return getCameraProperty(camera, "generic.image.url") != null;
    }

    /**
     * Returns camera supported image formats.
     * 
     * @param camera handler of camera to query
     * @return image formats supported by this camera
     */
    public String[] getImageFormats(Camera camera) {
        // Formats and protocols are only reported when an image URL is configured, so a format
        // without a URL still yields null.
        if (!supportImage(camera)) {
            return null;
        }

        String format = getCameraProperty(camera, "generic.image.format");
        if (format == null) {
            return DEFAULT_IMAGE_FORMATS;
        }
        return new String[] { format };
    }

    /**
     * Retrieves resolutions supported by this camera for image stream.
     * 
     * @param camera
     * @return supported image resolutions
     */
    public int[] getImageResolutions(Camera camera) {
        if (!supportImage(camera)) {
            return null;
        }

        // Unlike formats, there is no default resolution; an absent property gives null.
        String resolution = getCameraProperty(camera, "generic.image.resolution");
        if (resolution != null) {
            return parseResolution(resolution);
        }
        return null;
    }

    public String[] getImageProtocols(Camera camera) {
        if (!supportImage(camera)) {
            return null;
        }

        String protocol = getCameraProperty(camera, "generic.image.protocol");
        if (protocol == null) {
            return DEFAULT_IMAGE_PROTOCOL;
        }
        return new String[] { protocol };
    }

    public URL getImageURL(Camera camera, Map props) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("getImageURL(" + camera.getCameraID() + "," + props + ")");
        }

        URL url = generateURL(camera, "generic.image.url", props);
        if (Logger.isDebugOn()) {
            Logger.debug("Image URL: " + url);
        }
        return url;
    }

    public boolean supportVideo(Camera camera) {
        return getCameraProperty(camera, "generic.video.url") != null;
    }

    /**
     * Returns true if the camera has a support for optical 
     * zoom feature.
     * 
     * @param camera
     * @return indication about zoom feature support.
     */
    public boolean supportZoom(Camera camera) {
        return getCameraProperty(camera, "generic.ptz.in.url") != null || 
            getCameraProperty(camera, "generic.ptz.out.url") != null;
    }

    /**
     * Returns true if the camera has a support for feature
     * to move right, left, up or down.
     * 
     * @param camera
     * @return indication about device feature to move
     */
    public boolean supportMove(Camera camera) {
        return getCameraProperty(camera, "generic.ptz.up.url") != null || 
            getCameraProperty(camera, "generic.ptz.down.url") != null || 
            getCameraProperty(camera, "generic.ptz.left.url") != null || 
            getCameraProperty(camera, "generic.ptz.right.url") != null;
    }

    /**
     * Returns camera supported video formats.
     * 
     * @param camera handler of camera to query
     * @return video formats supported by this camera
     */
    public String[] getVideoFormats(Camera camera) {
        if (!supportVideo(camera)) {
            return null;
        }

        String format = getCameraProperty(camera, "generic.video.format");
        if (format == null) {
            return DEFAULT_VIDEO_FORMATS;
        }
        return new String[] { format };
    }

    /**
     * Retrieves resolutions supported by this camera for video stream.
     * 
     * @param camera
     * @return supported video resolutions
     */
    public int[] getVideoResolutions(Camera camera) {
        if (!supportVideo(camera)) {
            return null;
        }

        String resolution = getCameraProperty(camera, "generic.video.resolution");
        if (resolution != null) {
            return parseResolution(resolution);
        }
        return null;
    }

    public String[] getVideoProtocols(Camera camera) {
        if (!supportVideo(camera)) {
            return null;
        }

        String protocol = getCameraProperty(camera, "generic.video.protocol");
        if (protocol == null) {
            return DEFAULT_VIDEO_PROTOCOL;
        }
        return new String[] { protocol };
    }

    /**
     * Returns URL for accessing video stream of provided camera.
     * 
     * @param camera handler of camera to get video url from
     * @param props video properties appended to the URL as query parameters
     * @return video url
     * @throws CameraException if the URL cannot be constructed
     */
    public URL getVideoURL(Camera camera, Map props) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("getVideoURL(" + camera.getCameraID() + "," + props + ")");
        }

        URL url = generateURL(camera, "generic.video.url", props);
        if (Logger.isDebugOn()) {
            Logger.debug("Video URL: " + url);
        }
        return url;
    }

    /**
     * The direction is used only in the debug message; the URL under urlKey alone decides the
     * request, and param is not sent.
     */
    public void zoom(Camera camera, String direction, String urlKey, 
        Object param) throws CameraException {

        if (Logger.isDebugOn()) {
            Logger.debug("zoom(" + camera.getCameraID() + "," + direction + "," + urlKey + "," + param + ")");
        }

        processURI(camera, urlKey, param);
    }

    public void move(Camera camera, String direction, String urlKey, 
        Object param) throws CameraException {

        if (Logger.isDebugOn()) {
            Logger.debug("move(" + camera.getCameraID() + "," + direction + "," + urlKey + "," + param + ")");
        }

        processURI(camera, urlKey, param);
    }

    /**
     * Gets value of camera property with the given key.
     * 
     * @param camera
     * @return string with property value
     */
    private String getCameraProperty(Camera camera, String key) {
        // Throws ClassCastException if the property is present but not a String.
        return (String) camera.getProperties().get(key);
    }

    /**
     * Parses resolution.
     * @param resolution
     * @return resolution
     */
    private int[] parseResolution(String resolution) {
        // Splits on the first "x", so "640x480" gives {640, 480}; any parse failure becomes
        // IllegalArgumentException with the original text.
        int index = resolution.indexOf("x");

        if (index == -1) {
            throw new IllegalArgumentException("Invalid resolution: " + resolution);
        } else {
            try {
                int[] res = new int[2];
                res[0] = Integer.parseInt(resolution.substring(0, index));
                res[1] = Integer.parseInt(resolution.substring(index + 1));
                return res;
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid resolution: " + 
                    resolution);
            }
        }
    }

    /**
     * Builds an absolute URL directly, or a camera-relative one via CameraUtil.
     */
    private URL generateURL(Camera camera, String urlKey, Map props) 
        throws CameraException {

        String urlString = getCameraProperty(camera, urlKey);

        if (urlString == null) {
            throw new IllegalArgumentException("Missing " + urlKey + " property");
        }

        try {
            URL url = null;

            // Values containing "://" are treated as absolute URLs; anything else is resolved
            // against the camera by CameraUtil.
            if (urlString.indexOf("://") != -1) {
                urlString = (props != null) ? appendURIParams(urlString, props) : urlString;
                url = new URL(urlString);
            } else {
                urlString = (props != null) ? appendURIParams(urlString, props) : urlString;
                url = CameraUtil.createURI(camera, urlString);
            }
            return url;
        } catch (IOException e) {
            throw new CameraException("Cannot construct URL", 3, e);
        }
    }

    private static final String appendURIParams(String uri, Map map) {
        // Continues an existing query string with '&', so "a?x=1" plus {y:2} gives "a?x=1&y=2".
        char separator = (uri.indexOf("?") != -1) ? '&' : '?';
        StringBuilder sb = new StringBuilder(uri);
        if (map != null) {
            String key, val;
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                key = (String) i.next();
                // Throws NullPointerException if a map value is null; parameter order follows the
                // map's key iteration.
                val = map.get(key).toString();
                sb.append(separator).append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(val));
                separator = '&';
            }
        }
        return sb.toString();
    }

    private String processURI(Camera camera, String urlKey, Object param) 
        throws CameraException {

        String uri = getCameraProperty(camera, urlKey);

        if (uri == null) {
            throw new IllegalArgumentException("Missing " + urlKey + " property");
        }

        if (Logger.isDebugOn()) {
            Logger.debug("Process URI: " + uri);
        }

        // The response body is returned but both callers ignore it.
        HttpResponse response = HttpUtil.processURI(camera, uri);
        return response.getContentAsString();
    }
}
