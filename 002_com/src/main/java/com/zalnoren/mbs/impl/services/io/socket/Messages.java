package com.zalnoren.mbs.impl.services.io.socket;

import com.zalnoren.util.propertiesfile.NLS;

/** 
* Contains messages used for localization (human-readable).
*/
public final class Messages extends NLS
{
    /**
     * Base name of the resource bundle that NLS may use to replace these default strings.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.io.socket.messages";

    /**
     * Empty locale string; the default texts below stay in effect unless the bundle overrides
     * them.
     */
    public static final String LOCALE = "";

    private Messages() {}

    /**
     * Connection closed.
     */
    public static final String URI_CLOSED ="Connection closed: {0}";

    /**
     * Must start with <i>protocol://</i>.
     */
    public static final String INVALID_SCHEME ="Must start with \"{0}://\"";

    /**
     * Port is not specified.
     */
    public static final String MISSING_PORT ="Port is not specified";

    /**
     * Connection not opened with READ mode.
     */
    public static final String CANNOT_READ ="Illegal access mode. Connection not open with READ mode.";

    /**
     * The socket bundle was stopped.
     */
    public static final String BUNDLE_STOPPED ="socketconn bundle was stopped";

    /**
     * Timeout can not be negative value.
     */
    public static final String INVALID_TIMEOUT ="Timeout can not be negative value";

    /**
     * Connection not opened with WRITE mode.
     */
    public static final String CANNOT_WRITE ="Illegal access mode. Connection not open with WRITE mode.";

    /**
     * Connection opened.
     */
    public static final String CONN_OPENED ="Connection opened: {0}";

    /**
     * Connection is already closed.
     */
    public static final String CONN_CLOSED ="Connection is closed";

}
