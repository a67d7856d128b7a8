package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * A class that manages pooling of unregister device item tasks.
 * 
 */
public class UnregisterDeviceItemTaskPool implements ObjectCreator {
    
    /** the pooling features are based on {@link ObjectPool} */
     private ObjectPool pool;

    public UnregisterDeviceItemTaskPool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        return new UnregisterDeviceItemTask();
    }
    
    /**
     * Returns {@link UnregisterDeviceItemTask} instance.
     *
     * @param item the FI to unregister
     * @return {@link UnregisterDeviceItemTask} instance
     */    
    public UnregisterDeviceItemTask get(FunctionalItemImpl item) {
        // Not initialised; nothing waits on this task.
        UnregisterDeviceItemTask fimTask = (UnregisterDeviceItemTask) this.pool.getObject();
        
        fimTask.set(item);
        
        return fimTask;
    }

    /**
     * Releases an unregister device item task.
     *
     * @param fimTask the task to be released
     */
    public void release(UnregisterDeviceItemTask fimTask) {
        // Clears the item so the pool holds no reference to it.
        fimTask.set(null);
        
        this.pool.releaseObject(fimTask);
    }
}
