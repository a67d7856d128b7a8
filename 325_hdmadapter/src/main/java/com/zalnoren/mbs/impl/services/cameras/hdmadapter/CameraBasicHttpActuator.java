package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.BasicHTTPActuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Class implementing an HDM DeviceClassObject for a camera -- basic HTTP actuator
 */
public class CameraBasicHttpActuator  extends CameraDeviceClassObject implements BasicHTTPActuator {
 
    /** The supported operations of the current device */
    private static final String[] SUPPORTED_OPERATIONS = {
        "sendGetRequest"
    };
    
    /** The supported properties of the current device */
    private static final String[] SUPPORTED_PROPERTIES = {
    };
 

    
    /** The control request */
    private BasicHttpControl httpControl = null;
    
    /** The id of the camera providing this DCO */
    private long cameraID;
    
    /**
     * This is the class label used in measurement names, for example "sendGetRequest.7(...)" for
     * camera 7.
     */
    private static final String MEASURE_CLAZZ = "CameraBasicHttpActuator";
    
    /**
     * Constructor
     * @param adapter the CameraAdapter
     * @param httpControl the httpControl
     * @param cameraID the identifier of the camera providing the current DCO
     * @param device the CameraHomeDevice to which this DCO belongs
     */
    public CameraBasicHttpActuator(CameraAdapter adapter, BasicHttpControl httpControl, long cameraID , CameraHomeDevice device) {
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
        
        this.httpControl = httpControl;
        this.cameraID = cameraID;
    }
    
    public String sendGetRequest(String request, Map headers) throws HomeDeviceException {
        if(Logger.hasMeasurements()) {
            Logger.beginMeasure(MEASURE_CLAZZ, "sendGetRequest." + cameraID +"(" + request+")");
        }
        String result = null;
        try {
            // When a CameraException occurs, updateHomeDeviceStatus always throws, so result is
            // returned only after a successful request.
            result = httpControl.sendGetRequest(request, headers);
        } catch (CameraException ce) {
            // The camera error is rethrown as a HomeDeviceException with code 5; the finally block
            // still ends the measurement.
            updateHomeDeviceStatus(ce);
        } finally {
            if(Logger.hasMeasurements()) {
                Logger.endMeasure(MEASURE_CLAZZ, "sendGetRequest." + cameraID +"(" + request+")");
            }
        }
        
        return result;
    }
    
    /**
     * @see com.zalnoren.mbs.services.cameras.hdm.deviceclasses.BasicHTTPActuator#getDeviceClass()
     */
    public String getDeviceClass() {
        return BasicHTTPActuator.class.getName();
    }

   
    /**
     * @see com.zalnoren.mbs.impl.services.cameras.hdmadapter.CameraDeviceClassObject#getCameraControl()
     */
    protected CameraControl getCameraControl() {
        return httpControl;
    }


}
