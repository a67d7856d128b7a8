/*
 * Static logging facade over com.zalnoren.util.ref.Log: the constructor installs one shared Log,
 * each level method adds a timestamp and forwards to it, and close drops it. While no Log is
 * installed, before the bundle starts or after it stops, all logging calls do nothing. Separate
 * switches read JVM system properties to turn on console printing of RTSP, RTP and TCP traffic,
 * and traffic saving.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.util.ref.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.BundleContext;

/**
 * Logger
 */
public class Logger {

    /**
     * These are system property names; Boolean.getBoolean treats a flag as on only when the
     * property equals "true", ignoring case, and as off when it is unset.
     */
    public static final String PRINT_ON_RTSP_KEY = "cameras.rtsp.printOn";
    public static final String PRINT_ON_RTP_KEY = "cameras.rtsp.rtp.printOn";
    public static final String PRINT_ON_TCP_KEY = "cameras.rtsp.tcp.printOn";

    static SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss:SSS z");

    /**
     * Shared by every caller through the static methods and replaced whenever a new Logger is
     * constructed.
     */
    static Log log;


    public Logger(BundleContext bc) {
        log = new com.zalnoren.util.ref.Log(bc);
    }

    public static void close() {
        if (log != null) {
            log.close();
            log = null;
        }
    }


    public static boolean isDebugOn() {
        if (log != null) {
            // 4 is the debug log level
            return log.getLogLevel() >= 4;
        }
        return false;
    }

    public static void debug(String msg) {
        debug(msg, null);
    }

    public static void debug(String msg, Throwable t) {
        if (log != null) {
            log.debug(getTimeStamp() + " " + msg, null);
        }

    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe, and concurrent format
     * calls could garble the result.
     */
    private static synchronized String getTimeStamp() {
        java.util.Calendar c = Calendar.getInstance();
        Date currentTime = c.getTime();
        return sdf.format(currentTime);
    }

    public static void info(String msg) {
        info(msg, null);
    }

    public static void info(String msg, Throwable t) {
        if (log != null) {
            log.info(getTimeStamp() + " " + msg);
        }

    }

    public static void warning(String msg) {
        warning(msg, null);
    }

    public static void warning(String msg, Throwable t) {
        if (log != null) {
            log.warning(getTimeStamp() + " " + msg, null);
        }

    }

    public static void error(String msg) {
        error(msg, null);
    }


    public static void error(String msg, Throwable t) {
        if (log != null) {
            log.error(getTimeStamp() + " " + msg, t);
        }
    }


    public static boolean isRTSPPrintOn() {
        return Boolean.getBoolean(Logger.PRINT_ON_RTSP_KEY);
    }

    public static boolean isRTPPrintOn() {
        return Boolean.getBoolean(Logger.PRINT_ON_RTP_KEY);
    }

    public static boolean isTCPPrintOn() {
        return Boolean.getBoolean(Logger.PRINT_ON_TCP_KEY);
    }

    /**
     * Writes straight to standard output, bypassing the Log service and its level.
     */
    public static void print(String text) {
        System.out.println(text);
    }


    public static final String SAVE_TRAFFIC_KEY = "cameras.rtsp.savetraffic";

    public static boolean isSaveTrafficEnabled() {
        return Boolean.getBoolean(Logger.SAVE_TRAFFIC_KEY);
    }


}
