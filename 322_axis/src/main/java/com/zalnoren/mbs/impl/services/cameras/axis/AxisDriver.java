/*
 * Maps the numeric feature and action codes of the generic camera driver base class onto calls to
 * one AxisDriverHelper, which does the camera work. control casts each action's parameter to the
 * type that action needs and returns null for actions with no result. Availability is a volatile
 * flag set by the bundle activator.
 */
package com.zalnoren.mbs.impl.services.cameras.axis;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateCallback;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.spi.AbstractCameraDriver;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.util.Map;

import org.osgi.framework.BundleContext;

class AxisDriver extends AbstractCameraDriver {

	private static final String VENDOR = "Axis";
	private static final String VERSION = "VAPIX v2";

	// real isAvailable is updated by activator
	volatile boolean available = false;
	
	private AxisDriverHelper helper;
	
	protected AxisDriver(Log log, BundleContext bc) {
		super(VENDOR, VERSION);
		super.setBundleContext(bc);
		this.helper = new AxisDriverHelper(log);
	}
	
	public void removeCamera(long cid) {
		super.removeCamera(cid);
		helper.removeCamera(cid);
	}
	
	protected Map readCameraInfo(Camera camera) {
		return this.helper.readCameraInfo(camera);
	}

	protected boolean supports(Camera camera, int feature) {
		// Codes 1 and 2 and the firmware-update code are offered for every camera. The PTZ, preset
		// and stream-profile codes depend on what the helper finds on that camera, and any other
		// code returns false.
		switch (feature) {
		case 1:
		case 2:
			return true;
		// PTZ related features
		case 60:
		case 192:
			return helper.supportsPTZ(camera);
		// firmware update
		case 19000:
			return true;
		// presets
		case 16384:
			return helper.supportsPresets(camera);
		// stream profiles
		case 17000:
			return helper.supportsProfiles(camera);
		}
		return false;
	}

	protected Object control(Camera camera, int action, Object param) throws CameraException {
		try {
			switch (action) {
			case 0:
				// Returns Boolean.TRUE when the camera is online but null, not Boolean.FALSE, when
				// it is offline, so callers must test for null.
				return helper.isOnline(camera) ? Boolean.TRUE : null;
			case 1:
				return helper.getImageURL(camera, (Map) param);
			case 2:
				return helper.getVideoURL(camera, (Map) param);
			case 8:
				helper.moveDown(camera);
				return null;
			case 4:
				helper.moveUp(camera);
				return null;
			case 16:
				helper.moveLeft(camera);
				return null;
			case 32:
				helper.moveRight(camera);
				return null;
			case 64:
				helper.zoomIn(camera, (Integer) param);
				return null;
			case 128:
				helper.zoomOut(camera, (Integer) param);
				return null;
			case 256:
				return helper.getImageFormats(camera);
			case 512:
				return helper.getVideoFormats(camera);
			case 8192:
				return helper.getImageResolutions(camera, (String) param);
			case 2048:
				return helper.getVideoResolutions(camera, (String) param);
			case 1024:
				return helper.getVideoProtocols(camera);
			case 4096:
				return helper.getImageProtocols(camera);
			case 16385:
				return new Integer(helper.presetsMaxCount(camera));
			case 16386:
				return helper.presetList(camera);
			case 16387:
				return helper.presetListNames(camera);
			case 16388:
				helper.presetGoto(camera, (Integer) param);
				// This break leaves the switch and reaches the final return null, the same result
				// as the other actions that return nothing.
				break;
			case 16390: {
				// Accepts either a bare Integer index or an Object[] holding an index and an
				// optional name. For example, {3, "Door"} saves preset 3 named Door, while Integer
				// 5 saves preset 5 with a null name.
				int presetIndex = -1;
				String presetName = null;
				if (param instanceof Object[]) {
					Object[] p = (Object[]) param;
					presetIndex = ((Integer) p[0]).intValue();
					if (p.length > 1) {
						presetName = (String) p[1];
					}
				} else {
					presetIndex = ((Integer) param).intValue();
				}
				helper.presetSave(camera, presetIndex, presetName);
			}
				return null;
			case 16391:
				helper.presetRemove(camera, (Integer) param);
				return null;
			case 17001:
				return helper.readStreamProfiles(camera);
			case 17002:
				helper.updateStreamProfile(camera, (StreamProfile) param);
				return null;
			case 19001: {
				// Expects a two-element array: the callback first, then the firmware file.
				Object[] p = (Object[]) param;
				helper.startFirmwareUpdate(camera, (FirmwareUpdateCallback) p[0], (File) p[1]);
				return null;
			}
			} // end switch
			return null;
		} catch (CameraException ce) {
			throw ce;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new CameraException("Error performing control of camera " + camera.getCameraID(),
					1, t);
		}
	}

	protected boolean isAvailable() {
		return this.available;
	}

	protected Map getCameraRawMetaInfo(Camera camera, Map params) throws CameraException {
		return helper.getCameraRawMetaInfo(camera, params);
	}

    protected int getCameraType() {
        return 1;
    }

}
