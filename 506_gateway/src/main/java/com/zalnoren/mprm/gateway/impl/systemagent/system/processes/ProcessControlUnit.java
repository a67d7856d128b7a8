/*
 * Immutable snapshot of one process as read from its /proc stat entry: PID, name, used memory,
 * status and priority, fixed when the factory builds it. The factory exposes it as a control unit
 * of type "process" whose state is queried by name; it offers no actions.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

import org.welnetra.services.cu.ControlUnit;

public class ProcessControlUnit implements ControlUnit {
    protected static final String CU_TYPE = "process";

    private static final String PROCESS_NAME = "process.name";
    private static final String PROCESS_ID = "process.id";
    private static final String USED_MEMORY = "used.memory";
    private static final String PROCESS_STATUS = "process.status";
    private static final String PROCESS_PRIORITY = "process.priority";

    private String cuID;
    private int processID;
    private String processName;
    private int usedMemory;
    private String status;
    private String priority;

    /**
     * Package-private, so instances are created only by code in this package; cuID is the PID as a
     * decimal string.
     */
    ProcessControlUnit( String cuID, int processID, String processName, int usedMemory, String status, String priority ) {
        this.cuID = cuID;
        this.processID = processID;
        this.processName = processName;
        this.usedMemory = usedMemory;
        this.status = status;
        this.priority = priority;
    }


    public String getProcessName(){
        return processName;
    }

    public int getProcessPID(){
        return processID;
    }

    public int getUsedMemory(){
        return usedMemory;
    }

    public String getStatus(){
        return status;
    }

    public String getPriority(){
        return priority;
    }

    public String getId() {
        return cuID;
    }

    public String getType() {
        return CU_TYPE;
    }

    /**
     * Always returns null whatever actionID is given.
     */
    public Object invokeAction( String actionID, Object args ) {
        // no actions for now
        return null;
    }

    /**
     * Matching ignores case, e.g. "PROCESS.ID" returns the PID as an Integer; any other ID throws
     * IllegalArgumentException, and a null varID fails on the first comparison.
     */
    public Object queryStateVariable( String varID ){
        if( varID.equalsIgnoreCase( PROCESS_NAME ) ){
            return processName;
        }
        else if( varID.equalsIgnoreCase( PROCESS_ID ) ){
            return new Integer( processID );
        }
        else if( varID.equalsIgnoreCase( USED_MEMORY ) ){
            return new Integer( usedMemory );
        }
        else if( varID.equalsIgnoreCase( PROCESS_STATUS ) ){
            return status;
        }
        else if( varID.equalsIgnoreCase( PROCESS_PRIORITY ) ){
            return priority;
        }

        throw new IllegalArgumentException( "Illegal state variable ID requested!" + varID );
    }
}
