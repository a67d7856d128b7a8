/*
 * Adapts the generic camera driver base to Panasonic cameras by turning numeric capability and
 * operation codes into calls on three helpers that share one access helper. supports answers
 * capability queries, and control dispatches operations, casts their parameters and folds every
 * failure into CameraException or IllegalArgumentException. The available flag read by isAvailable
 * is set true by the bundle activator when it hands out the driver and false when the bundle
 * stops.
 */
package com.zalnoren.mbs.impl.services.cameras.panasonic;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.AbstractCameraDriver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Panasonic camera driver, which provides access to all Panasonic camera configurations already
 * connected to the GW.
 */
public class PanasonicDriver extends AbstractCameraDriver {

	/**
	 * The vendor name.
	 */
	private static final String VENDOR = "Panasonic";

	/**
	 * The default version of the Panasonic driver.
	 */
	private static final String VERSION = "CGI Interface v4.3";

	/**
	 * Flag for temporarily offline state.
	 */
	volatile boolean available = false;

	private PanasonicDriverControlHelper controlHelper;

	private PanasonicDriverImageHelper imageHelper;

	private PanasonicDriverAccessHelper accessHelper;

	/**
	 * Creates panasonicDriver for GW
	 */
	public PanasonicDriver() {
		// The access helper must exist before the image and control helpers are built, because
		// both receive this same instance and issue their camera requests through it.
		super(VENDOR, VERSION);
		accessHelper = new PanasonicDriverAccessHelper();
		imageHelper = new PanasonicDriverImageHelper(accessHelper);
		controlHelper = new PanasonicDriverControlHelper(accessHelper);
	}

	/**
	 * Repeats the superclass method functionality.
	 */
	public void removeCamera(long cid) {
		super.removeCamera(cid);
	}

	/**
	 * Driver specific camera info.<br>
	 * Finds the Panasonic hardware and firmware versions.
	 * 
	 * @see PanasonicDriverAccessHelper#readCameraInfo(Camera)
	 */
	protected Map readCameraInfo(Camera panasonicCamera) {
		return accessHelper.readCameraInfo(panasonicCamera);
	}

	protected Map getCameraRawMetaInfo(Camera panasonicCamera, Map props) throws CameraException {
		try {
			// A CameraException from the helper passes through unchanged; only an IOException is
			// wrapped here, with code 1.
			return accessHelper.getCameraRawMetaInfo(panasonicCamera);
		} catch (IOException ioe) {
			throw new CameraException("The camera raw meta info cannot be collected!",
					1, ioe);
		}
	}

	protected boolean isAvailable() {
		return available;
	}

	protected boolean supports(Camera panasonicCamera, int SUPPORTED_OP) {
		switch (SUPPORTED_OP) {
		// Codes 1 and 2 are the image and video URL operations that control serves through the
		// image helper, so they are reported supported for any camera.
		case 1:
		case 2:
			return true;
		// all move directions
		case 60:
			// 60 is the sum of the move codes 4, 8, 16 and 32 that control handles, so one model
			// query answers for all four directions.
			return accessHelper.isMoveSupported(panasonicCamera);
		// zoom in and out
		case 192:
			// 192 is the sum of the zoom codes 64 and 128 handled in control.
			return accessHelper.isZoomSupported(panasonicCamera);
		case 16384:
			return accessHelper.isMoveSupported(panasonicCamera);
		default:
			return false;
		}
	}

	protected Object control(Camera panasonicCamera, int OPERATION_TYPE, Object params) throws CameraException {
		try {
			switch (OPERATION_TYPE) {
			case 0:
				// An offline camera yields null rather than Boolean.FALSE; a CameraException from
				// the probe is not swallowed and leaves through the first catch below.
				return accessHelper.isOnline(panasonicCamera) ? Boolean.TRUE : null;
			case 1:
				// params must be a Map here; any other type raises ClassCastException, which the
				// Throwable clause wraps with code 1.
				return imageHelper.getImageURL(panasonicCamera, (Map) params);
			case 2:
				return imageHelper.getVideoURL(panasonicCamera, (Map) params);
			case 8192:
				return accessHelper.getImageResolutions(panasonicCamera, (String) params);
			case 256:
				// The single still format matches getImageResolutions, which accepts only "jpeg".
				return new String[] { "jpeg" };
			case 4096:
				return accessHelper.getImageProtocols(panasonicCamera);
			case 2048:
				return accessHelper.getVideoResolutions(panasonicCamera, (String) params);
			case 512:
				return accessHelper.getVideoFormats(panasonicCamera);
			case 1024:
				return accessHelper.getVideoProtocols(panasonicCamera);
			case 4:
				controlHelper.moveUp(panasonicCamera, (Integer) params);
				return null;
			case 8:
				controlHelper.moveDown(panasonicCamera, (Integer) params);
				return null;
			case 16:
				controlHelper.moveLeft(panasonicCamera, (Integer) params);
				return null;
			case 32:
				controlHelper.moveRight(panasonicCamera, (Integer) params);
				return null;
			case 64:
				controlHelper.zoomIn(panasonicCamera);
				return null;
			case 128:
				controlHelper.zoomOut(panasonicCamera);
				return null;
			case 16385:
				return new Integer(accessHelper.presetsMaxCount(panasonicCamera));
			case 16386:
				return accessHelper.presetList(panasonicCamera);
			case 16387:
				return accessHelper.presetListNames(panasonicCamera);
			case 16388:
				accessHelper.presetGoto(panasonicCamera, (Integer) params);
				return null;
			case 16390:
				// params is either an Integer index or an Object[] whose first item is the Integer
				// index and whose optional second item is the name. For example {2, "Door"} saves
				// slot 2 as "Door", while a bare 2 passes a null name that the helper turns into
				// "Preset2".
				int index = -1;
				String name = null;
				if (params instanceof Object[]) {
					Object[] p = (Object[]) params;
					index = ((Integer) p[0]).intValue();
					if(p.length>1) {
						name = (String)p[1];
					}
				} else {
					index = ((Integer) params).intValue();
				}
				
				accessHelper.presetSave(panasonicCamera, index, name);
				return null;
			case 16391:
				accessHelper.presetRemove(panasonicCamera, ((Integer) params).intValue());
				return null;
			default:
				// Unknown operation codes are ignored and answered with null instead of an error.
				return null;
			}
		} catch (CameraException ce) {
			throw ce;
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (MalformedURLException mue) {
			throw new CameraException("Cannot construct URL", 3, mue);
		} catch (Throwable t) {
			throw new CameraException("Error performing control of camera: " + panasonicCamera.getCameraID(),
					1, t);
		}
	}

	/**
	 * This camera driver takes control of IP cameras - cameras that connect to a network via an IP
	 * address.
	 */
	protected int getCameraType() {
		return 1;
	}

}
