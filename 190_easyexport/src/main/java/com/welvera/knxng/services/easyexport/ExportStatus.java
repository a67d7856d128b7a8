/*
 * Lists the states an export can be in, each with an integer code that getEnum maps back to its
 * constant.
 */
package com.welvera.knxng.services.easyexport;

public enum ExportStatus {

    IDLE(0),
    DONE(1),
    RUNNING(2),
    CANCELED(3),
    FAILED(4);

    private int m_IntValue;

    ExportStatus(int p_IntValue) { this.m_IntValue = p_IntValue; }

    public int getIntValue() {
        return m_IntValue;
    }

    public static ExportStatus getEnum(int iValue) {
        ExportStatus oEventEnum;
        ExportStatus[] oEvents = ExportStatus.values();
        int iNumEvents = oEvents.length;
        for(int iCurEvent = 0; iCurEvent < iNumEvents; iCurEvent++) {
            oEventEnum = oEvents[iCurEvent];
            if (oEventEnum.getIntValue() == iValue) {
                return oEventEnum;
            }
        }
        // Integers outside 0 to 4 resolve to IDLE instead of failing.
        return ExportStatus.IDLE;
    }
}
