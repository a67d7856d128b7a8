/*
 * Checked exception declared by ExportManager.export. Besides the usual message and cause, it
 * carries an ExportError code, which getError returns.
 */
package com.welvera.knxng.services.easyexport.exception;

import com.welvera.knxng.services.easyexport.ExportError;

public class EasyExportException extends Exception
{

    //----------------------------------------------------------------------------------------------
    // Private Attributes
    //----------------------------------------------------------------------------------------------

    private final ExportError exportError;

    //----------------------------------------------------------------------------------------------
    // Constructors / Destructors
    //----------------------------------------------------------------------------------------------

    public EasyExportException()
    {
        // This form has no message or cause but still reports UNKNOWNERROR, so the code is never
        // left unset here.
        exportError = ExportError.UNKNOWNERROR;
    }

    public EasyExportException(String p_ErrorMessage)
    {
        // Constructors without an explicit code assign or delegate UNKNOWNERROR; only the two that
        // take an ExportError can set another code, such as MAXDEVICESREACHED.
        this(p_ErrorMessage, ExportError.UNKNOWNERROR);
    }

    public EasyExportException(String p_ErrorMessage, ExportError p_Error)
    {
		super(p_ErrorMessage);
		exportError = p_Error;
    }

    public EasyExportException(Throwable p_Cause)
    {
		// With only a cause given, Throwable derives the message from the cause's toString.
		super(p_Cause);
		exportError = ExportError.UNKNOWNERROR;
    }

    public EasyExportException(String p_ErrorMessage, Throwable p_Cause)
    {
        this(p_ErrorMessage, p_Cause, ExportError.UNKNOWNERROR);
    }

    public EasyExportException(String p_ErrorMessage, Throwable p_Cause, ExportError p_Error)
    {
		super(p_ErrorMessage, p_Cause);
		exportError = p_Error;
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    public ExportError getError()
    {
        // Lets a caller catching this exception tell errors apart by code, for example to record
        // it in an ExportResult.
        return this.exportError;
    }

}
