/*
 * Adapts the abstract camera driver to Mobotix cameras by mapping the numeric feature and action
 * codes of the base class onto calls to one MobotixDriverHelper, which builds camera URLs and
 * sends HTTP requests. That helper is created once per driver, so its pan/tilt coordinates and
 * request counter are shared by every camera. The bundle activator sets the availability flag on
 * start and stop.
 */
package com.zalnoren.mbs.impl.services.cameras.mobotix;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.AbstractCameraDriver;
import com.zalnoren.util.ref.Log;

import java.util.Map;

/**
 * Mobotix camera driver implementation.
 */
class MobotixDriver extends AbstractCameraDriver {

	/** Mobotix driver vendor name */
	private static final String VENDOR = "Mobotix";

	/** Mobotix driver version */
	private static final String VERSION = "Camera Integration SDK 1.0.1";

	/** Default image formats */
	private static final String[] DEFAULT_IMAGE_FORMATS = { "jpeg", "jpg" };

	/** Default video formats */
	private static final String[] DEFAULT_VIDEO_FORMATS = { "mjpeg", "activex" };

	/**
	 * Driver helper
	 */
	private MobotixDriverHelper helper;

	/**
	 * Indicates driver availability
	 */
	volatile boolean available;

	/**
	 * Constructor
	 * @param log Log instance to be used
	 */
	MobotixDriver(Log log) {
		super(VENDOR, VERSION);
		helper = new MobotixDriverHelper(log);
	}

	public void removeCamera(long cid) {
		super.removeCamera(cid);
	}

	protected boolean supports(Camera camera, int feature) {
		// Codes 1 and 2 (image and video URLs) are always supported. 60 is the sum of the move
		// actions 4+8+16+32 and 192 of the zoom actions 64+128; both are answered by probing the
		// camera's pan/tilt CGI, so each check costs one HTTP request.
		switch (feature) {
		case 1:
		case 2:
			return true;
		case 60:
		case 192:
			return helper.supportsPTZ(camera);
		default:
			return false;
		}
	}

	protected Object control(Camera camera, int action, Object param)
			throws CameraException {
		try {
			switch (action) {
			case 0:
				// An offline camera yields null rather than Boolean.FALSE.
				return helper.isOnline(camera) ? Boolean.TRUE : null;
			case 1:
				return helper.getImageURL(camera, (Map) param);
			case 2:
				return helper.getVideoURL(camera, (Map) param);
			case 4:
				helper.moveUp(camera);
				return null;
			case 8:
				helper.moveDown(camera);
				return null;
			case 16:
				helper.moveLeft(camera);
				return null;
			case 32:
				helper.moveRight(camera);
				return null;
			case 64:
				helper.zoomIn(camera);
				return null;
			case 128:
				helper.zoomOut(camera);
				return null;
			case 256:
				return DEFAULT_IMAGE_FORMATS;
			case 512:
				return DEFAULT_VIDEO_FORMATS;
			case 1024:
				return helper.getURLProtocols(camera);
			case 2048:
				return null;
			case 4096:
				return helper.getURLProtocols(camera);
			case 8192:
			default:
				return null;
			}
		} catch (CameraException ce) {
			// Camera and argument errors pass through unchanged; any other failure is wrapped with
			// code 1 and the camera id.
			throw ce;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Throwable t) {
			throw new CameraException("Error performing control of camera "
				+ camera.getCameraID(), 1, t);
		}
	}

	protected boolean isAvailable() {
		return available;
	}

	protected Map getCameraRawMetaInfo(Camera camera, Map params)
			throws CameraException {
		return helper.getCameraRawMetaInfo(camera, params);
	}

	protected int getCameraType() {
		return 1;
	}

}
