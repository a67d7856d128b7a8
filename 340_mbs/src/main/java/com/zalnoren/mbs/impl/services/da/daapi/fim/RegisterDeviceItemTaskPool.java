package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * A class that manages pooling of register device item tasks.
 * 
 */
public class RegisterDeviceItemTaskPool implements ObjectCreator {
    
    /** the pooling features are based on {@link ObjectPool} */
     private ObjectPool pool;

    public RegisterDeviceItemTaskPool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        return new RegisterDeviceItemTask();
    }
    
    /**
     * Returns {@link RegisterDeviceItemTask} instance.
     *
     * @param item the FI to register
     * @return {@link RegisterDeviceItemTask} instance
     */    
    public RegisterDeviceItemTask get(FunctionalItemImpl item) {
        // Not initialised for waiting; this task type has no wait support.
        RegisterDeviceItemTask fimTask = (RegisterDeviceItemTask) this.pool.getObject();
        
        fimTask.set(item);
        
        return fimTask;
    }

    /**
     * Releases a register device item task.
     *
     * @param fimTask the task to be released
     */
    public void release(RegisterDeviceItemTask fimTask) {
        // Clears the item, so a released task must not be queued again without calling set().
        fimTask.set(null);
        
        this.pool.releaseObject(fimTask);
    }
}
