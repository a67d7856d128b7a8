/*
 * Adapts a camera's MoveControl to the MoveActuator device class, exposing the four up, down, left
 * and right moves. Each operation first checks the cameras manager, then calls the matching
 * MoveControl method with the given degrees. It then reports the outcome to the inherited
 * updateHomeDeviceStatus: null after success, or the CameraException after failure. Every call is
 * wrapped in a Logger measurement keyed by operation, camera id and degrees.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.MoveActuator;

public final class CameraMoveActuator
    extends CameraDeviceClassObject
    implements MoveActuator
{
    /**
     * These operation names match the public move methods below.
     */
    private static final String[] SUPPORTED_OPERATIONS = new String[]
    {
        "moveUp", "moveDown", "moveLeft", "moveRight"
    };
    // supported properties by this class - none
    private static final String[] SUPPORTED_PROPERTIES = null;

    private MoveControl moveControl;
    private long cameraID;
    private static final String MEASURE_CLAZZ = "CameraMoveActuator";

    public CameraMoveActuator(CameraAdapter adapter, MoveControl moveControl, long cameraID, CameraHomeDevice device)
    {
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
        this.cameraID = cameraID;
        this.moveControl = moveControl;
    }

    public void moveDown(int degrees)
        throws HomeDeviceException
    {
        // Begin and end build the same key, which includes the angle, e.g. "moveDown.7(15)" for
        // camera 7 and 15 degrees.
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "moveDown." + cameraID + "(" + degrees + ")");
        }

        // Runs before the try block, so anything it throws is not routed through
        // updateHomeDeviceStatus and no move is attempted.
        checkCamerasManager();

        try
        {
            moveControl.down(degrees);
            // Reports a successful call to the status handler; this line is reached only when down
            // returned without a CameraException.
            updateHomeDeviceStatus(null);
        }
        catch (CameraException ce)
        {
            // The failure is handed to the status handler instead of being rethrown here.
            updateHomeDeviceStatus(ce);
        }
        finally
        {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "moveDown." + cameraID + "(" + degrees + ")");
            }
        }
    }

    public void moveLeft(int degrees)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "moveLeft." + cameraID + "(" + degrees + ")");
        }

        // Same order as moveDown: check the manager, move, then report status.
        checkCamerasManager();

        try
        {
            moveControl.left(degrees);
            updateHomeDeviceStatus(null);
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        }
        finally
        {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "moveLeft." + cameraID + "(" + degrees + ")");
            }

        }
    }

    public void moveRight(int degrees)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "moveRight." + cameraID + "(" + degrees + ")");
        }

        checkCamerasManager();

        try
        {
            moveControl.right(degrees);
            updateHomeDeviceStatus(null);
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        }
        finally
        {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "moveRight." + cameraID + "(" + degrees + ")");
            }
        }
    }

    public void moveUp(int degrees)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "moveUp." + cameraID + "(" + degrees + ")");
        }

        checkCamerasManager();

        try
        {
            moveControl.up(degrees);
            updateHomeDeviceStatus(null);
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        }
        finally
        {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "moveUp." + cameraID + "(" + degrees + ")");
            }
        }
    }

    public String getDeviceClass()
    {
        return MoveActuator.class.getName();
    }

    /**
     * Exposes the wrapped MoveControl to the superclass through this protected hook.
     */
    protected CameraControl getCameraControl()
    {
        return moveControl;
    }
}
