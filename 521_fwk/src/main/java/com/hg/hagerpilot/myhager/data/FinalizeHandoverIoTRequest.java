package com.hg.hagerpilot.myhager.data;

/**
 * Request finishing the handover of the gateway to an end user.
 */
public class FinalizeHandoverIoTRequest {

    /**
     * Null until set; holds the handover step and the end user's id and token.
     */
    private FinalizeHandoverObject iotAccessControllerObject;

    public void setIotAccessControllerObject(FinalizeHandoverObject iotAccessControllerObject) {
        this.iotAccessControllerObject = iotAccessControllerObject;
    }
}
