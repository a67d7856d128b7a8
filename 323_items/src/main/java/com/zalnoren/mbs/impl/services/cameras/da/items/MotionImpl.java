/*
 * Reports camera motion detection as a detector device. isDetected polls the MotionControl
 * directly. Motion-state events for this camera reach an OSGi EventHandler registered in the
 * constructor and are turned into true or false changes of the "detected" property through
 * HomeDeviceAdminSpi. A camera-removed event unregisters the handler.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of Detector.
 * 
 */
public class MotionImpl extends CameraMetaDeviceClass implements Detector, EventHandler {
	/**
	 * Values of camera.motion.state that signal a change; any other value is ignored.
	 */
	private static final String STARTED = "started";
	private static final String STOPPED = "stopped";
	private MotionControl cameraControl;
	private HomeDeviceAdminSpi homdeDeviceAdminSpi;
	private long cameraID;
	private HomeDeviceSpi homeDeviceSpi;
	private ServiceRegistration<EventHandler> eventHandlerSR;
	/**
	 * Holds the fixed attribute marking this detector as detecting motion; getAttributes returns
	 * this map itself, not a copy.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * Constructor 
	 * @param cameraControl
	 * @param homdeDeviceAdminSpi
	 * @param homeDeviceSpi
	 * @param cameraId
	 * @param cameraFIMProvider
	 */
	public MotionImpl(MotionControl cameraControl, HomeDeviceAdminSpi homdeDeviceAdminSpi, HomeDeviceSpi homeDeviceSpi, long cameraId, CameraFIMProvider cameraFIMProvider) {
		this.cameraControl = cameraControl;
		this.homdeDeviceAdminSpi = homdeDeviceAdminSpi;
		cameraID = cameraId;
		this.homeDeviceSpi = homeDeviceSpi;
		attributes.put("da.detector.detects", "motion");
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC, new String[] {"com/zalnoren/mbs/services/cameras/removed",
				"com/zalnoren/mbs/services/cameras/motion/state"});
		// Delivers only events whose camera.id matches this camera.
		props.put(EventConstants.EVENT_FILTER, "(camera.id=" + cameraId + ")");
		eventHandlerSR = cameraFIMProvider.getBundleContext().registerService(
				EventHandler.class, 
				this, 
				props);
	}

	
	public boolean isDetected() throws IOException {
		
		// Defaults to false, so after a CameraException is passed to updateHomeDeviceStatus,
		// callers see "not detected" rather than an error.
		boolean state = false;
		try {
			state = cameraControl.getState();
		}catch(CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		
		return state;
	}

	public String[] getPropertyNames() {
		return new String[]{"detected"};
	}
	public String getDeviceClass() {
		return Detector.class.getName();
	}
	
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	public void handleEvent(Event event) {
		String topic= event.getTopic();
		if ("com/zalnoren/mbs/services/cameras/motion/state".equals(topic)) {
			String motion = (String) event.getProperty("camera.motion.state");
			// Without an admin SPI no change can be announced, so the event is dropped.
			if (homdeDeviceAdminSpi == null) return;
			if (STARTED.equals(motion)) {
				// "started" announces detected as true and "stopped" announces it as false.
				homdeDeviceAdminSpi.deviceClassObjectPropertyChanged(homeDeviceSpi, this, getPropertyNames()[0], true);				
			} else if (STOPPED.equals(motion)) {
				homdeDeviceAdminSpi.deviceClassObjectPropertyChanged(homeDeviceSpi, this, getPropertyNames()[0], false);				
			}			
		} else if ("com/zalnoren/mbs/services/cameras/removed".equals(topic)) {
			// Stops events for the removed camera; nothing else in the object is cleared.
			eventHandlerSR.unregister();
		}		
	}

}
