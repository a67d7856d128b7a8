package com.zalnoren.mbs.impl.services.io.udp;

import com.zalnoren.util.propertiesfile.NLS;

/** 
* Contains messages used for localization (human-readable).
*/
public final class Messages extends NLS
{
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.io.udp.messages";

    public static final String LOCALE = "";

    private Messages() {}

    /**
     * Connection not opened with READ mode.
     */
    public static final String ERR_NO_READ ="Illegal access mode. Connection not open with READ mode.";

    /**
     * Invalid scheme, must start with datagram://.
     */
    public static final String ERR_SCHEME ="Invalid scheme, must start with datagram://";

    /**
     * Datagram or some of its components is null.
     */
    public static final String ERR_DATAGRAM ="Datagram or some of its components is null";

    /**
     * Connection closed.
     */
    public static final String CONN_CLOSED ="[UDP Connection] ({0}) closed";

    /**
     * Setting timeout.
     */
    public static final String CONN_SET_TIMEOUT ="[UDP Connection] ({0}) Setting timeout {1}";

    /**
     * Timeout, maximum and nominal datagram length must not be negative.
     */
    public static final String ERR_NEGATIVE ="Timeout, maximum and nominal datagram length must not be negative";

    /**
     * Failed to set the address.
     */
    public static final String ERR_SET_ADDRESS ="Failed to set the address: {0}";

    /**
     * Connection not opened with WRITE mode.
     */
    public static final String ERR_NO_WRITE ="Illegal access mode. Connection not open with WRITE mode.";

    /**
     * Sending datagram.
     */
    public static final String CONN_SEND ="[UDP Connection] ({0}) sending datagram with length {1}";

    /**
     * Connection opened.
     */
    public static final String CONN_OPENED ="[UDP Connection] ({0}) opened";

    /**
     * Received datagram.
     */
    public static final String CONN_RCV ="[UDP Connection] ({0}) received datagram with length {1}";

    /**
     * Port is not specified.
     */
    public static final String ERR_NO_PORT ="Port is not specified";

}
