/*
 * Runs an asynchronous firmware update for one camera and reports each step as an OSGi event.
 * applyFirmware records the request under a lock and starts a worker thread. The worker's run
 * method copies the firmware from a URL or a local path into a bundle data file, then hands that
 * file and this object to the camera driver, and succesfullUpdate records the outcome. The current
 * request, running and canBeCanceled are shared between caller threads and the worker. Events are
 * posted only while the ServiceTracker opened in the constructor holds an EventAdmin.
 */
package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateCallback;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class CameraFirmwareUpdateCtl implements FirmwareUpdateControl, Runnable, ServiceTrackerCustomizer, FirmwareUpdateCallback{
	
	private final Cam camera;
	
	private static final String MEASURE_CLAZZ = "FirmwareUpdateCtl";
	
	/**
	 * Matches any service registered under the EventAdmin class name; an OR with a single term
	 * matches the same services as that term alone.
	 */
	private static final String FILTER = "(|(objectClass=" + EventAdmin.class.getName() + "))";

	
	/**
	 * Volatile because applyFirmware and cancel change it on caller threads, and the worker reads
	 * it after the download.
	 */
	private volatile boolean running = false;
	
	/**
	 * run clears this just before the driver step and sets it back to true in its finally, so a
	 * cancel during the driver step returns the info without setting status 4.
	 */
	private boolean canBeCanceled = true;
	
	private final BundleContext bc;
	
	private ServiceTracker tracker = null; 
	
    private ServiceReference eventAdminRef;
    
    private EventAdmin eventAdmin;
    
    /**
     * The request in progress. It is set inside applyFirmware's lock and cleared in run's finally,
     * so getInfo and cancel see null outside that window.
     */
    private CameraFirmwareUpdateInfo camFwUpdateInfo;
    
    /**
     * firmwareId, firmwareVersion and manufacturerId are stored and returned only by the setters
     * and getters; the update flow never reads or writes them.
     */
    private String firmwareId;
	
    private String firmwareVersion;
    
    private String manufacturerId;

    
    
	
	public CameraFirmwareUpdateCtl(Cam camera, BundleContext bc) {
		this.camera = camera;
		this.bc = bc;
		
		try {
			// Passing this as the customizer routes EventAdmin arrivals and departures to
			// addingService and removedService. If the filter fails to parse, tracker stays null,
			// eventAdmin is never set and no events are posted.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (InvalidSyntaxException e) {}
	}
	
	
	
	/*
	 * Updates the firmware asynchronously on the device.
	 *
	 * Initiates firmware update process using the provided location and returns imediatelly after launching the process.
	 * Optionally, update parameters may be passed to the device through the <code>parameters</code> param.
	 * 
	 * @param requestId the id of the update request
	 * @param location a URL or a path on the local file system, from where a new firmware will be loaded.
	 * @param parameters firmware specific parameters
	 * @throws IllegalArgumentException if the location is null
	 * @throws CameraException
	 */
	public CameraFirmwareUpdateInfo applyFirmware(String requestId, String location, Map parameters) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "applyFirmware."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// The connection check runs first, so a disconnected camera fails with its exception
			// before a null location is reported.
			if (location == null) {
				throw new IllegalArgumentException("Camera firmware update file location is null");
			}
			
			CameraFirmwareUpdateInfo info = new CameraFirmwareUpdateInfo(requestId, location, parameters);
			
			// The first event goes out before the running check, so a rejected duplicate request
			// posts two events: this one and one carrying the error message.
			postEventFirmwareUpdateChanged(info);
			
			// The lock makes the test and set of running atomic between concurrent callers, so
			// only one caller installs its request and starts a worker.
			synchronized (this) {
				if (running) {
					info.setErrorMessage("Firmware update of camera ID:"+camera.getCameraID()+" already rinning!");
					postEventFirmwareUpdateChanged(info);
					
					return info;
				}
				running = true;
				camFwUpdateInfo = info;
			}
			
			start();
			// the worker may already have finished and cleared camFwUpdateInfo
			return info;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "applyFirmware."+camera.getCameraID());
			}
		}
	}

	/*
	 * Cancels the firmware update.
	 *
	 * 
	 * @throws CameraException
	 */
	public CameraFirmwareUpdateInfo cancel() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "cancel."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// With no request in progress, cancel returns null and leaves running untouched.
			if (camFwUpdateInfo == null) {
				return null;
			}
			
			// stop only clears the flag. A worker that has already passed its post-download check
			// carries on to the driver step.
			stop();
			
			// Status 4 is set only while canBeCanceled is still true, which means the driver step
			// has not begun.
			if (canBeCanceled) {
				camFwUpdateInfo.setStatus(4);
				postEventFirmwareUpdateChanged();
			}
			
			return camFwUpdateInfo;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "cancel."+camera.getCameraID());
			}
		}
	}

	/*
	 * Get the current firmware id. 
	 * 
	 * @return "the id of the current firmware". 
	 * @throws CameraException
	 */
	public String getFirmwareID() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getFirmwareID."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			return firmwareId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getFirmwareID."+camera.getCameraID());
			}
		}
	}

	/*
	 * Get the current manufacturer Id. 
	 * 
	 * @return the id of the manufacturer. 
	 * @throws CameraException
	 */
	public String getManufacturerId() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getManufacturerId."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			return manufacturerId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getManufacturerId."+camera.getCameraID());
			}
		}
	}

	/*
	 * Returns the current status of the asynchronous update process.
	 * 
	 * @return the current status of the asynchronous update process.
	 * @throws CameraException
	 */
	public CameraFirmwareUpdateInfo getInfo() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getInfo."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			return camFwUpdateInfo;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getInfo."+camera.getCameraID());
			}
		}
	}

	/*
	 * Get the current firmware version. 
	 * 
	 * @return "the current firmware version". 
	 * @throws CameraException
	 */
	public String getVersion() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVersion."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			return firmwareVersion;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVersion."+camera.getCameraID());
			}
		}
	}
	
	public void setFirmwareId(String firmwareId) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setFirmwareId."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			this.firmwareId = firmwareId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setFirmwareId."+camera.getCameraID());
			}
		}
	}

	public void setManufacturerId(String manufacturerId) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setManufacturerId."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			this.manufacturerId = manufacturerId;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setManufacturerId."+camera.getCameraID());
			}
		}
	}

	public void setVersion(String version) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setVersion."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			firmwareVersion = version;
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setVersion."+camera.getCameraID());
			}
		}
	}

	
	
	/**
	 * The status moves to 1 at progress 5, and then to 2 at progress 50 after the download. A
	 * failure in the download or the setup sets status 5 at progress 100. A driver exception sets
	 * status 6 and leaves the progress at 50.
	 */
	public void run() {
		running = true;
		
		File firmware = null;
		
		try {
			camFwUpdateInfo.setStatus(1);
			camFwUpdateInfo.setProgress((byte)5);
			postEventFirmwareUpdateChanged();
			
			//download new firmware file to a local device
			firmware = downloadNewFirmware(camFwUpdateInfo.getLocation());
			
			camFwUpdateInfo.setStatus(2);
			camFwUpdateInfo.setProgress((byte)50);
			postEventFirmwareUpdateChanged();
			
			// A cancel that lands during the download makes the worker return here. The finally
			// block still resets the state and deletes the file, and cancel has already posted the
			// status 4 event.
			if (!running) {
				//the update process has been cancelled
				return;
			}
			
			//load the new firmware into the camera
			try {
				// Cleared before the connection check, so from this point a cancel can no longer
				// mark the request as cancelled.
				canBeCanceled = false;
				AbstractCameraDriver.checkCameraConnection(camera);
				// The argument array carries this object, which implements FirmwareUpdateCallback,
				// and the downloaded file.
				camera.driver.control(camera, 19001, new Object[]{this, firmware});
			} catch (Exception e) {
				camFwUpdateInfo.setStatus(6);
				camFwUpdateInfo.setErrorMessage(e.getMessage());
				postEventFirmwareUpdateChanged();
			}
		} catch (Exception e) {
			camFwUpdateInfo.setStatus(5);
			camFwUpdateInfo.setProgress((byte)100);
			camFwUpdateInfo.setErrorMessage(e.getMessage());
			postEventFirmwareUpdateChanged();
		} finally {			
			// Clearing the request and running lets the next applyFirmware call through. The
			// temporary file is deleted whether the update succeeded, failed or was cancelled.
			camFwUpdateInfo = null;
			canBeCanceled = true;
			running = false;
			
			if (firmware != null) {
				//delete the temp firmware file
				firmware.delete();
			}
		}
	}

	private void start() {
		// Each accepted request gets its own thread, named with the camera ID.
		new Thread(this, "Camera Firmware Update. Camera ID:"+camera.getCameraID()).start();
	}

	private void stop() {
		running = false;
	}
	
	/**
	 * Every tracked reference is fetched, but only an EventAdmin is kept. The object returned here
	 * is handed back to removedService.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);

		if (service instanceof EventAdmin) {

			eventAdminRef = reference;
			eventAdmin = (EventAdmin)service;
		}
		
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof EventAdmin) {
			// Releases the service through the stored reference obtained in addingService.
			bc.ungetService(eventAdminRef);

			eventAdmin = null;
			eventAdminRef = null;
		}
	}
	
	/**
	 * Downloads new firmware to local disk.
	 * 
	 * @param location - firmware location
	 * @return the temp file storing the new firmware
	 * @throws IOException
	 */
	private File downloadNewFirmware(String location) throws IOException {
			// The location is tried as a URL first, and any exception while building or opening it
			// leaves conn null. For example, "/opt/fw.bin" has no protocol, so the URL constructor
			// throws and the string is read as a file path.
			File firmware = null;
			FileOutputStream out = null;
			InputStream in = null;
			URLConnection conn = null;
			
			try {
				//check if a valid url is passed
				try {
					conn = (new URL(location)).openConnection();
				} catch (Exception e) {}

				if (conn == null) {
					File file = new File(location);
					if (!file.exists()) {
						throw new FileNotFoundException("Firmware file not found in location: "+location);
					}

					in = new FileInputStream(file);
				} else {
					in = conn.getInputStream();
				}

				// The data file name depends only on the camera ID, so each download overwrites
				// the previous one for that camera.
				firmware = bc.getDataFile("camera_"+camera.getCameraID()+"_firmware_update.bin");
				out = new FileOutputStream(firmware);

				// CameraUtil.push copies the input stream into the data file, with 1024 as its
				// size argument.
				CameraUtil.push(in, out, 1024);
			} finally {
				// Both streams are closed in the finally block, so a failed copy still closes
				// whatever was opened.
				if (in != null) {in.close();}
				if (out != null) {out.close();}
			}
			

			return firmware;	
	}
	
	private void postEventFirmwareUpdateChanged() {
		postEventFirmwareUpdateChanged(camFwUpdateInfo);
	}
	
	private void postEventFirmwareUpdateChanged(CameraFirmwareUpdateInfo info) {
		// The local copy keeps the null check and the postEvent call on the same instance even if
		// removedService clears the field in between.
		EventAdmin admin = eventAdmin;
		if (admin == null || info == null) {
			return;
		}
		
		Map props = new HashMap();
		
		// The camera ID goes in as a Long and the status as an Integer, while the progress byte
		// goes in as text; for example, progress 50 becomes "50".
		props.put("camera.id", new Long(camera.getCameraID()));
		
		//set camera firmware status
		props.put("camera.firmware.update.status",  new Integer(info.getStatus()));
		
		//set progress
		props.put("camera.firmware.update.progress",  String.valueOf(info.getProgress()));
		
		//set error message
		String errorMessage = info.getErrorMessage();
		// The error key is added only when a message is set, so normal progress events carry no
		// camera.error.msg.
		if (errorMessage != null) {
			props.put("camera.error.msg", errorMessage);	
		}

		// All update events share one topic, and listeners tell them apart by the status and
		// progress properties.
		Event event = new Event("com/zalnoren/mbs/services/cameras/firmware/update", props);

		admin.postEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.control.FirmwareUpdateCallback#succesfullUpdate(boolean)
	 */
	public void succesfullUpdate(boolean isUpdateSuccessful) {
		// Success sets status 3 and failure sets status 6 with a fixed message; both set progress
		// to 100 and post an event.
		if (isUpdateSuccessful) {
			camFwUpdateInfo.setStatus(3);
			camFwUpdateInfo.setProgress((byte)100);
			postEventFirmwareUpdateChanged();
		} else {
			camFwUpdateInfo.setStatus(6);
			camFwUpdateInfo.setErrorMessage("Camera failed to update firmware.");
			camFwUpdateInfo.setProgress((byte)100);
			postEventFirmwareUpdateChanged();
		}
	}
}
