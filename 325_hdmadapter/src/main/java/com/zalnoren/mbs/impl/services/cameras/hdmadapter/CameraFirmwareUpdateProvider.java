/*
 * Puts the FirmwareUpdate device class in front of a camera's FirmwareUpdateControl. Property
 * getters and setters pass straight to the control, and each setter publishes the new value
 * through the adapter. The current update is tracked in updateStatus, which start, cancel, the
 * timer callback and handleEvent all replace, with each replacement published as the "status"
 * property. start either calls the control at once or, when "end.time" is given, schedules the
 * call through the OSGi Timer service; timer() performs the delayed call. Firmware and
 * camera-removed events arrive for this camera only, because of the registration filter. Terminal
 * events clear the tracked status and release the timer.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateInfo;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate;
import com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Provides FirmwareUpdate.
 * 
 */
public class CameraFirmwareUpdateProvider extends CameraDeviceClassObject
implements FirmwareUpdate, EventHandler, TimerListener {

	/**
	 * Operation names handed to the base class constructor; each one matches a public method
	 * below.
	 */
	private static final String[] SUPPORTED_OPERATIONS = {
		"cancel", "start" };

	/**
	 * Property names handed to the base class; each matches a getter and the name passed in the
	 * property-change calls.
	 */
	private static final String[] SUPPORTED_PROPERTIES = {
		"firmwareId", "manufacturerId",
		"status", "version" };
	
	/**
	 * Measurement class name; each measured call appends its method name and the camera id, for
	 * example "getVersion.42".
	 */
	private static final String MEASURE_CLAZZ = "CameraFirmwareUpdate";
	
	private static final int EVENT = 0;

	/**
	 * The control that performs reads, writes, applyFirmware and cancel for this camera.
	 */
	private FirmwareUpdateControl fwUpdateControl;

	/** Used to filter only events connected with this camera. */
	private long cameraID;
	/** The adapter used to publish property changes. */
	private CameraAdapter adapter;
	/**
	 * Event handler registration made in the constructor and withdrawn when the camera-removed
	 * event arrives.
	 */
	private ServiceRegistration eventHandlerSer;
	/**
	 * The update being tracked, or null when there is none. It is always replaced with a new
	 * object and never changed in place, and every replacement made through the helper methods is
	 * published.
	 */
	private CameraFirmwareUpdateStatus updateStatus;
	
	private BundleContext bc;
	private ServiceReference timerRef;
	private Timer timer;
	/**
	 * Request id and parameters stored by delayUpdate so that timer() can pass them to
	 * applyFirmware later.
	 */
	private String delayedRequestId;
	private Map delayedParameters;
	
	
	/**
	 * Creates CameraFirmwareUpdateProvider instance.
	 * @param adapter the adapter used to provide the class
	 * @param fwUpdateControl fwUpdateControl
	 * @param cameraID use to get currect camera
	 * @param device used for publishing property changes
	 */
	public CameraFirmwareUpdateProvider(CameraAdapter adapter, FirmwareUpdateControl fwUpdateControl, long cameraID,
			CameraHomeDevice device) {
		super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
		this.fwUpdateControl = fwUpdateControl;
		this.cameraID = cameraID;
		this.adapter = adapter;
		this.bc = adapter.getBundleContext();
		Dictionary props = new Hashtable();
		// The filter limits delivery to this camera; for id 42 it reads "(camera.id=42)".
		// Registration happens here, so events can arrive as soon as the object is built.
		props.put("event.topics", new String[]{"com/zalnoren/mbs/services/cameras/removed", "com/zalnoren/mbs/services/cameras/firmware/update"});
		props.put("event.filter", "(camera.id=" +  cameraID + ")");
		this.eventHandlerSer = this.bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#getManufacturerId()
	 */
	public String getManufacturerId()
			throws HomeDeviceException {
		// Measurement is bracketed by a finally block, so it ends even when the control throws.
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getManufacturerId." + this.cameraID);
		}
		String manufacturerId = null;
		try {
			manufacturerId = this.fwUpdateControl.getManufacturerId();
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return manufacturerId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getManufacturerId." + this.cameraID);
			}
		}
		return manufacturerId;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#setManufacturerId(java.lang.String)
	 */
	public void setManufacturerId(String manufacturerId)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setManufacturerId." + this.cameraID);
		}
		try {
			this.fwUpdateControl.setManufacturerId(manufacturerId);
			// The change is published only after the control accepted the value; a CameraException
			// skips the publish.
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "manufacturerId", manufacturerId);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setManufacturerId." + this.cameraID);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#getFirmwareId()
	 */
	public String getFirmwareId()
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getFirmwareId." + this.cameraID);
		}
		String firmwareId = null;
		try {
			firmwareId = this.fwUpdateControl.getFirmwareID();
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return firmwareId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getFirmwareId." + this.cameraID);
			}
		}
		return firmwareId;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#setFirmwareId(java.lang.String)
	 */
	public void setFirmwareId(String firmwareId)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setFirmwareId." + this.cameraID);
		}
		try {
			this.fwUpdateControl.setFirmwareId(firmwareId);
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "firmwareId", firmwareId);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return;
		}  finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setFirmwareId." + this.cameraID);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#getVersion()
	 */
	public String getVersion()
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVersion."  + this.cameraID);
		}
		String version = null;
		try {
			version = this.fwUpdateControl.getVersion();
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return version;
		}finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVersion."  + this.cameraID);
			}
		}
		return version;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#setVersion(java.lang.String)
	 */
	public void setVersion(String version)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setVersion."  + this.cameraID);
		}
		try {
			this.fwUpdateControl.setVersion(version);
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "version", version);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
			return;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setVersion."  + this.cameraID);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#getStatus()
	 */
	public FirmwareUpdateStatus getStatus()
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getStatus."  + this.cameraID);
		}
		try {
			// Returns the tracked object as is, which is null before any start or after a terminal
			// event.
			return updateStatus;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getStatus."  + this.cameraID);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#start(java.lang.String, java.lang.String, java.util.Map)
	 */
	public FirmwareUpdateStatus start(String requestId, String location, Map parameters)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "start."  + this.cameraID);
		}
		try {
			// A new start is refused unless nothing is tracked or the tracked status is 2 or 3.
			if (updateStatus != null && 
					updateStatus.getStatus() != 2 &&
					updateStatus.getStatus() != 3) {
				throw new HomeDeviceException("Update already running. Please Cancel before trying to make new update!",
												2, null);
			}
			// The new status starts at 0 with progress 0. It is built before the request id gets a
			// default, so it holds the caller's id even when that id is null.
			updateStatus = new CameraFirmwareUpdateStatus(requestId, 0, location, (byte)0, 
									  parameters, 0, null);
			// A missing request id is replaced with "ID-" plus the current milliseconds before it
			// reaches the control.
			if (requestId == null)
				requestId = "ID-" + System.currentTimeMillis();
			// "end.time" must be a decimal string of epoch milliseconds. Its presence chooses the
			// delayed path; without it the update is applied at once.
			Object _timeToUpdate = null;
			if (parameters != null)
				_timeToUpdate = parameters.get("end.time");
			if (_timeToUpdate != null) {
				long timeToUpdate = Long.parseLong((String)_timeToUpdate);
				delayUpdate(requestId, location, parameters, timeToUpdate);
			} else {
				callUpdate(requestId, location, parameters);
			}
			// Publishes whatever callUpdate or the pending status left in updateStatus.
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "status", this.updateStatus);
		} catch (IllegalArgumentException e) {
			// This catch also receives NumberFormatException from a bad "end.time" and the errors
			// thrown by delayUpdate. The status becomes 3 with error code 3 and the message, then
			// the exception is rethrown to the caller.
			updateStatus = updateStatus.clone1(3, 3, e.getMessage());
			throw e;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "start."  + this.cameraID);
			}
		}
		return updateStatus;
	}


	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdate#cancel()
	 */
	public FirmwareUpdateStatus cancel()
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "cancel."  + this.cameraID);
		}
		try {
			// With nothing tracked there is nothing to cancel, and null is returned.
			if (updateStatus == null) 
				return null;
			// Status 0 means the update is still waiting for the timer, so cancelling only drops
			// the timer and marks the status 2 with unchanged progress. The control is asked to
			// cancel only once the update has been handed to it.
			if (updateStatus.getStatus() == 0) {
				removeTimer();
				updateStatus(2, this.updateStatus.getProgress());
			} else {
				// A null result from the control leaves the tracked status unchanged.
				FirmwareUpdateInfo updateInfo = this.fwUpdateControl.cancel();
				if (updateInfo != null)
					updateStatus = new CameraFirmwareUpdateStatus(updateInfo);
			}
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "cancel."  + this.cameraID);
			}
		}
		return updateStatus;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.DeviceClassObject#getDeviceClass()
	 */
	public String getDeviceClass() {
		return FirmwareUpdate.class.getName();
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if ("com/zalnoren/mbs/services/cameras/firmware/update".equals(topic)) {
			// The progress property must be a decimal string in the byte range -128..127, for
			// example "57"; otherwise Byte.parseByte throws.
			int status = ((Integer)event.getProperty("camera.firmware.update.status")).intValue();
			String progressStr = (String)event.getProperty("camera.firmware.update.progress");
			byte progress = Byte.parseByte(progressStr);
			String errorMessage = (String)event.getProperty("camera.error.msg");
			Object errorCodeOject;
			// Camera status codes map onto update status codes: 0 stays 0, 1 and 2 become 1, 3
			// becomes 4, 4 becomes 2, and 5 and 6 become 3 with an error code. Other values are
			// ignored.
			switch (status) {
			case 0 :
				updateStatus(0, progress);
				break;
			case 1 :
			case 2 :
				updateStatus(1, progress);
				break;
			case 3 :
				updateStatus(4, progress);
				// The final status is published before tracking is cleared, so listeners see the
				// end state and a later start is not blocked.
				updateStatus = null;
				removeTimer();
				break;
			case 4 :
				updateStatus(2, progress);
				updateStatus = null;
				removeTimer();
				break;
			case 5 :
			case 6 :
				errorCodeOject = event.getProperty("camera.error.code");
				// The error code defaults to 1 when the event carries none or a non-numeric value.
				int errorCode = 1;
				if (errorCodeOject != null && errorCodeOject instanceof Number)
					errorCode = ((Number)errorCodeOject).intValue();
				updateStatus(3, progress, errorCode, errorMessage);
				updateStatus = null;
				removeTimer();
				break;
			}
		} else if ("com/zalnoren/mbs/services/cameras/removed".equals(topic)) {
			// Once the camera is gone, this handler stops listening, forgets the update and
			// releases any timer.
			this.eventHandlerSer.unregister();
			updateStatus = null;
			removeTimer();
		} 

	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.cameras.hdmadapter.CameraDeviceClassObject#getCameraControl()
	 */
	@Override
	protected CameraControl getCameraControl() {
		return this.fwUpdateControl;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int event) {
		// Proceeds only if the update is still pending, so a timer that fires after cancel or
		// after a terminal event does nothing.
		if (updateStatus != null && updateStatus.getStatus() == 0 ) {
			// The request id and parameters given to start are sent to the control for a delayed
			// update.
			callUpdate(this.delayedRequestId, updateStatus.getLocation(), this.delayedParameters);
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "status", this.updateStatus);
		}
	}

	/* Helper methods */
	
	private void updateStatus(int status, byte progress, int errorCode, String errorMessasge) {
		// Both helpers do nothing when no update is tracked, so events that arrive after tracking
		// was cleared are dropped.
		if (this.updateStatus != null) {
			this.updateStatus = updateStatus.clone2(status, progress, errorCode, errorMessasge);
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "status", this.updateStatus);
		}
	}

	private void updateStatus(int status, byte progress) {
		if (this.updateStatus != null) {
			this.updateStatus = this.updateStatus.clone0(status, progress);
			this.adapter.spiDeviceClassObjectPropertyChanged(this.device, this, "status", this.updateStatus);
		}
	}
	
	private void delayUpdate(String requestId, String location, Map parameters, long timeToUpdate) {
		
			long timeNow = System.currentTimeMillis();
			// The target time must lie in the future; for example, now+60000 gives a 60000 ms
			// wait.
			if (timeToUpdate <= timeNow) {
				throw new IllegalArgumentException("end.time has to be bigger than: " + timeNow);
			}
			// The delay is the distance from now to the target, narrowed to int for the Timer
			// call.
			int periodMilis = (int)(timeToUpdate - timeNow);
			 // The Timer service is looked up for each delayed start; its absence is reported as
			 // IllegalArgumentException so that start's catch records the failure.
			 this.timerRef = this.bc.getServiceReference(Timer.class.getName());
			 if (this.timerRef == null) {
				 throw new IllegalArgumentException("Timer Service missing!");
			 }
			 this.timer = (Timer)this.bc.getService(this.timerRef);
			if (this.timer == null) {
				 throw new IllegalArgumentException("Timer Service missing!");
			}
			// Stored before the listener is added, so they are in place when timer() runs.
			this.delayedRequestId = requestId;
			this.delayedParameters = parameters;
			this.timer.addNotifyListener(this, 5, 0, periodMilis, 0);
	}
	
	private void callUpdate(String requestId, String location, Map parameters) {
		try {
			// On success the tracked status is rebuilt entirely from the control's
			// FirmwareUpdateInfo.
			FirmwareUpdateInfo updateInfo = this.fwUpdateControl.applyFirmware(requestId, location, parameters);
			updateStatus = new CameraFirmwareUpdateStatus(updateInfo);
		} catch (CameraException e) {
			// A failed apply is recorded as status 3 with error code 3 and is not thrown. This
			// relies on updateStatus being non-null, which start and timer() ensure.
			updateStatus = updateStatus.clone1(3, 3, e.getMessage());
		}
	}
	
	private void removeTimer() {
		// The null check lets this run safely from every terminal path even when no timer was
		// taken. Clearing timer before releasing the service reference prevents a second release.
		if ( this.timer != null) {
			 this.timer.removeListener(this, EVENT);
			 this.timer = null;
			 this.bc.ungetService(this.timerRef);
		 }
	}
	
}
