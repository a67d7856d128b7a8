/*
 * Serves still images from a camera: it lists supported formats, protocols and resolutions and
 * builds image URLs by delegating to the StillImageControl given at construction. Each control
 * call reports null to the inherited updateHomeDeviceStatus on success and the CameraException on
 * failure, returning null instead of throwing. getImageURL can instead route through the
 * CamerasManager to obtain a proxy URL.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.da.items.ImageProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class ImageProviderImpl extends CameraMetaDeviceClass implements ImageProvider {
	

	private StillImageControl cameraControl;
	private long cameraId;
	private CameraFIMProvider cameraFIMProvider;
	
	
	public ImageProviderImpl(StillImageControl cc, long id, CameraFIMProvider fmpm) {
		
		super(fmpm);
		this.cameraControl = cc;
		this.cameraId = id;
		this.cameraFIMProvider = fmpm;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.ImageProvider#getImageFormats()
	 */
	public String[] getImageFormats() throws IOException {
		
		String[] formats = null;
		try {
			formats = cameraControl.getSupportedFormats();
			// A successful call passes null, so the inherited status handling sees no error.
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		return formats;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.ImageProvider#getImageProtocols()
	 */
	public String[] getImageProtocols() throws IOException {

		String[] protocols = null;
		try {
			protocols = cameraControl.getSupportedProtocols();
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		return protocols;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.ImageProvider#getImageResolutions(java.lang.String)
	 */
	public int[] getImageResolutions(String format) throws IOException {
		
		// Resolution and URL queries, unlike format and protocol queries, first call the inherited
		// checkCamerasManager.
		checkCamerasManager();
		
		int[] resolutions = null;

		try {
			resolutions = cameraControl.getSupportedResolutions(format);
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		return resolutions;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.ImageProvider#getImageURL(boolean, java.util.Map)
	 */
	public String getImageURL(boolean useProxy, Map<String, String> props) throws IOException {

		checkCamerasManager();
		
		// String width and height values become Integers here, so a malformed value throws before
		// any camera call is made.
		Map properties = CameraUtil.parseImageURLInputMap(props);
		
		if(useProxy) {
			// The manager is fetched on each call because it may be absent, and its absence is
			// reported as an IOException.
			CamerasManager cm = cameraFIMProvider.getCamerasManager();
			if(cm == null)
				throw new IOException("CamerasManager is not available!");

			try {
				// Returns the manager's proxy URL for this camera id and the converted properties,
				// skipping the direct camera path below.
				return cm.getProxyURL(2, cameraId, properties);
			}catch(CameraException ce) {
				// Proxy failures are rethrown with the same message, unlike direct failures below,
				// which end in a null return.
				throw new IOException(ce.getMessage());
			}
		}
		
		URL url = null;

		try {
			url = cameraControl.getImageURL(properties);
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		
		// Null when the control threw, since url is then never assigned.
		return url==null ? null : url.toString();
	}

	/**
	 * @see com.zalnoren.mbs.services.da.items.DeviceClass#getDeviceClass()
	 */
	public String getDeviceClass() {
		return ImageProvider.class.getName();
	}
	
	public String[] getPropertyNames() {
		return new String[] {"imageFormats", "imageProtocols"};
	}
	
	public String[] getOperationNames() {
		return new String[] {
				"getImageResolutions", 
				"getImageURL" 
				};
	}

}
