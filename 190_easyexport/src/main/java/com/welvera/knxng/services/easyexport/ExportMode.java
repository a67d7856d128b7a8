/*
 * Names where an export goes (a file, the Domovea server or USB), pairing each destination with an
 * integer code and a translation key for its label.
 */
package com.welvera.knxng.services.easyexport;

public enum ExportMode
{
	FILE(0),
	DOMOVEASERVER(1),
	USB(2);

    private final int m_IntValue;
	private final String m_TranslationKey;

	ExportMode(int p_IntValue)
	{
		this.m_IntValue = p_IntValue;
		// The key is chosen from the integer, not from the constant: 0 gives the direct label, 1
		// the domovea label, and every other value, here only USB's 2, the usb label.
		switch(p_IntValue)
        {
            case 0:
                m_TranslationKey = "export.direct.label";
                break;
            case 1:
                m_TranslationKey = "export.domovea.label";
                break;
            default:
                m_TranslationKey = "export.usb.label";
                break;
        }
	}

	public int getIntValue()
	{
		return m_IntValue;
	}

	public static ExportMode getEnum(int iValue)
	{
		ExportMode oEventEnum;
		ExportMode[] oEvents = ExportMode.values();
		int iNumEvents = oEvents.length;
		for(int iCurEvent = 0; iCurEvent < iNumEvents; iCurEvent++)
		{
			oEventEnum = oEvents[iCurEvent];
			if (oEventEnum.getIntValue() == iValue)
			{
				return oEventEnum;
			}
		}
		// Unknown integers fall back to FILE instead of failing.
		return ExportMode.FILE;
	}

    public String getTranslationKey()
    {
        return m_TranslationKey;
    }
}
