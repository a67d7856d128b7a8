/*
 * Fixed parent control unit with ID "Processes" that ProcessCUFactory.getParents reports for every
 * process CU. It has no actions and no state variables, so both calls return null whatever is
 * passed; the stored callback is not used by any shown method.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.processes;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

public class ProcessManagerControlUnit implements ManagedControlUnit {
    /** version for component versioning */
    public static final String CU_VERSION = "2.0.4";
    public static final String CU_ID = "Processes";
    public static final String CU_TYPE = "processesmanager";

    private CUAdminCallback callback = null;

    public void setControlUnitCallback( CUAdminCallback cuAdminCallback ) {
        callback = cuAdminCallback;
    }

    public String getId() {
        return CU_ID;
    }

    public String getType() {
        return CU_TYPE;
    }

    public Object invokeAction( String actionID, Object args ) throws Exception {
        // no actions for now
        return null;
    }

    public Object queryStateVariable( String varID ) {
        // no state variables for now
        return null;
    }
}
