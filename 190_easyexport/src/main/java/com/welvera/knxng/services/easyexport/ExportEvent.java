/*
 * Enumerates the events of an export's lifecycle, each tied to a fixed integer, and getEnum turns
 * such a number back into its constant.
 */
package com.welvera.knxng.services.easyexport;

public enum ExportEvent
{
    STARTED(0),
    FINISHED(1),
    FAILED(2),
    CANCELED(3),
    RESET(4),
    EXPORTREQUIRED(5);

    //----------------------------------------------------------------------------------------------
    // Private Attributes
    //----------------------------------------------------------------------------------------------

    private int m_IntValue;

    //----------------------------------------------------------------------------------------------
    // Constructors / Destructors
    //----------------------------------------------------------------------------------------------

    ExportEvent(int p_IntValue)
    {
        // getEnum matches against this integer; the codes 0 to 5 are distinct, so each maps back
        // to exactly one constant.
        this.m_IntValue = p_IntValue;
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    public int getIntValue()
    {
        return m_IntValue;
    }

    /**
     * Scans all constants in declaration order and returns the first one holding the given
     * integer.
     */
    public static ExportEvent getEnum(int iValue)
    {
        ExportEvent oEventEnum;
        ExportEvent[] oEvents = ExportEvent.values();
        int iNumEvents = oEvents.length;
        for(int iCurEvent = 0; iCurEvent < iNumEvents; iCurEvent++)
        {
            oEventEnum = oEvents[iCurEvent];
            if (oEventEnum.getIntValue() == iValue)
            {
                return oEventEnum;
            }
        }
        // Any unknown integer, such as 7 or -1, falls back to STARTED, so the result alone cannot
        // tell an unknown code from a real start event.
        return ExportEvent.STARTED;
    }
}
