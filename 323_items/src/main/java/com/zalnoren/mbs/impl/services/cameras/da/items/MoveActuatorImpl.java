/*
 * Exposes pan and tilt moves of one camera as device operations, passing each step count on to a
 * MoveControl. Each move first calls checkCamerasManager and then reports the outcome through
 * updateHomeDeviceStatus: null after success, or the caught CameraException after failure. That
 * exception is not rethrown to the caller.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.mbs.services.cameras.da.items.MoveActuator;

import java.io.IOException;

public class MoveActuatorImpl extends CameraMetaDeviceClass implements MoveActuator {
	MoveControl moveControl;
	long cameraID;

	/**
	 * Passes the provider to the superclass; cameraId is stored, but no method in this class reads
	 * it.
	 */
	public MoveActuatorImpl (MoveControl cameraControl, long cameraId, CameraFIMProvider cameraFIMProvider) {
		super (cameraFIMProvider);
		moveControl = cameraControl;
		cameraID = cameraId;
	}

	/**
	 * All four move methods follow this pattern and differ only in which MoveControl method they
	 * call; degrees is passed on without any check.
	 */
	public void moveLeft (int degrees) throws IOException {
		checkCamerasManager ();
		try {
			moveControl.left (degrees);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public void moveRight (int degrees) throws IOException {
		checkCamerasManager ();
		try {
			moveControl.right (degrees);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public void moveUp (int degrees) throws IOException {
		checkCamerasManager ();
		try {
			moveControl.up (degrees);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public void moveDown (int degrees) throws IOException {
		checkCamerasManager ();
		try {
			moveControl.down (degrees);
			updateHomeDeviceStatus (null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public String getDeviceClass () {
		return MoveActuator.class.getName ();
	}

	/**
	 * Holds exactly the four move method names, so renaming a move method means changing this
	 * array too.
	 */
	public String[] getOperationNames () {
		return new String[] {"moveLeft", "moveRight", "moveUp", "moveDown"};
	}
}
