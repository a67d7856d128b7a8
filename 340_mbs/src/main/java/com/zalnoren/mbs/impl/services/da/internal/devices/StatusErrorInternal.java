/*
 * Describes a device error as a predefined-code flag, an integer code and an optional message. The
 * create factory hands out one shared instance for each predefined code 1 to 9 when no message is
 * given, and builds a new object otherwise. That lets callers such as StatusInternal match those
 * common errors by reference. No method here changes an instance after construction.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public final class StatusErrorInternal
{
    /**
     * Codes 1 to 9 select the shared instances in create; any other code, or a non-null message,
     * yields a fresh object.
     */
    public static final int CODE_DEVICE_NOT_ACCESSIBLE        = 1;
    public static final int CODE_DEVICE_BROKEN                = 2;
    public static final int CODE_DEVICE_DATA_INSUFFICIENT     = 3;
    public static final int CODE_DEVICE_COMMUNICATION_ERROR   = 4;
    public static final int CODE_NO_PROTOCOL_ADAPTER          = 5;
    public static final int CODE_IN_DUTY_CYCLE                = 6;
    public static final int CODE_CONFIGURATION_NOT_APPLIED    = 7;
    public static final int CODE_CONFIGURATION_NOT_VALID      = 8;
    public static final int CODE_DEVICE_REMOVED_LOCALLY       = 9;

    /**
     * Public so that StatusInternal can compare errors against them with ==; the remaining shared
     * instances below are private and reachable from outside only through create.
     */
    public static final StatusErrorInternal ERROR_NO_ADAPTER                  = new StatusErrorInternal( true, CODE_NO_PROTOCOL_ADAPTER, null );
    public static final StatusErrorInternal ERROR_NOT_ACCESSIBLE              = new StatusErrorInternal( true, CODE_DEVICE_NOT_ACCESSIBLE, null );
    public static final StatusErrorInternal ERROR_NOT_VALID                   = new StatusErrorInternal( true, CODE_CONFIGURATION_NOT_VALID, null );
    public static final StatusErrorInternal ERROR_NOT_APPLIED                 = new StatusErrorInternal( true, CODE_CONFIGURATION_NOT_APPLIED, null );

    private static final StatusErrorInternal ERROR_BROKEN                             = new StatusErrorInternal( true, CODE_DEVICE_BROKEN,               null );
    private static final StatusErrorInternal ERROR_DATA_INSUFFICIENT                  = new StatusErrorInternal( true, CODE_DEVICE_DATA_INSUFFICIENT,    null );
    private static final StatusErrorInternal ERROR_COMMUNICATION_ERROR                = new StatusErrorInternal( true, CODE_DEVICE_COMMUNICATION_ERROR,  null );
    private static final StatusErrorInternal ERROR_IN_DUTY_CYCLE                      = new StatusErrorInternal( true, CODE_IN_DUTY_CYCLE,               null );
    private static final StatusErrorInternal ERROR_REMOVED_LOCALLY                    = new StatusErrorInternal( true, CODE_DEVICE_REMOVED_LOCALLY,      null );

    private StatusErrorInternal( boolean isPredefinedCode, int code, String message )
    {
        this.isPredefinedCode = isPredefinedCode;
        this.code             = code;
        this.message          = message;
    }

    /**
     * Returns a cached instance only when message is null, isPredefinedCode is true and code is
     * one of the nine constants. For example, create(true, 5, null) returns ERROR_NO_ADAPTER,
     * while create(true, 5, "x"), create(false, 5, null) and create(true, 42, null) each allocate
     * a new object that == against the constants will not match.
     */
    public static StatusErrorInternal create( boolean isPredefinedCode, int code, String message )
    {
        if( message == null && isPredefinedCode ) {
            switch( code ) {
            case CODE_DEVICE_NOT_ACCESSIBLE:
                return ERROR_NOT_ACCESSIBLE;
            case CODE_DEVICE_BROKEN:
                return ERROR_BROKEN;
            case CODE_DEVICE_DATA_INSUFFICIENT:
                return ERROR_DATA_INSUFFICIENT;
            case CODE_DEVICE_COMMUNICATION_ERROR:
                return ERROR_COMMUNICATION_ERROR;
            case CODE_NO_PROTOCOL_ADAPTER:
                return ERROR_NO_ADAPTER;
            case CODE_IN_DUTY_CYCLE:
                return ERROR_IN_DUTY_CYCLE;
            case CODE_CONFIGURATION_NOT_APPLIED:
                return ERROR_NOT_APPLIED;
            case CODE_CONFIGURATION_NOT_VALID:
                return ERROR_NOT_VALID;
            case CODE_DEVICE_REMOVED_LOCALLY:
                return ERROR_REMOVED_LOCALLY;
            }
        }
        // no shared instance for this combination - create a new one
        return new StatusErrorInternal( isPredefinedCode, code, message );
    }

    public boolean isPredefinedCode()
    {
        return isPredefinedCode;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Set only by the constructor; every shared instance carries isPredefinedCode true and a null
     * message.
     */
    private boolean isPredefinedCode;
    private int code;
    private String message;
}
