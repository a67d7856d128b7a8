package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemKernel;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * A class that manages pooling of modify device item tasks.
 * 
 */
public class ModifyDeviceItemTaskPool implements ObjectCreator {
    
    /** the pooling features are based on {@link ObjectPool} */
     private ObjectPool pool;

    public ModifyDeviceItemTaskPool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        return new ModifyDeviceItemTask();
    }
    
    /**
     * Returns {@link ModifyDeviceItemTask} instance.
     *
     * @param kernel the kernel of a functional item that should be modified
     * @return {@link ModifyDeviceItemTask} instance
     */    
    public ModifyDeviceItemTask get(FunctionalItemKernel kernel) {
        ModifyDeviceItemTask fimTask = (ModifyDeviceItemTask) this.pool.getObject();
        
        fimTask.set(kernel);
        
        // Always initialised: the caller waits on the task and then releases it.
        fimTask.init();
        
        return fimTask;
    }

    /**
     * Releases a modify device item task.
     *
     * @param fimTask the task to be released
     */
    public void release(ModifyDeviceItemTask fimTask) {
        // Clears the kernel; toString() or release() will fail on a released task.
        fimTask.set(null);
        
        this.pool.releaseObject(fimTask);
    }
}
