package com.hg.hagerpilot.myhager.data;

/**
 * Content of a finalize-handover request: the handover step, and the end user's account id and
 * token.
 */
public class FinalizeHandoverObject {

    /**
     * Primitive int: stays 0, not null, when never set.
     */
    private int handoverState;

    private String enduserId;

    private String enduserToken;

    public void setHandoverState(int handoverState) {
        this.handoverState = handoverState;
    }

    public void setEnduserId(String enduserId) {
        this.enduserId = enduserId;
    }

    public void setEnduserToken(String enduserToken) {
        this.enduserToken = enduserToken;
    }
}
