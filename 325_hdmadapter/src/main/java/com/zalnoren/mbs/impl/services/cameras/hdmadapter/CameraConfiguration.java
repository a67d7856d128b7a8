package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Class implementing an HDM DeviceClassObject for storing the camera properties
 */
public class CameraConfiguration extends CameraDeviceClassObject implements Configuration{
    
    /** The supported properties of the current device */
    private static final String[] SUPPORTED_PROPERTIES = null;
    
    /** The supported operations of the current device */
    private static final String[] SUPPORTED_OPERATIONS = {
        "updateCameraProperties",
        "updateCameraCredentials",
        "updateCameraAddress",
    };
    
    /**
     * Constructor
     * @param adapter the CameraAdapter
     * @param cameraID the identifier of the camera providing the current DCO
     * @param device the CameraHomeDevice to which this DCO belongs
     */
    public CameraConfiguration(CameraAdapter adapter, long cameraID, CameraHomeDevice device) {
        // The cameraID parameter is not stored, and getCameraControl returns null for this class.
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);        
    }


    /**
     * @see com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration#updateCameraProperties(java.util.Map)
     */
    public void updateCameraProperties(Map<String, String> properties) {
        if(properties == null) {
            throw new IllegalArgumentException("Invalid properties");
        }
                    
        // The map goes straight to the owning device; its keys must be property names that the
        // device understands.
        device.updateProperties(properties);
    }
    
    /**
     * @see com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration#updateCameraCredentials(java.lang.String, java.lang.String)
     */
    public void updateCameraCredentials(String user, String password) {
        if(user == null) {
            // A null credential becomes an empty string, so passing null clears the value instead
            // of skipping it.
            user = "";
        }
        if(password == null) {
            password = "";
        }
        
        // Both user and password are always sent together, even when only one of them changed.
        Map<String,String> map = new HashMap<String,String>();  
        map.put("user", user);  
        map.put("password", password);

        updateCameraProperties(map);
    }

    /**
     * @see com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration#updateCameraAddress(java.lang.String)
     */
    public void updateCameraAddress(String address) {
        // An address is required; an empty string is still passed through.
        if(address == null) {
            throw new IllegalArgumentException("Invalid address");
        }

        Map<String,String> map = new HashMap<String,String>();  
        map.put("address", address);
        
        updateCameraProperties(map);
    }   
    
  
    /**
     * @see com.zalnoren.mbs.services.cameras.hdm.deviceclasses.Configuration#getDeviceClass()
     */
    public String getDeviceClass() {
        return Configuration.class.getName();
    }
    
    /**
     * @see com.zalnoren.mbs.impl.services.cameras.hdmadapter.CameraDeviceClassObject#getCameraControl()
     */
    protected CameraControl getCameraControl() {
        return null;
    }


}
