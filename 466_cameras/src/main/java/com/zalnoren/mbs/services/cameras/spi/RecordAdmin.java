package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.control.RecordControl;

/**
 * <p>
 * The devices that want and are allowed to record video data must register a
 * service implementing this interface with the device object as service
 * property, otherwise the Camera Service will not be able to bring them to
 * device context. Note that in this way they will also need to have access to
 * the Device Access APIs. In case they need to perform also other initialization
 * with the device this can be done in the {@link #createRecordControl} method.
 * {@link RecordControl} is an additional proxy to the incoming device object,
 * which makes the <code>RecordCtl</code> instance of the device class not fully
 * accessible through the Cameras API, but it is publicly available in the OSGi
 * service registry and its accessible via the
 * {@link Camera#getControl(Class)} method. Note that the Camera Service will not
 * perform any action to unregister the service which implements this interface,
 * since it is registered with the service property that contains the device
 * object and the service owner (the bundle that publishes it) is responsible
 * for that.
 * 
 * @see RecordControl
 */

public interface RecordAdmin {

	/**
	 * This method creates a customized instance of the {@link RecordControl}
	 * for a Camera service property. The Camera Service will then register this
	 * instance for the specified camera and will use it for all record control
	 * information.
	 * 
	 * @param camera The Camera service property
	 * @return a custom implementation of the recordControl
	 */
	RecordControl createRecordControl(Camera camera);

}
