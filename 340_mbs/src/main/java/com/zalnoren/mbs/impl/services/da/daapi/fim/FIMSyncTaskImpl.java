/*
 * Abstract sync task base whose logError passes each message and throwable unchanged to the static
 * logError method of FIMThread.
 */
package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.internal.fim.FIMSyncTask;

/**
 * Implementation of {@link FIMSyncTask}. 
 * 
 */
public abstract class FIMSyncTaskImpl extends FIMSyncTask {
    
    public FIMSyncTaskImpl() {
        super();
    }
    
    public void logError(String message, Throwable t) {
        FIMThread.logError(message, t);      
    }  
}
