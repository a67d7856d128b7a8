package com.hg.hagerpilot.myhager.data;

/**
 * Request starting the handover of the gateway to an end user.
 */
public class PrepareHandoverIoTRequest {

    /**
     * Null until set; holds the end user's email, the step and the installer's credentials.
     */
    private PrepareHandoverObject prepareHandoverObject;

    public void setPrepareHandoverObject(PrepareHandoverObject prepareHandoverObject) {
        this.prepareHandoverObject = prepareHandoverObject;
    }
}
