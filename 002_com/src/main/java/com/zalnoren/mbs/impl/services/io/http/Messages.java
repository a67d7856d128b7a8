/*
 * Message texts for this package, held as constants in an NLS subclass whose private constructor
 * keeps it from being instantiated elsewhere. Placeholders such as {0} and {1} are filled by
 * NLS.fmt, as HttpProvider does for OPENING and BAD_PORT. BUNDLE_NAME names the properties
 * resource associated with these messages.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
    private Messages() {
    }

    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.io.http.messages"; //$NON-NLS-1$
    public static final String LOCALE = ""; //$NON-NLS-1$
    
    public static final String REQ_END = "[HTTP Connection] ({0}) Request END; from {1}";
    public static final String ERR_NO_ALIAS = "Must provide alias or host";
    public static final String OPENED_ALIAS = "[HTTP Connection] opened at alias {0}";
    public static final String ERR_CLOSING = "[HTTP Connection] error closing connection";
    public static final String ERR_NO_SERVICE = "HttpService unavailable";
    public static final String ERR_NEGATIVE = "Timeout must not be negative";
    public static final String ERR_CLOSED = "Connection is closed.";
    public static final String REQ_NOTIFIER = "[HTTP Connection] ({0}) Notifier";
    /**
     * HttpProvider formats this with the bound service's port first and the requested port second.
     */
    public static final String BAD_PORT = "Bad Server Port: {0} Current Http Server port is: {1} ";
    public static final String CLOSED_ALIAS = "[HTTP Connection] Server connection closed, alias {0}";
    public static final String OPENING = "[HTTP Connection] opening {0}";
    public static final String ERR_UNREGISTER_ALIAS = "[HTTP Connection] error unregistering alias";
    public static final String REQ_ERR = "[HTTP Connection] ({0}) Error";
}
