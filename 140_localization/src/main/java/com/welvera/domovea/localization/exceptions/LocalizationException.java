/*
 * Wraps a LocalizationExceptionEnum code together with the calling class, calling method, a
 * message body, an optional cause and optional message parameters. The first three constructors
 * fill in null for whichever of the cause and parameters they lack and delegate to the last one.
 * Only that last constructor passes everything on to AbstractDomoveaException.
 */
package com.welvera.domovea.localization.exceptions;

import com.welvera.domovea.localization.enums.LocalizationExceptionEnum;
import com.welvera.domovea.utils.exceptions.AbstractDomoveaException;

public class LocalizationException extends AbstractDomoveaException
{
    /***********************************************************************************************
     * CONSTANTS.
     **********************************************************************************************/
    private static final long serialVersionUID = -5631979674506300008L;


    /***********************************************************************************************
     * CONSTRUCTORS.
     **********************************************************************************************/
    public LocalizationException(LocalizationExceptionEnum pCode, String pCallingClass,
                                 String pCallingMethod, String pMessageBody)
    {
        // The (String[]) cast passes null as the parameter array itself rather than as a
        // one-element array that holds null.
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, (String[]) null);
    }

    
    /**
     * A bare null as the fifth argument fits both this overload and the Throwable overload below,
     * so the call does not compile; callers cast the null to pick one.
     */
    public LocalizationException(LocalizationExceptionEnum pCode, String pCallingClass,
                                 String pCallingMethod, String pMessageBody,
                                 String... pLocalParameters)
    {
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, null, pLocalParameters);
    }

    
    public LocalizationException(LocalizationExceptionEnum pCode, String pCallingClass,
                                 String pCallingMethod, String pMessageBody, Throwable pCause)
    {
        this(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, (String[]) null);
    }

    
    public LocalizationException(LocalizationExceptionEnum pCode, String pCallingClass,
                                 String pCallingMethod, String pMessageBody, Throwable pCause,
                                 String... pLocalParameters)
    {
        super(pCode, pCallingClass, pCallingMethod, pMessageBody, pCause, pLocalParameters);
    }
}
