package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.util.Map;

/**
 * An extension of the CameraControl interface for communicating with cameras via
 * HTTP protocol.
 *
 */
public interface BasicHttpControl extends CameraControl {

    /**
     * Send HTTP GET request to camera at specified path and with specified parameters.
     * Parameters could be <code>null</code> if there are no parameters at the specified
     * path.
     */
    String sendGetRequest(String path, Map params) throws CameraException;
}
