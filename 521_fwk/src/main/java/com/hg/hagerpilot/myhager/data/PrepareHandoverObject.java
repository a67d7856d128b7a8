package com.hg.hagerpilot.myhager.data;

/**
 * Content of a prepare-handover request: the end user's email, the handover step, and the
 * installer's account id and token.
 */
public class PrepareHandoverObject {

    private String enduserEmail;

    /**
     * Primitive int: stays 0 when never set.
     */
    private int handoverState;

    private String installerId;

    /**
     * The installer's token, which authorises the request for the installer's account.
     */
    private String installerToken;

    public void setEnduserEmail(String enduserEmail) {
        this.enduserEmail = enduserEmail;
    }

    public void setHandoverState(int handoverState) {
        this.handoverState = handoverState;
    }

    public void setInstallerId(String installerId) {
        this.installerId = installerId;
    }

    public void setInstallerToken(String installerToken) {
        this.installerToken = installerToken;
    }
}
