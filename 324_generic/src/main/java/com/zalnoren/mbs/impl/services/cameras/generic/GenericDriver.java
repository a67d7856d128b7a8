/*
 * Answers camera feature queries and control actions by integer code, passing each to
 * GenericHelper, which reads the camera's property map. supports() maps feature codes 1, 2, 60 and
 * 192 to the image, video, move and zoom checks. control() maps action 0 to the online check, 1
 * and 2 to URL building, 4 to 128 to PTZ HTTP requests, and 256 to 8192 to format, protocol and
 * resolution listings. Activator toggles the availability flag.
 */
package com.zalnoren.mbs.impl.services.cameras.generic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.AbstractCameraDriver;

import java.util.Map;

class GenericDriver extends AbstractCameraDriver {
    private static final String VENDOR = "Generic";

    private static final String VERSION = "1.0";

    /**
     * Volatile, so a value written by the bundle start or stop thread is seen by threads calling
     * isAvailable().
     */
    volatile boolean available = false;

    private GenericHelper helper = null;

    /**
     * Constructs an instance of <code>GenericDriver</code>.
     */
    protected GenericDriver() {
        super(VENDOR, VERSION);

        helper = new GenericHelper();
    }

    /**
     * Unknown feature codes give false. For example, feature 60 is true when any one of the up,
     * down, left or right URL properties is set.
     */
    protected boolean supports(Camera camera, int feature) {
        switch (feature) {
            case 1: {
                return helper.supportImage(camera);
            }

            case 2: {
                return helper.supportVideo(camera);
            }

            case 60: {
                return helper.supportMove(camera);
            }

            case 192: {
                return helper.supportZoom(camera);
            }
        }
        return false;
    }

    protected Object control(Camera camera, int action, Object param) throws CameraException {
        try {
            switch (action) {
                case 0: {
                    // An offline camera yields null rather than Boolean.FALSE.
                    return helper.isOnline(camera) ? Boolean.TRUE : null;
                }

                case 1: {
                    // A null param appends no query parameters. A param that is not a Map raises
                    // ClassCastException, which the catch-all below wraps.
                    return helper.getImageURL(camera, (Map) param);
                }

                case 2: {
                    return helper.getVideoURL(camera, (Map) param);
                }

                case 4: {
                    // The move and zoom cases return null after the request. The helper only logs
                    // param.
                    helper.move(camera, "up", "generic.ptz.up.url", param);
                    break;
                }

                case 8: {
                    helper.move(camera, "down", "generic.ptz.down.url", param);
                    break;
                }

                case 16: {
                    helper.move(camera, "left", "generic.ptz.left.url", param);
                    break;
                }

                case 32: {
                    helper.move(camera, "right", "generic.ptz.right.url", param);
                    break;
                }

                case 64: {
                    helper.zoom(camera, "in", "generic.ptz.in.url", param);
                    break;
                }

                case 128: {
                    helper.zoom(camera, "out", "generic.ptz.out.url", param);
                    break;
                }

                case 256: {
                    return helper.getImageFormats(camera);
                }

                case 4096: {
                    return helper.getImageProtocols(camera);
                }

                case 8192: {
                    return helper.getImageResolutions(camera);
                }

                case 512: {
                    return helper.getVideoFormats(camera);
                }

                case 1024: {
                    return helper.getVideoProtocols(camera);
                }

                case 2048: {
                    return helper.getVideoResolutions(camera);
                }
            }
        } catch (CameraException ce) {
            // CameraException and IllegalArgumentException pass through unwrapped.
            // IllegalArgumentException comes from a missing URL property or a malformed resolution
            // string.
            throw ce;
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Throwable t) {
            // Any other throwable, such as a ClassCastException from a bad param, becomes a
            // CameraException with code 1.
            throw new CameraException("Error performing control of camera " + 
                camera.getCameraID(), 1, t);
        }
        // Unknown action codes and the move and zoom cases return null.
        return null;
    }

    protected boolean isAvailable() {
        return available;
    }

    protected Map getCameraRawMetaInfo(Camera camera, Map params) throws CameraException {
        // No raw meta information is provided for any camera.
        return null;
    }

    /**
     * Returns type of cameras handled by this driver.
     * 
     * @return camera type
     */
    protected int getCameraType() {
        return 1;
    }
}
