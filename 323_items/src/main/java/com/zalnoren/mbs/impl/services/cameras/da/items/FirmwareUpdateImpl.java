/*
 * Drives a camera firmware update and keeps a status object that callers read and that is
 * announced as the "status" property. start records a PENDING status, asks the
 * FirmwareUpdateControl to apply the firmware, then announces the result through
 * HomeDeviceAdminSpi. Progress then arrives as OSGi events filtered by this camera's id.
 * handleEvent maps each numeric state to a FirmwareUpdateState, publishes it, and clears the
 * status once the update ends. A camera-removed event unregisters the handler.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateInfo;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateState;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implementation of FirmwareUpdate.
 * 
 */
public class FirmwareUpdateImpl extends CameraMetaDeviceClass implements FirmwareUpdate, EventHandler{
	
	private HomeDeviceAdminSpi homeDeviceAdminSpi;
	private HomeDeviceSpi homeDeviceSpi;
	private long cameraId;
	private FirmwareUpdateControl cameraControl;
	private ServiceRegistration<EventHandler> eventHandlerSer;
	/**
	 * Null means no update is being tracked; the private updateStatus helpers do nothing while it
	 * is null.
	 */
	private FirmwareUpdateStatus updateStatus;

	/**
	 * Constructor 
	 * @param cameraControl
	 * @param homeDeviceAdminSpi
	 * @param homeDeviceSpi
	 * @param id
	 * @param cameraFIMProvider
	 */
	public FirmwareUpdateImpl(FirmwareUpdateControl cameraControl, 
							HomeDeviceAdminSpi homeDeviceAdminSpi, 
							HomeDeviceSpi homeDeviceSpi, 
							long id, 
							CameraFIMProvider cameraFIMProvider) {
		
		this.cameraControl = cameraControl;
		this.homeDeviceAdminSpi = homeDeviceAdminSpi;
		this.cameraId = id;
		this.homeDeviceSpi = homeDeviceSpi;
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC, new String[] {"com/zalnoren/mbs/services/cameras/removed",
				"com/zalnoren/mbs/services/cameras/firmware/update"});
		// The filter restricts delivery to events whose camera.id equals this camera's id, for
		// example "(camera.id=7)".
		props.put(EventConstants.EVENT_FILTER, "(camera.id=" + id + ")");
		// Registration happens in the constructor, so the object receives events as soon as it is
		// built, before start is called.
		eventHandlerSer = cameraFIMProvider.getBundleContext().registerService(
				EventHandler.class, 
				this, 
				props);
	}

	public FirmwareUpdateStatus getStatus() throws IOException {
		return updateStatus;
	}

	public void start(String url) throws IOException {
		
		try{
			// A new update is allowed only when none is recorded or the last one was canceled or
			// failed. handleEvent clears the status on success, cancel or failure, so those events
			// also let start run again.
			if (updateStatus==null || updateStatus.getState()==FirmwareUpdateState.CANCELED || updateStatus.getState()==FirmwareUpdateState.FAILED) {
				// PENDING must be set before callUpdate, because callUpdate copies the current
				// state into the status it builds.
				updateStatus = new FirmwareUpdateStatus(url, FirmwareUpdateState.PENDING, (byte)0);
				callUpdate("ID"+cameraId, url);
				homeDeviceAdminSpi.deviceClassObjectPropertyChanged(homeDeviceSpi, this, getPropertyNames()[0], updateStatus);
			} else
				throw new IOException("Update already running. Please Cancel before trying to make new update!");
		}catch(IllegalArgumentException e){
			// Stores a FAILED status with error code 3 before rethrowing, so getStatus still
			// reports the failure.
			updateStatus = new FirmwareUpdateStatus(url, FirmwareUpdateState.FAILED, (byte)0, 3, e.getMessage());
			throw e;
		}
	}

	
	public void cancel() throws IOException {
		try{
			if(updateStatus==null)
				throw new IOException("No ongoing firmware update available to cancel");
			
			// A still-pending update is canceled locally and announced; any other state asks the
			// camera to cancel.
			if(updateStatus.getState()==FirmwareUpdateState.PENDING){
				updateStatus(updateStatus.getUrl(), FirmwareUpdateState.CANCELED, updateStatus.getProgress());
			} else {
				// When the control returns info, the status is replaced with CANCELED at the
				// returned location, without a property-change announcement.
				FirmwareUpdateInfo updateInfo = cameraControl.cancel();
				if(updateInfo!=null)
					updateStatus = new FirmwareUpdateStatus(updateInfo.getLocation(), FirmwareUpdateState.CANCELED, (byte)0);
			}
		} catch(CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
	}
	
	/*
	 * Internal method for firmware update.
	 */	
	private void callUpdate(String requestId, String location){		
		
		// Keeps the state set by start and takes progress and error message from the control's
		// reply. A CameraException instead records FAILED with the exception's code and message.
		try {
			FirmwareUpdateInfo updateInfo = cameraControl.applyFirmware(requestId, location, null);
			updateStatus = new FirmwareUpdateStatus(location, updateStatus.getState(), updateInfo.getProgress(), 0, updateInfo.getErrorMessage());
		} catch (CameraException e) { // error
			updateStatus = new FirmwareUpdateStatus(location, FirmwareUpdateState.FAILED, (byte) 0, e.getCode(), e.getMessage());
		}
		
	}

	public String getDeviceClass() {
		return FirmwareUpdate.class.getName();
	}
	
	public String[] getPropertyNames() {
		return new String[]{"status"};
	}
	public String[] getOperationNames() {
		return new String[] {"start", "cancel"};
	}

	/**
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) {
		String topic= event.getTopic();
		if ("com/zalnoren/mbs/services/cameras/firmware/update".equals(topic)) {
			// The URL stored in the status is read from the url.protocol property.
			String url = (String) event.getProperty("url.protocol");
			// Status must be an Integer and progress a decimal string in byte range, -128 to 127.
			// For example, "45" gives 45, while "200" or a missing value throws.
			int status = ((Integer) event.getProperty("camera.firmware.update.status")).intValue();
			String progressStr = (String) event.getProperty("camera.firmware.update.progress");
			byte progress = Byte.parseByte(progressStr);
			
			String errorMessage = (String) event.getProperty("camera.error.msg");
			
			// Status 0 maps to PENDING, 1 and 2 to RUNNING, 3 to SUCCEEDED, 4 to CANCELED, and 5
			// and 6 to FAILED; any other value is ignored.
			switch (status) {
			case 0:
				updateStatus(url, FirmwareUpdateState.PENDING, progress);
				break;
			case 1:
			case 2:
				updateStatus(url, FirmwareUpdateState.RUNNING, progress);
				break;
			case 3:
				updateStatus(url, FirmwareUpdateState.SUCCEEDED, progress);
				// The final state is announced first, then the status is cleared, so getStatus
				// returns null and start accepts a new update.
				updateStatus = null;
				break;
			case 4:
				updateStatus(url, FirmwareUpdateState.CANCELED, progress);
				updateStatus = null;
				break;
			case 5:
			case 6:
				// Only the failure states read camera.error.code.
				int errorCode = ((Integer) event.getProperty("camera.error.code")).intValue();
				updateStatus(url, FirmwareUpdateState.FAILED, progress, errorCode, errorMessage);
				updateStatus = null;
				break;
			default:
			}
		} else if ("com/zalnoren/mbs/services/cameras/removed".equals(topic)) {
			// Stops further events for a camera that no longer exists and forgets any tracked
			// update.
			eventHandlerSer.unregister();
			updateStatus = null;
		}
	}	
	
	/**
	 * Replaces and announces the status only while an update is tracked, so events arriving with
	 * no recorded status are dropped.
	 */
	private void updateStatus(String url, FirmwareUpdateState status, byte progress, int errorCode, String errorMessasge) {
		if (updateStatus != null) {
			updateStatus = new FirmwareUpdateStatus(url, status, progress, errorCode, errorMessasge);
			homeDeviceAdminSpi.deviceClassObjectPropertyChanged(homeDeviceSpi, this, getPropertyNames()[0], updateStatus);
		}
	}
	
	private void updateStatus(String url,FirmwareUpdateState status, byte progress) {
		if (updateStatus != null) {
			updateStatus = new FirmwareUpdateStatus(url, status, progress);
			homeDeviceAdminSpi.deviceClassObjectPropertyChanged(homeDeviceSpi, this, getPropertyNames()[0], updateStatus);
		}
	}

}
