package com.zalnoren.mbs.impl.services.onvif;

/**
 * 
 * Simple class used for wrapping SOAP responses with their corresponding error
 * codes.
 */
public class SoapResponse {
    /**
     * This holds a SOAP response body together with its code.
     */
    public String data;
    public int code;
    
    SoapResponse(String data, int code) {
        this.data = data;
        this.code = code;
    }

}
