/*
 * Wraps a Log so that every message starts with "[dd-MM-yyyy HH:mm:ss] [category]", followed
 * directly by the message, and answers level checks against the log's two thresholds. It also
 * formats hierarchy events, which it writes only when the underlying log reports debug.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.util.ref.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    
    private final Log log;
    private final String category;
    
    public Logger(Log log, String category) {
        this.log = log;
        this.category = category;
    }

    public Log getLog() {
        return log;
    }

    /**
     * Level 4 counts as on when either the log level or the print level reaches it. For example,
     * log level 2 with print level 4 gives true.
     */
    public boolean isDebugON() {
        return isLogLevelOn(4);
    }
      
    public boolean isWarningON() {
        return isLogLevelOn(2);
    }
    
    public void error(String message, Throwable ex) {
        log.error(prefix() + message, ex);
    }
    
    public void debug(String message) {
        log.debug(prefix() + message, null);
    }
    
    public void debug(String message, Throwable ex) {
        log.debug(prefix() + message, ex);
    }
    
    public void warning(String message, Throwable ex) {
        log.warning(prefix() + message, ex);
    }
    
    /**
     * Gated on log.getDebug() rather than isDebugON, so the two checks can disagree.
     */
    public void debugHierarchyEvent(int eventType, 
                                    String controlUnitType, 
                                    String controlUnitID, 
                                    String parentControlUnitType, 
                                    String parentControlUnitID) {
        
        if (log.getDebug()) {
            debug(hierarchyEventToString(eventType) + " event sent for " + cuToString(controlUnitType, controlUnitID) + 
                  " and parent " + cuToString(parentControlUnitType, parentControlUnitID), null);
        }
    }

    private boolean isLogLevelOn(int level) {
        return level <= log.getLogLevel() || level <= log.getPrintLevel();
    }
    
    private static String cuToString(String controlUnitType, String controlUnitID) {
        return "CU [type=" + controlUnitType  + ", id=" + controlUnitID + "]";
    }
    
    /**
     * Code 2 gives ATTACHED and 1 gives DETACHED; any other code throws IllegalArgumentException.
     */
    private static String hierarchyEventToString(int event) {
        switch (event) {
            case 2:
                return "ATTACHED";
                
            case 1:
                return "DETACHED";
        }
        
        throw new IllegalArgumentException("Unknown hierarchy event type: " + event);
    }
    
    private final String prefix() {
        return "[" + timestamp() + "] [" + category + "]";
    }
    
    private static String timestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // loggers may be called from several threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return dateFormat.format(new Date());
    }
}
