/*
 * Adapts the transport's abstract Log to a logger built from the bundle context, configured from
 * system properties named after the transport. Each call is forwarded to that logger, and error
 * output can be switched off separately.
 */
package com.zalnoren.mprm.net.impl.log.fw;

import com.zalnoren.mprm.net.impl.Log;

import org.osgi.framework.BundleContext;

public class LogImpl extends Log {
    
    private com.zalnoren.util.ref.Log log;

    private boolean disableDebug;
    
    public LogImpl(BundleContext bc, String transport) {
        log = new com.zalnoren.util.ref.Log(bc);
        // For transport "tcp" this reads mbs.tcp.debug; Boolean.getBoolean yields false when the
        // property is absent or not "true", ignoring case.
        log.setDebug(Boolean.getBoolean("mbs." + transport + ".debug"));
        log.setPrintOnConsole(Boolean.getBoolean("mbs." + transport + ".console"));
        disableDebug = Boolean.getBoolean("mbs." + transport + ".debug.error.disable");
    }
    
    public void debug(String msg) {
        log.debug(msg, null);
    }
    
    public void debug(String msg, Throwable thr) {
        log.debug(msg, thr);
    }
    
    public void warning(String msg, Throwable thr) {
        log.warning(msg, thr);
    }
    
    public void debugArray(String msg, byte[] array) {
    }
    
    public void error(String msg, Throwable thr) {
        // Errors are dropped only when mbs.<transport>.debug.error.disable is true.
        if (!disableDebug) log.error(msg, thr);
    }
    
    public boolean isDebugOn() {
        return log.getDebug();
    }
    
    public void close() {
        log.close();
    }
    
}
