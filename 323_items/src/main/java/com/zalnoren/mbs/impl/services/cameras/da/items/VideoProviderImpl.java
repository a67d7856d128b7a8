/*
 * Exposes a camera's video capabilities and stream URL through a VideoControl. The format and
 * protocol lists back the listed properties, while getVideoResolutions and getVideoURL are
 * operations. Each control call reports success, or its CameraException, through
 * updateHomeDeviceStatus and yields null after a failure. getVideoURL first normalizes its input
 * with CameraUtil.parseVideoURLInputMap and can hand the request to the CamerasManager for a
 * proxied URL.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.da.items.VideoProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class VideoProviderImpl extends CameraMetaDeviceClass implements VideoProvider {
	VideoControl cameraControl;
	private long cameraID;
	private CameraFIMProvider cameraFIMProvider;

	public VideoProviderImpl (VideoControl cameraControl, long cameraID,
		CameraFIMProvider cameraFIMProvider) {
		super (cameraFIMProvider);
		this.cameraControl = cameraControl;
		this.cameraID = cameraID;
		this.cameraFIMProvider = cameraFIMProvider;
	}

	/**
	 * No checkCamerasManager call comes before the control call here, and the same holds for
	 * getVideoProtocols.
	 */
	public String[] getVideoFormats () throws IOException {
		String[] formats = null;
		try {
			formats = cameraControl.getSupportedFormats ();
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return formats;
	}

	public String[] getVideoProtocols () throws IOException {
		String[] protocols = null;
		try {
			protocols = cameraControl.getSupportedProtocols ();
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return protocols;
	}

	/**
	 * format is passed through without a check, and the array comes straight from the control.
	 */
	public int[] getVideoResolutions (String format) throws IOException {
		checkCamerasManager ();
		int[] resolutions = null;
		try {
			resolutions = cameraControl.getSupportedResolutions (format);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return resolutions;
	}

	public String getVideoURL (boolean proxy, Map<String, String> props) throws IOException {
		checkCamerasManager ();
		// Parsing happens before the proxy branch, so both paths get the parsed map rather than
		// the caller's own.
		Map properties = CameraUtil.parseVideoURLInputMap (props);
		if (proxy) {
			CamerasManager cm = cameraFIMProvider.getCamerasManager ();
			if (cm == null)
				throw new IOException ("CamerasManager is not available!");

			try {
				// The literal 1 and this camera's id go with the parsed map. A CameraException
				// becomes an IOException, and updateHomeDeviceStatus is not called.
				return cm.getProxyURL (1, cameraID, properties);
			} catch (CameraException ce) {
				throw new IOException (ce.toString ());
			}
		}
		URL url = null;
		try {
			url = cameraControl.getVideoURL (properties);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		// A null URL, whether returned by the control or left after a failed call, becomes a null
		// string.
		return url == null ? null : url.toString ();
	}

	public String getDeviceClass () {
		return VideoProvider.class.getName ();
	}

	public String[] getPropertyNames () {
		return new String[] {"videoFormats", "videoProtocols"};
	}

	public String[] getOperationNames () {
		return new String[] {"getVideoResolutions", "getVideoURL"};
	}
}
