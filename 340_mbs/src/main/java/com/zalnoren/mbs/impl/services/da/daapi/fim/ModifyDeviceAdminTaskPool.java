package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * A class that manages pooling of modify device admin tasks.
 * 
 */
public class ModifyDeviceAdminTaskPool implements ObjectCreator {
    /** the pooling features are based on {@link ObjectPool} */
     private ObjectPool pool;

    public ModifyDeviceAdminTaskPool() {
        // This task is always initialised for waiting, so the caller must waitTask() it, which
        // also releases it.
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        return new ModifyDeviceAdminTask();
    }
    
    /**
     * Returns {@link ModifyDeviceAdminTask} instance.
     *
     * @param apiDeviceManager the device manager that holds the device admin to modify
     * @return {@link ModifyDeviceAdminTask} instance
     */    
    public ModifyDeviceAdminTask get(DAApiDeviceManager apiDeviceManager) {
        ModifyDeviceAdminTask fimTask = (ModifyDeviceAdminTask) this.pool.getObject();
        
        fimTask.set(apiDeviceManager);
        
        // Always initialised, because the caller waits on it and releases it.
        fimTask.init();
        
        return fimTask;
    }

    /**
     * Releases a modify device admin task.
     *
     * @param fimTask the task to be released
     */
    public void release(ModifyDeviceAdminTask fimTask) {
        // Clears the manager, so the task must not be used again until get() sets it.
        fimTask.set(null);
        
        this.pool.releaseObject(fimTask);
    }
}
