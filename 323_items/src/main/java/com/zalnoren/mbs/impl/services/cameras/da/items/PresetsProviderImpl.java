/*
 * Maps preset queries and commands for one camera onto a PresetControl, with one control call per
 * method. A CameraException goes to updateHomeDeviceStatus and is not rethrown. Callers then get a
 * fallback instead: -1 from getMaxPresetsCount, null from the two list methods, and a normal
 * return from goTo, save and remove. Success does not call updateHomeDeviceStatus here.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.mbs.services.cameras.da.items.PresetsProvider;

import java.io.IOException;

public class PresetsProviderImpl extends CameraMetaDeviceClass implements PresetsProvider {
	PresetControl cameraControl;
	long cameraID;

	/**
	 * No provider is passed, so the implicit no-argument superclass constructor runs.
	 */
	public PresetsProviderImpl (PresetControl cameraControl, long cameraID) {
		this.cameraControl = cameraControl;
		this.cameraID = cameraID;
	}

	public int getMaxPresetsCount () throws IOException {
		// -1 remains the result when getMax throws.
		int max = -1;
		try {
			max = cameraControl.getMax ();
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return max;
	}

	public int[] listIndexes () throws IOException {
		int[] list = null;
		try {
			list = cameraControl.list ();
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return list;
	}

	public String[] listNames () throws IOException {
		String[] list = null;
		try {
			list = cameraControl.listNames ();
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
		return list;
	}

	public void goToPreset (int index) throws IOException {
		try {
			cameraControl.goTo (index);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public void savePreset (int index, String name) throws IOException {
		try {
			cameraControl.save (index, name);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public void removePreset (int index) throws IOException {
		try {
			cameraControl.remove (index);
		} catch (CameraException ce) {
			updateHomeDeviceStatus (ce);
		}
	}

	public String getDeviceClass () {
		return PresetsProvider.class.getName ();
	}

	/**
	 * maxPresetsCount is listed as a property backed by getMaxPresetsCount, not as an operation.
	 */
	public String[] getPropertyNames() {
		return new String[] {"maxPresetsCount"};
	}

	public String[] getOperationNames () {
		return new String[] {"listIndexes", "listNames", "goToPreset", "savePreset", "removePreset"};
	}
}
