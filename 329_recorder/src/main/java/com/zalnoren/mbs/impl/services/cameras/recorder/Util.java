package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The util is for recorder
 */
public class Util {
	
	/** The separator for the storage PID and storage ID in the control record identifier. */
	private static final char RECORD_ID_SEPARATOR = '@';
	
	/**
	 * Instantiates a new util.
	 */
	private Util() {
		// not used, static class
	}
	
	/**
	 * Generates the control record ID from the storage PID
	 * and it's record ID.
	 * 
	 * @param storagePID the record storage PID
	 * @param recordStorageId the record ID from the storage 
	 * @return generated control record ID
	 */
	public static String generateControlRecordId(String storagePID, String recordStorageId) {
		// For storage "local.storage" and record "17" this yields "local.storage@17".
		StringBuilder controlRecordId = new StringBuilder(storagePID.length() + recordStorageId.length() + 1);
		controlRecordId.append(storagePID).append(RECORD_ID_SEPARATOR).append(recordStorageId);
		return controlRecordId.toString();
	}
	
	/**
	 * Gets the storage PID part of the control record ID.
	 * 
	 * @param controlRecordId the control record ID
	 * @return the storage PID or an empty string if there is no separator
	 */
	public static String getStorageId(String controlRecordId) {
	    // Splits at the first separator, so a PID containing '@' is cut short there.
	    int index = controlRecordId.indexOf(RECORD_ID_SEPARATOR);
	    if (index == -1) {
	        return "";
	    }
	    return controlRecordId.substring(0, index);
	}
	
	/**
	 * Gets the record ID from the storage has been
	 * used for generation specified record control ID.
	 * 
	 * @param controlRecordId the control record ID
	 * @param storagePID the storage PID
	 * @return the record ID from the storage
	 */
	public static String getStorageRecordId(String controlRecordId, String storagePID) {
		try {
			// An ID not starting with the PID is returned unchanged; otherwise the PID and one
			// separator character are removed, so "local.storage@17" gives "17".
			if (!controlRecordId.startsWith(storagePID)) {
				return controlRecordId;
			}
			return controlRecordId.substring(storagePID.length() + 1);
		} catch (Throwable t) {
			throw new IllegalArgumentException("The record identifier is not correct: " + t.getMessage());
		}
	}
	
	/**
	 * Returns the first camera control of the specified class.
	 * 
	 * @param camera the camera instance
	 * @param controlClass the camera control class
	 * @return the camera control instance or null
	 */
	public static CameraControl getCameraControl(Camera camera, Class controlClass) {
		try {
			CameraControl[] cameraControls = camera.getControls();
			if (cameraControls != null) {
				for (int i = 0; i < cameraControls.length; i++) {
					if (controlClass.isInstance(cameraControls[i])) {
						return cameraControls[i];
					}
				}
				// Null when no control is of the requested class, when the controls array is null,
				// or when the camera throws.
				return null;
			}
		} catch (CameraException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Starts the specified runnable.
	 * 
	 * @param threadPoolTracker the tracker with ThreadPoolManager
	 * @param runnable the runnable to be started
	 * @param runnableName the runnable name for debug reasons	
	 */
	public static void startRunnable(ServiceTracker threadPoolTracker, Runnable runnable, String runnableName) {
		ThreadPoolManager threadPoolManager = (ThreadPoolManager)threadPoolTracker.getService();
		// Without a thread pool service a plain thread is started, so the runnable always runs
		// asynchronously.
		if (null == threadPoolManager) {
			Thread recordThread = new Thread(runnable, runnableName);
			recordThread.start();
		} else {
			threadPoolManager.execute(runnable, runnableName);
		}
	}	
	
	/**
	 * Close the specified input stream without to throw any exception.
	 * 
	 * @param inStream the input stream to be closed
	 */
	public static void silentClose(InputStream inStream) {
		if (null == inStream) {
			return;
		}
		try {
			inStream.close();
		} catch (Exception t) {
			// ignore this exception
		}
	}
	
	/**
	 * Close the specified output stream without to throw any exception.
	 * 
	 * @param outStream the output stream to be closed
	 */
	public static void silentClose(OutputStream outStream) {
		if (null == outStream) {
			return;
		}
		try {
			outStream.close();
		} catch (Exception t) {
			// ignore this exception
		}
	}	
	
	/**
	 * Checks if camera is connected to the driver and
	 * if not throws specified exception.
	 * 
	 * @param camera to be checked
	 * @throws CameraException if the camera is not connected
	 */
	public static void checkCameraConnection(Camera camera)
		throws CameraException {
		if (!camera.isConnected()) {
			// Code 6 is the error code passed to CameraException for the disconnected state.
			throw new CameraException("Camera with ID " + camera.getCameraID() + " is not connected!", 
					6, null);
		}
	}
}
