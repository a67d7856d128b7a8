/*
 * Holds a numeric home-device error code and a cause kept in its own field. getCause is overridden
 * to return that field, so the standard trace reports it. The print methods add the cause's trace
 * by hand only when the reflective check finds no Throwable.getCause.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import java.io.PrintStream;
import java.io.PrintWriter;

public class HomeDeviceInternalException extends Exception {
	
	public static final int OPERATION_NOT_SUPPORTED = 1;
    public static final int UNKNOWN = 2;
    public static final int TIMEOUT = 3;
    public static final int HOME_DEVICE_REMOVED = 4;
    public static final int COMMUNICATION_ERROR = 5;
    public static final int HOME_DEVICE_NOT_INITIALIZED = 7;
    public static final int DEVICE_CLASS_OBJECT_REMOVED = 10;
    
    private int code;
    private Throwable cause;
    
    public HomeDeviceInternalException(String message, int code, Throwable cause) {
        super(message);
        this.code = code;
        this.cause = cause;
    }
   
    public int getCode() {
        return code;
    }
    
    /**
     * Overrides Throwable.getCause so the inherited trace printing shows the cause passed to the
     * constructor.
     */
    public Throwable getCause() {
        return cause;
    }
    
    public void printStackTrace() {
        printStackTrace(System.err); 
    }
    
    /**
     * Set once at class load: true when Throwable declares getCause, false if the reflective
     * lookup throws anything.
     */
    private static boolean isJava14;
    static {
        try {
            java.lang.Throwable.class.getDeclaredMethod("getCause", (Class[])null);
            isJava14 = true;
        } catch (Throwable t) {
            isJava14 = false;
        }
    }
    
    public void printStackTrace(PrintStream s) {
        // Locking the stream keeps both traces together; with a null cause or a present getCause,
        // only the standard trace prints.
        if ((cause != null) && (!isJava14)) {
            synchronized(s) {
	            super.printStackTrace(s);
	            cause.printStackTrace(s);
            }
        } else {
            super.printStackTrace(s);
        }
    }
    
    public void printStackTrace(PrintWriter s) {
        if ((cause != null) && (!isJava14)) {
            synchronized(s) {
	            super.printStackTrace(s);
	            cause.printStackTrace(s);
            }
        } else {
            super.printStackTrace(s);
        }
    }   
}
