/*
 * Receives camera events from the OSGi event service and turns each one into a call on the camera
 * manager given at construction. open() registers this object as an EventHandler for six camera
 * topics, and close() withdraws that registration; both run under the same lock. Each delivered
 * event goes through PrivilegedRunner, comes back through dispatchPrivileged, and reaches
 * processEvent. processEvent reads the camera id and picks the manager method from the event
 * topic. Exceptions from delivery and from processing are logged and never rethrown.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Used to handle the cameras events.
 * 
 */
final class CameraEventHandler
implements EventHandler, PrivilegedDispatcher {
	/* camerasRegister used for hadling all camera's events */
	private CameraHomeDeviceManager camerasRegister;
	/* mutex for handlerReg and closed */
	private Object lock;
	/* register of the events handler for the cameras */
	private ServiceRegistration handlerReg;
	/* used to register the event handler service and read its properties */
	private BundleContext bc;
	/* indicates if the handler is closed */
	private boolean closed;

	/**
	 * Operation code passed to PrivilegedRunner; dispatchPrivileged acts only when the type equals
	 * this value.
	 */
	private static final int HANDLE_EVENT = 0;

	/**
	 * Creates a new instance.
	 * @param bc bundle context
	 * @param camerasRegister the manager notified about camera events
	 */
	public CameraEventHandler(BundleContext bc, CameraHomeDeviceManager camerasRegister) {
		this.lock = new Object();
		this.bc = bc;
		this.camerasRegister = camerasRegister;
	}

	/**
	 * Opens the handler for events.
	 */
	public void open() {
		// Holding the lock keeps an open and a close from interleaving, so handlerReg always names
		// the latest registration or is null.
		synchronized (this.lock) {
			this.closed = false;
			this.registerEventHandler();
		}
	}

	/**
	 * Closes the handler and unregisters its service.
	 * 
	 */
	public void close() {
		synchronized (this.lock) {
			this.closed = true;
			this.unregisterEventHandler();
		}
	}

	/**
	 * Handles camera event.
	 * @param event the event
	 */
	public void handleEvent(Event event) {
		try {
			// This object is passed as the dispatcher, with HANDLE_EVENT as the type and the event
			// as the first argument; dispatchPrivileged reads those same values back.
			PrivilegedRunner.doPrivileged(null, this, HANDLE_EVENT, event);
		} catch (Exception e) {
			// Failures are logged instead of thrown, so one bad event does not escape into the
			// event service's delivery thread.
			CameraUtil.error("[CamerasEventHandler] Exception handling event.", e);
		}
	}

	/**
	 * Processes the event from the event handler.
	 * 
	 * @param event a cameras event
	 */
	private void processEvent(Event event) {
		CameraUtil.debug("Processing camera event with topic: " + event.getTopic(), null);
		// The id must arrive as a Long; an event without it is logged and dropped before any topic
		// is checked.
		Long _cameraID = (Long)event.getProperty("camera.id");
		if (_cameraID == null) {
			CameraUtil.error("The camera identifier is not available in the event : " + event, null);
			return;
		}
		
		long cameraID = (long)_cameraID;
		String topic = event.getTopic();
		// Firmware status values map onto camera status: 1 gives firmware-update, 3 gives offline,
		// 4 gives online, and 5 or 6 give online with a CameraException of code 1; any other value
		// changes nothing.
		if ("com/zalnoren/mbs/services/cameras/firmware/update".equals(topic)) {
			int firmwareStatus = (Integer)event.getProperty("camera.firmware.update.status");
			switch (firmwareStatus) {
			case 1 :
				this.camerasRegister.handleCameraStatusUpdated(cameraID, CameraConstants.CAMERA_STATUS_FIRMWARE_UPDATE, null);
				break;
			case 3 :
				this.camerasRegister.handleCameraStatusUpdated(cameraID, CameraConstants.CAMERA_STATUS_OFFLINE, null);
				break;
			case 4 :
				this.camerasRegister.handleCameraStatusUpdated(cameraID, CameraConstants.CAMERA_STATUS_ONLINE, null);
				break;
			case 5 :
				this.camerasRegister.handleCameraStatusUpdated(cameraID, CameraConstants.CAMERA_STATUS_ONLINE,
															   new CameraException("Failed download firmware", 1, null));
				break;
			case 6 :
				this.camerasRegister.handleCameraStatusUpdated(cameraID, CameraConstants.CAMERA_STATUS_ONLINE,
						   new CameraException("Failed applying firmware", 1, null));
				break;
			}
			// Returning here keeps a firmware event away from the general topic chain below.
			return;
		}
		
		if ("com/zalnoren/mbs/services/cameras/added".equals(topic)) {
			this.camerasRegister.handleCameraAdded(cameraID);
		} else if ("com/zalnoren/mbs/services/cameras/removed".equals(topic)) {
			this.camerasRegister.handleCameraRemoved(cameraID);
		} else if ("com/zalnoren/mbs/services/cameras/updated".equals(topic)) {
			this.camerasRegister.handleCameraPropertiesUpdated(cameraID);
		} else if ("com/zalnoren/mbs/services/cameras/status".equals(topic)) {
			// A status event becomes an error only when an error code is present; the message may
			// still be null. For example, code 7 with message "x" builds CameraException("x", 7,
			// null).
			Integer status = (Integer)event.getProperty("camera.status");
			CameraException error = null;
			Integer errorCode = (Integer)event.getProperty("camera.error.code");
			String errorMessage = (String)event.getProperty("camera.error.msg");
			if (errorCode != null)
				error = new CameraException(errorMessage, (int)errorCode, null);
			this.camerasRegister.handleCameraStatusUpdated(cameraID, status, error);
		} else if ("com/zalnoren/mbs/services/cameras/controls".equals(topic)) {
			Integer eventType = (Integer)event.getProperty("camera.control.type");
			Class controlClass = (Class)event.getProperty("camera.control.class");
			// A control event is forwarded only when both its type and its control class are
			// present; otherwise it is ignored.
			if (eventType == null)
				return;
			if (controlClass == null)
				return;
			this.camerasRegister.handleCameraControlsUpdated(cameraID, eventType, controlClass);
		}
	}
	
	/**
	 * Registers the event handler which handles all cameras events.
	 */
	private void registerEventHandler() {
		CameraUtil.debug("Registering CameraEventHandler service", null);
		// The handler subscribes to exactly these six topics, and each one has a branch in
		// processEvent.
		Dictionary props = new Hashtable(2, 1.0f);
		props.put("event.topics", new String[]{
				"com/zalnoren/mbs/services/cameras/added", "com/zalnoren/mbs/services/cameras/removed",
				"com/zalnoren/mbs/services/cameras/updated", "com/zalnoren/mbs/services/cameras/status",
				"com/zalnoren/mbs/services/cameras/controls", "com/zalnoren/mbs/services/cameras/firmware/update"});
		// The optional priority comes from the bundle context as a string. A non-numeric value
		// throws NumberFormatException out of open, and the service is then not registered.
		String priority = PropertyUtils.getProperty(this.bc, "cameras.events.handlerPriority", null);
		if (priority != null) {
			props.put("mbs.events.handlerPriority", new Integer(priority));
		}
		// The registration is kept so that unregisterEventHandler can withdraw it later.
		this.handlerReg = this.bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	/**
	 * Unregisters the event handler of all cameras.
	 */
	private void unregisterEventHandler() {
		CameraUtil.debug("Unregistering CameraEventHandler service", null);
		// The null check makes a second close, or a close without an open, do nothing.
		if (this.handlerReg != null) {
			this.handlerReg.unregister();
			this.handlerReg = null;
		}
	}

	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception {
		// Any other type code falls through and returns null, the same result as a handled event.
		if (type == HANDLE_EVENT) {
			try {
				final Event event = (Event) arg1;
				processEvent(event);
			} catch (Exception e) {
				CameraUtil.error("[CamerasEventHandler] Exception processing event.", e);
			}
		}
		// Handling produces no value, so PrivilegedRunner always gets null back.
		return null;
	}

}
