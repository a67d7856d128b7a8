package com.zalnoren.tr069.common;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

/**
 * Constants used in TR-069 protocol
 * 
 */
public final class TR069Constants implements PrivilegedDispatcher {

	// -------------------------------- NOTIFICATION CONSTANTS ----------------------
    /** 
     * The node has no notification and can not be notificated
     */
    public static final int     NOTIFICATION_OFF                  = 0;

    /** 
     * The node should take notification but does not initiate the notifying operation itself
     * The notification is performed only when it is triggered by automatic Inform
     */
    public static final int     NOTIFICATION_PASSIVE              = 1;

    /** 
     * The node should take notification.It initiates the notifying operation
     * An attempt is made to notify it immediately on the next Inform call
     * 
     */
    public static final int     NOTIFICATION_ACTIVE               = 2;

    // ------------------------------------- NOTIFICATION REQUEST CONSTANTS -------------------
    /**
     * Notification is activated and the value is applied
     */
    public static final int     OPERATION_APPLIED                 = 0x00000000;

    /**
     * Notification is activated and only the value is commited
     */
    public static final int     OPERATION_ONLY_COMMITED           = 0x00000001;
    // ----------------------------------- END NOTIFICATION CONSTANTS -------------------------
    
    /**
     * Key used in the session for the status of the session
     */
    public static final String SESSION_MARK_KEY = "mark";

    /**
     * Key used in the session for storing errors from the session
     */
    public static final String SESSION_ERROR_KEY = "error";
    
    /**
     * Session connection failed. 
     */
    public static final byte SESSION_CONNECT_FAILED_MARK = -2;
    
    /**
     * Value for the {@link #SESSION_MARK_KEY} attribute of the TR-069 session if the TR-069 session is failed.
     */
    public static final byte SESSION_FAILED_MARK = -1;

    /**
     * Value for the {@link #SESSION_MARK_KEY} attribute of the TR-069 dongle session which 
     * job is to be scheduled. The value is set after the session is scheduled for execution.
     */
    public static final byte SESSION_START_MARK = 0;
    
	/**
     * Value for the {@link #SESSION_MARK_KEY} attribute of the TR-069 session which 
     * job is to be scheduled. The value is set after the session is finished execution.
     */
    public static final byte SESSION_END_MARK = 1;
    
    /** 
     * Topic of the event which notifies that a new node is added
     * 
     * @deprecated  The DMT event handler must implement {@link org.osgi.service.event.EventHandler}
     * 				for receiving dmt events. When implementing {@link org.osgi.service.dmt.DmtEventListener}
     * 				no event information is provided to handler.
     * 				
     */
    @Deprecated
    public static final String  ADD_EVENT_TOPIC                         = "org/osgi/service/dmt/DmtEvent/ADDED";

    /**
     * Topic of the event which notifies that some node is deleted
     * 
     * @deprecated  The DMT event handler must implement {@link org.osgi.service.event.EventHandler}
     * 				for receiving {@link org.osgi.service.dmt.DmtEvent}s. When implementing 
     * 				{@link org.osgi.service.dmt.DmtEventListener}
     * 				no event information is provided to handler.
     */
    @Deprecated                
    public static final String  DELETE_EVENT_TOPIC                      = "org/osgi/service/dmt/DmtEvent/DELETED";

    /**
     * Topic of the event which notifies that the name of some node is updated
     * 
     * @deprecated  The DMT event handler must implement {@link org.osgi.service.event.EventHandler}
     * 				for receiving {@link org.osgi.service.dmt.DmtEvent}s. When implementing 
     * 				{@link org.osgi.service.dmt.DmtEventListener}
     * 				no event information is provided to handler.
     */
    @Deprecated
    public static final String  REPLACE_EVENT_TOPIC                     = "org/osgi/service/dmt/DmtEvent/REPLACED";

    /**
     * Topic of the event posted for TR-069 session status; the session mark and error are read
     * under SESSION_MARK_KEY and SESSION_ERROR_KEY.
     */
    public static final String TR069_SESSION_EVENT = "com/zalnoren/mbs/tr069/RmtAdapterEvent/TR069_SESSION";
    
	/**
	 * Topic of the event which notifies that some operation should be performed with some PropertyContext.
	 * The PropertyContext and the action should be obtained from the event.
	 */
	public static final String DELAYED_OPERATION_EVENT = "com/zalnoren/mbs/services/dmtplugin/rmt/RmtEvent/DELAYED_OPERATION";
    
    /** The debug is enabled in all TR069 modules including common module */
    public static boolean 		globalDebugEnabled;
    
    /** The debug is printed on console in all TR069 modules including common module */
    public static boolean 		globalPrintOnConsoleEnabled;

    // initialize global flags
    static {
        // Reading system properties can need a permission the caller lacks, so the flags are read
        // inside a privileged block with this class as dispatcher.
        try {
            // Code -1 and the null parameters are ignored by dispatchPrivileged, which always sets
            // both flags the same way.
            PrivilegedRunner.doPrivileged( null, new TR069Constants(), -1, null);
        } catch( Exception e ) {
        	// cannot initialize
        	}
        }
        
    /**
     * Private so the only instance is the one made by the static block to act as dispatcher.
     */
    private TR069Constants()  {
    	// cannot allow to instantiate
    }
    
    /**
     * Runs once, from the static initializer; if it throws, both flags keep their default false
     * and the failure is swallowed.
     */
    public Object dispatchPrivileged(int code, Object param1, Object param2,
    		Object param3, Object param4) {
		// initialize global flags
    	globalDebugEnabled = Boolean.getBoolean( "mbs.rmt.all.debug");
    	// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
    	// case; a missing or other value gives false.
    	globalPrintOnConsoleEnabled = Boolean.getBoolean( "mbs.rmt.all.console");
		// No result is needed, so callers always get null.
		return null;
	}
}
