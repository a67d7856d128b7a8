/*
 * Adds a RecordControl, created by the tracked RecordAdmin service, to every camera the manager
 * knows when that service appears, and removes it from every camera when it goes away, notifying
 * the manager for each camera. recordAdmin is the shared state: both add and remove do nothing
 * while it is null. open must be called before close, since close uses the tracker open creates.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.spi.RecordAdmin;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class RecordAdminTracker implements ServiceTrackerCustomizer {
	private ServiceTracker tracker;
	private BundleContext bc;
	private CamerasManagerImpl manager;
	private RecordAdmin recordAdmin;
	
	public RecordAdminTracker(BundleContext bc, CamerasManagerImpl manager) {
		this.bc = bc;
		this.manager = manager;
	}
	
	protected void open() {
		tracker = new ServiceTracker(bc, RecordAdmin.class.getName(), this);
		tracker.open();
	}
	
	protected void close() {
		tracker.close();
	}
	
	/**
	 * Returning null for a service that is not a RecordAdmin tells the ServiceTracker not to track
	 * it.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		if (service instanceof RecordAdmin) {
		    if (Logger.isDebugOn())
		    	Logger.debug("RecordAdmin service added: " + service, null);
		    
			recordAdmin = (RecordAdmin)service;
			handleRecordAdminAdded();
			return service;
		}
		return null;
	}
	
	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof RecordAdmin) {
			if (Logger.isDebugOn())
				Logger.debug("RecordAdmin service removed. " + recordAdmin, null);
			// The removal loop must run before recordAdmin is cleared, because removeRecordControl
			// returns early when it is null.
			handleRecordAdminRemoved();
			recordAdmin = null;
		}
	}
	
	/**
	 * If the ID list cannot be fetched, nothing is attached and nothing is logged. A failure for
	 * one camera is logged and the loop moves on to the next ID.
	 */
	protected void handleRecordAdminAdded() {
		long[] ids = null;
		try {
			ids = manager.getCameraIDs(null);
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			try {
				CameraWrapper cameraWrapper = manager.getCameraInternal(ids[i]);
				addRecordControl(cameraWrapper, true);
			} catch (Exception e) {
				Logger.error("Failed to add RecordControl to camera: " + ids[i], e);
			}
		}
	}
	
	protected void handleRecordAdminRemoved() {
		long[] ids = null;
		try {
			ids = manager.getCameraIDs(null);
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			try {
				CameraWrapper cameraWrapper = manager.getCameraInternal(ids[i]);
				removeRecordControl(cameraWrapper, true);
			} catch (Exception e) {
				Logger.error("Failed to remove RecordControl from camera: " + ids[i], e);
			}
		}
	}
	
	/**
	 * fireEvent lets a caller attach the control without notifying the manager.
	 * handleRecordAdminAdded passes true.
	 */
	protected void addRecordControl(CameraWrapper cameraWrapper, boolean fireEvent) {
		if (recordAdmin == null)
			return;

		RecordControl recordControl = recordAdmin.createRecordControl(cameraWrapper);
		if (Logger.isDebugOn())
			Logger.debug("Add RecordControl to camera: " + cameraWrapper.getCameraID(), null);
		cameraWrapper.addCameraControl(recordControl);
		if (fireEvent)
			manager.cameraControlAdded(cameraWrapper.getCameraID(), RecordControl.class);
	}
	
	private void removeRecordControl(CameraWrapper cameraWrapper, boolean fireEvent) {
		if (recordAdmin == null)
			return;
		if (Logger.isDebugOn())
			Logger.debug("Remove RecordControl to camera: " + cameraWrapper.getCameraID(), null);
		// The control is removed by its class, not by the instance created when it was added.
		cameraWrapper.removeCameraControl(RecordControl.class);
		if (fireEvent)
			manager.cameraControlRemoved(cameraWrapper.getCameraID(), RecordControl.class);
	}
}
