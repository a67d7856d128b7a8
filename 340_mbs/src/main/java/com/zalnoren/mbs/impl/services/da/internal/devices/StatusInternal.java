/*
 * Represents a device status as a StatusCodeInternal plus an optional StatusErrorInternal. The
 * create factory returns a shared constant for each listed code and error pair, and allocates a
 * new object for any other pair, so reference comparison against the constants works only for
 * those pairs. Error matching uses ==, so an error counts only if it is one of the shared
 * StatusErrorInternal instances, for instance one returned by StatusErrorInternal.create with a
 * predefined code and a null message.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public class StatusInternal
{
    private StatusInternal( StatusCodeInternal code, StatusErrorInternal error )
    {
        this.code = code;
        this.error = error;
    }

    /**
     * Switches on code, then checks error against the pairs cached for that code; a break means no
     * match and falls through to the allocation below. For example, create(OFFLINE,
     * ERROR_NOT_ACCESSIBLE) returns OFFLINE_NO_ACCESSIBLE, but create(OFFLINE, null) and
     * create(ONLINE, any non-null error) return new objects. A null code makes the enum switch
     * throw NullPointerException.
     */
    public static StatusInternal create( StatusCodeInternal code, StatusErrorInternal error )
    {
        switch( code ) {
        case INITIALIZING:
            if( error == null )
                return INITIALIZING;
            break;
        case ONLINE:
            if( error == null )
                return ONLINE;
            break;
        // Only the two configuration errors are cached here; NOT_CONFIGURED with a null error gets
        // a new object on each call.
        case NOT_CONFIGURED:
            if( error == StatusErrorInternal.ERROR_NOT_VALID )
                return NOT_CONFIGURED_NOT_VALID;
            if( error == StatusErrorInternal.ERROR_NOT_APPLIED )
                return NOT_CONFIGURED_NOT_APPLIED;
            break;
        case OFFLINE:
            if( error == StatusErrorInternal.ERROR_NO_ADAPTER )
                return OFFLINE_NO_ADAPTER;
            if( error == StatusErrorInternal.ERROR_NOT_ACCESSIBLE )
                return OFFLINE_NO_ACCESSIBLE;
            break;
        // The only code cached both without an error and with two different errors.
        case NOT_INITIALIZED:
            if( error == null )
                return NOT_INITIALIZED;
            if( error == StatusErrorInternal.ERROR_NO_ADAPTER )
                return NOT_INITIALIZED_NO_ADAPTER;
            if( error == StatusErrorInternal.ERROR_NOT_ACCESSIBLE )
                return NOT_INITIALIZED_NOT_ACCESSIBLE;
            break;
        case FIRMWARE_UPDATING:
            if( error == null )
                return FIRMWARE_UPDATING;
            break;
        case REMOVING:
            if( error == null )
                return REMOVING;
            break;
        case REMOVED:
            if( error == null )
                return REMOVED;
            break;
        }
        // not included in combinations list - create new one
        return new StatusInternal( code, error );
    }

    public StatusCodeInternal getCode()
    {
        return code;
    }

    public StatusErrorInternal getError()
    {
        return error;
    }

    public static final StatusInternal INITIALIZING                    = new StatusInternal( StatusCodeInternal.INITIALIZING, null );
    public static final StatusInternal ONLINE                          = new StatusInternal( StatusCodeInternal.ONLINE, null );
    public static final StatusInternal OFFLINE_NO_ADAPTER              = new StatusInternal( StatusCodeInternal.OFFLINE,
                                                                                             StatusErrorInternal.ERROR_NO_ADAPTER );
    public static final StatusInternal OFFLINE_NO_ACCESSIBLE           = new StatusInternal( StatusCodeInternal.OFFLINE,
                                                                                             StatusErrorInternal.ERROR_NOT_ACCESSIBLE );
    public static final StatusInternal NOT_INITIALIZED_NO_ADAPTER      = new StatusInternal( StatusCodeInternal.NOT_INITIALIZED,
                                                                                             StatusErrorInternal.ERROR_NO_ADAPTER );
    public static final StatusInternal NOT_INITIALIZED_NOT_ACCESSIBLE  = new StatusInternal( StatusCodeInternal.NOT_INITIALIZED,
                                                                                             StatusErrorInternal.ERROR_NOT_ACCESSIBLE );
    public static final StatusInternal NOT_CONFIGURED_NOT_VALID        = new StatusInternal( StatusCodeInternal.NOT_CONFIGURED,
                                                                                             StatusErrorInternal.ERROR_NOT_VALID );
    public static final StatusInternal NOT_CONFIGURED_NOT_APPLIED      = new StatusInternal( StatusCodeInternal.NOT_CONFIGURED,
                                                                                             StatusErrorInternal.ERROR_NOT_APPLIED );
    public static final StatusInternal REMOVING                        = new StatusInternal( StatusCodeInternal.REMOVING, null );
    public static final StatusInternal REMOVED                         = new StatusInternal( StatusCodeInternal.REMOVED, null );

    /**
     * Reachable from outside only via create(NOT_INITIALIZED, null) and create(FIRMWARE_UPDATING,
     * null).
     */
    private static final StatusInternal NOT_INITIALIZED     = new StatusInternal( StatusCodeInternal.NOT_INITIALIZED, null );
    private static final StatusInternal FIRMWARE_UPDATING   = new StatusInternal( StatusCodeInternal.FIRMWARE_UPDATING, null );

    /**
     * Assigned only in the constructor; no method here alters them, which keeps the shared
     * constants fixed.
     */
    private StatusCodeInternal code;
    private StatusErrorInternal error;
}
