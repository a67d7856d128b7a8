/*
 * Publishes camera lifecycle, status and control-change events on topics under
 * com/zalnoren/mbs/services/cameras, each carrying the camera id as a Long under "camera.id". The
 * constructor fills a status-to-label table and opens an EventAdmin tracker. Each post looks up
 * EventAdmin at call time and, if none is registered, logs a warning and drops the event. Status
 * events also carry the status, an optional error code and message, and a readable label from the
 * table.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.eventadmin.EventProperties;

import java.util.Dictionary;
import java.util.HashMap;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Used for posting cameras events.
 */
public class EventsManager {

    private ServiceTracker eventTracker;
    /**
     * Static but refilled by every constructor. It maps CameraConstants status values to the
     * labels used in logs and in the camera.status.str property.
     */
    private static HashMap statusStringTable;
    
	/**
	 * @param bc
	 */
	public EventsManager(BundleContext bc) {
		statusStringTable = new HashMap();
		statusStringTable.put(CameraConstants.CAMERA_STATUS_ERROR,    "error");
		statusStringTable.put(CameraConstants.CAMERA_STATUS_NO_DRIVER,"missing driver");
		statusStringTable.put(CameraConstants.CAMERA_STATUS_OFFLINE, "offline");
		statusStringTable.put(CameraConstants.CAMERA_STATUS_ONLINE,   "online");
		statusStringTable.put(CameraConstants.CAMERA_STATUS_UNDEFINED,"undefined");
		statusStringTable.put(CameraConstants.CAMERA_STATUS_FIRMWARE_UPDATE, "firmware update");

		eventTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
		eventTracker.open();
	}
	
	/**
	 * Releases resources
	 */
	public void close() {
		// Once the tracker is closed it returns no EventAdmin, so later posts are dropped with a
		// warning.
		eventTracker.close();
	}
	
	public void cameraAdded(long cid) {
		Logger.info("Posting camera added event. CameraID: " + cid, null);
		Dictionary properties = createProperties(cid);
		postEvent("com/zalnoren/mbs/services/cameras/added", cid, properties);
	}
	
	public void cameraRemoved(long cid) {
		Logger.info("Posting camera removed event. CameraID: " + cid, null);
		Dictionary properties = createProperties(cid);
		postEvent("com/zalnoren/mbs/services/cameras/removed", cid, properties);
	}
	
	public void cameraUpdated(long cid) {
		Logger.info("Posting camera updated event. CameraID: " + cid, null);
		Dictionary properties = createProperties(cid);
		postEvent("com/zalnoren/mbs/services/cameras/updated", cid, properties);
	}
	
	public void cameraStatusUpdated(long cid, Integer status, Integer errCode, String error) {
		// An unmapped or null status gives a null label, which is logged as "null"; the event is
		// still posted.
		String statusString = (String)statusStringTable.get(status);
		Logger.info("Posting camera status event. CameraID: " + cid + ". Status: " + statusString, null);
		Dictionary properties = createStatusProperties(cid, status, errCode, error);
		postEvent("com/zalnoren/mbs/services/cameras/status", cid, properties);
	}
	
	public void cameraControlsUpdated(long cid, Integer controlEvent, Class cameraControlClass) {
		Logger.info("Posting camera controls updated event. CameraID: " + cid + 
    				" Control class: " + cameraControlClass, null);
		EventProperties properties = new EventProperties();
		// controlEvent and the Class object are passed through as given, so listeners receive the
		// Class itself rather than its name.
		properties.put("camera.id", new Long(cid));		
		properties.put("camera.control.type", controlEvent);
        properties.put("camera.control.class", cameraControlClass);
		postEvent("com/zalnoren/mbs/services/cameras/controls", cid, properties);
	}
	
	// ********** Internal Implementation ********************
	
	private void postEvent(String topic, long cid, Dictionary properties) {
		// Looked up on every post, so EventAdmin can appear or disappear between calls.
		EventAdmin eventAdmin = (EventAdmin) eventTracker.getService();
		if (eventAdmin == null) {
			Logger.warning("Missing EventAdmin. Skip posting cameras events", null);
			return;
		}
        Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}
	
	private static Dictionary createProperties(long cid) {
		EventProperties properties = new EventProperties();
		properties.put("camera.id", new Long(cid));
		return properties;
	}
	
	private static Dictionary createStatusProperties(long cid, Integer status, 
			Integer errorCode, String error) {
		Dictionary properties = createProperties(cid); 
		properties.put("camera.status", status);
		// The error code is included only together with a non-null message; an error code given
		// with a null message is left out.
		if(error != null) {
			properties.put("camera.error.code", errorCode);
			properties.put("camera.error.msg", error);
		}
		// A label is added only for mapped statuses; for example, CAMERA_STATUS_ONLINE adds
		// "online", while an unmapped value adds nothing.
		String statusString = (String)statusStringTable.get(status);
		if(statusString != null) {
			properties.put("camera.status.str", statusString);
		}
		return properties;
	}

}
