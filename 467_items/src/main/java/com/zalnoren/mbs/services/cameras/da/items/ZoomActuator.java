package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * This device class provides support for the camera zooming control.
 * 
 */
@Item
@Name ("Camera Zoom Actuator")
@Version ("1.0.0")
@Description ("Provides support for the camera zooming control.")
public interface ZoomActuator extends FunctionalItem {

	/**
	 * This operation change the zoom of the camera to a an higher step.
	 * 
	 * @param steps specifies a number that represents the number of steps that the camera will zoom.
	 * @throws IOException if a problem occurred during the operation call.
	 */
	@Operation
	@Description ("Requests the camera to zoom in.")
	public void zoomIn(@Description ("Specifies the steps for the camera zoom operation.") int steps)
			throws IOException;

	/**
	 * This operation change the zoom of the camera to a an lower step.
	 * 
	 * @param steps specifies a number that represents the number of steps that the camera will zoom.
	 * @throws IOException if a problem occurred during the operation call.
	 */
	@Operation
	@Description ("Requests the camera to zoom out.")
	public void zoomOut(@Description ("Specifies the steps for the camera zoom operation.") int steps)
			throws IOException;

	/**
	 * Operation to zoom in the camera.
	 */
	public static final String OPERATION_ZOOM_IN = "zoomIn";

	/**
	 * Operation to zoom out the camera.
	 */
	public static final String OPERATION_ZOOM_OUT = "zoomOut";

}
