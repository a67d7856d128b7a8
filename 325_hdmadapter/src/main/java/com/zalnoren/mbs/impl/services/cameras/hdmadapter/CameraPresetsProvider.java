/*
 * Adapts a camera's PresetControl to the PresetsProvider device class: a maxPresetsCount property
 * plus operations to list presets, go to them, save them and remove them by index. Each method
 * forwards to one PresetControl call inside a Logger measurement keyed by method, camera id and
 * arguments. A CameraException is passed to the inherited updateHomeDeviceStatus. If that returns
 * normally, getters yield a default (-1 or null) and the other methods simply return.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.PresetsProvider;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

public class CameraPresetsProvider
    extends CameraDeviceClassObject
    implements PresetsProvider
{
    /**
     * These operation names match the public methods below; the single property is served by
     * getMaxPresetsCount.
     */
    private static final String[] SUPPORTED_OPERATIONS =
                new String[] {"listIndexes", "listNames", "goToPreset", "savePreset", "removePreset"};
    private static final String[] SUPPORTED_PROPERTIES =
                new String[] {"maxPresetsCount"};

    private PresetControl presetControl = null;
    private long cameraID;
    private static final String MEASURE_CLAZZ = "CameraPresetsProvider";

    public CameraPresetsProvider(CameraAdapter adapter, PresetControl presetControl, long cameraID, CameraHomeDevice device)
    {
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
        this.presetControl = presetControl;
        this.cameraID = cameraID;
    }

    // getters

    public int getMaxPresetsCount()
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "getMaxPresetsCount." + cameraID + "()");
        }

        // Callers get -1 if the control failed and the status handler returned normally.
        int max = -1;
        try
        {
            max = presetControl.getMax();
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "getMaxPresetsCount." + cameraID + "()");
            }
        }
        return max;
    }

    // methods

    public int[] listIndexes()
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "listIndexes." + cameraID + "()");
        }

        // Stays null when the control call failed, so callers must handle a null result.
        int[] list = null;
        try
        {
            list = presetControl.list();
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "listIndexes." + cameraID + "()");
            }
        }
        return list;
    }

    public String[] listNames()
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            // Begin and end keys are built the same way, e.g. "listNames7()" for camera 7, so the
            // measurement pairs up.
            Logger.beginMeasure(MEASURE_CLAZZ, "listNames" + cameraID + "()");
        }

        String[] list = null;
        try
        {
            list = presetControl.listNames();
        } catch (CameraException ce) {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "listNames" + cameraID + "()");
            }
        }
        return list;
    }

    public void goToPreset(int index)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "goToPreset" + cameraID + "(" + index + ")");
        }

        try
        {
            // The index is passed unchecked; the valid range is up to PresetControl, whose
            // failures go to the status handler.
            presetControl.goTo(index);
        } catch (CameraException ce) {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "goToPreset" + cameraID + "(" + index + ")");
            }
        }
    }

    public void savePreset(int index, String name)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            // The preset name is part of the measurement key, e.g. "savePreset7(2, Door)".
            Logger.beginMeasure(MEASURE_CLAZZ, "savePreset" + cameraID + "(" + index + ", " + name + ")");
        }

        try
        {
            // Index and name go to the control as given, including a null name.
            presetControl.save(index, name);
        } catch (CameraException ce) {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "savePreset" + cameraID + "(" + index + ", " + name + ")");
            }
        }
    }

    public void removePreset(int index)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "removePreset" + cameraID + "(" + index + ")");
        }

        try
        {
            // There is no local result; a failed removal shows only through the status handler.
            presetControl.remove(index);
        } catch (CameraException ce) {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "removePreset" + cameraID + "(" + index + ")");
            }
        }
    }

    public String getDeviceClass()
    {
        return PresetsProvider.class.getName();
    }

    /**
     * Hands the wrapped PresetControl to the superclass through this protected hook.
     */
    protected CameraControl getCameraControl()
    {
        return presetControl;
    }
}
