/*
 * Adapts a camera's MotionControl to the MotionSensor device class, forwarding reads and writes of
 * state, sensitivity and reset period to the control and passing any CameraException to the
 * inherited updateHomeDeviceStatus. The constructor registers the object as an OSGi EventHandler
 * filtered to its own camera id. handleEvent then turns camera motion-state and sensitivity events
 * into spiDeviceClassObjectPropertyChanged notifications on the adapter. A camera-removed event
 * unregisters that handler, which ends the notifications. Each control call is wrapped in Logger
 * measurements keyed by method name and camera id.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.MotionSensor;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class CameraMotionProvider
    extends CameraDeviceClassObject
    implements MotionSensor, EventHandler
{
    /**
     * Passed as null to the superclass constructor; this class defines no operation methods.
     */
    private static final String[] SUPPORTED_OPERATIONS = null;
    /**
     * These property names match the ones used in the change notifications below, such as "state"
     * and "sensitivityLevel".
     */
    private static final String[] SUPPORTED_PROPERTIES =
                new String[] {"state", "sensitivityLevel", "resetPeriod"};

    /**
     * Shared boxed values sent as the "state" property value when motion starts or stops.
     */
    private static final Boolean MOTION_ON = new Boolean(true);
    private static final Boolean MOTION_OFF = new Boolean(false);

    private MotionControl motionControl = null;
    private long cameraID;

    private static final String MEASURE_CLAZZ = "MotionControl";
    private CameraAdapter adapter;

    private ServiceRegistration eventHandlerSR;

    /**
     * Last sensitivity level set through setSensitivityLevel; it starts at 0 and only decides
     * whether a change notification is sent.
     */
    private int motionSensitivity;

    public CameraMotionProvider(CameraAdapter adapter, MotionControl motionControl, long cameraID, CameraHomeDevice device)
    {
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
        this.motionControl = motionControl;
        this.cameraID = cameraID;
        this.adapter = adapter;

        Dictionary props = new Hashtable();
        // Subscribes to the removal, motion-state and sensitivity topics; handleEvent branches on
        // exactly these three strings.
        props.put(EventConstants.EVENT_TOPIC, new String[]
        {
            "com/zalnoren/mbs/services/cameras/removed",
            "com/zalnoren/mbs/services/cameras/motion/state",
            "com/zalnoren/mbs/services/cameras/motion/sensitivity"
        });

        // The LDAP filter limits delivery to events whose camera.id equals this camera, e.g.
        // "(camera.id=7)" for id 7, so each provider only sees its own camera.
        props.put(EventConstants.EVENT_FILTER, "(camera.id=" + cameraID + ")");
        // The registration is kept so the removed event can unregister this handler; because it
        // happens in the constructor, events can arrive before the caller holds the object.
        eventHandlerSR = adapter.getBundleContext().registerService(EventHandler.class.getName(), this, props);

    }

    public boolean getState()
        throws HomeDeviceException
    {
        // The measurement key combines method and camera id, e.g. "getState.7"; the finally block
        // ends it even when the control throws.
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "getState." + cameraID);
        }

        boolean state = false;
        try
        {
            state = motionControl.getState();
        }
        catch (CameraException ce)
        {
            // On failure the exception goes to the inherited status handler; if that returns
            // normally, false is reported as the state.
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "getState." + cameraID);
            }
        }
        return state;
    }

    public int getResetPeriod()
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "getResetPeriod." + cameraID);
        }

        int resetPeriod = 0;
        try
        {
            resetPeriod = motionControl.getResetPeriod();
        }
        catch (CameraException ce)
        {
            // If the status handler returns normally, 0 is returned as the reset period.
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "getResetPeriod." + cameraID);
            }
        }
        return resetPeriod;
    }

    public int getSensitivityLevel()
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "getSensitivityLevel." + cameraID);
        }

        int sensitivityLevel = 0;
        try
        {
            sensitivityLevel = motionControl.getSensitivityLevel();
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "getSensitivityLevel." + cameraID);
            }
        }
        return sensitivityLevel;
    }

    public void setResetPeriod(int resetPeriod)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "setResetPeriod." + cameraID);
        }

        try
        {
            motionControl.setResetPeriod(resetPeriod);
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "setResetPeriod." + cameraID);
            }
        }
    }

    public void setSensitivityLevel(int sensitivityLevel)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "setSensitivityLevel." + cameraID);
        }

        try
        {
            motionControl.setSensitivityLevel(sensitivityLevel);

            // Notifies only on a real change: setting 5 twice notifies once, and setting 0 on a
            // fresh object notifies nothing because the cached value starts at 0. The cache is
            // updated only after the control accepted the value.
            if (sensitivityLevel != motionSensitivity) {
                motionSensitivity = sensitivityLevel;

                adapter.spiDeviceClassObjectPropertyChanged(device, this,
                                                            "sensitivityLevel",
                                                            new Integer(sensitivityLevel));
            }
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "setSensitivityLevel." + cameraID);
            }
        }
    }

    public String getDeviceClass()
    {
        return MotionSensor.class.getName();
    }

    protected CameraControl getCameraControl()
    {
        return motionControl;
    }

    public void handleEvent(Event event)
    {
        // react on various events and notify spi of the changes of motion
        // state and motion sensitivity values

        String topic = event.getTopic();


        // Motion-state events carry "started" or "stopped"; any other value, or a missing
        // property, sends no notification.
        if ("com/zalnoren/mbs/services/cameras/motion/state".equals(topic))
        {
            String motion = (String)event.getProperty("camera.motion.state");

            if (adapter == null)
                return;

            if ("started".equals(motion)) {
                adapter.spiDeviceClassObjectPropertyChanged(device, this, "state", MOTION_ON);
            } else if("stopped".equals(motion)) {
                adapter.spiDeviceClassObjectPropertyChanged(device, this, "state", MOTION_OFF);
            }

        } else if ("com/zalnoren/mbs/services/cameras/removed".equals(topic))
        {
            // The camera is gone, so the handler registered in the constructor is withdrawn and no
            // further events reach this object.
            eventHandlerSR.unregister();
        } else if ("com/zalnoren/mbs/services/cameras/motion/sensitivity".equals(topic)) {

            // Sensitivity must arrive as an Integer under camera.motion.sensitivity; it is
            // forwarded as is and does not update motionSensitivity.
            int sensitivityLevel = ((Integer)event.getProperty("camera.motion.sensitivity")).intValue();

            adapter.spiDeviceClassObjectPropertyChanged(device, this,
                                                        "sensitivityLevel",
                                                        new Integer(sensitivityLevel));

        }
    }

}
