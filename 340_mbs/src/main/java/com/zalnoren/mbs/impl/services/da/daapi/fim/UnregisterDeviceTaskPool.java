package com.zalnoren.mbs.impl.services.da.daapi.fim;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * A class that manages pooling of unregister device tasks.
 * 
 */
public class UnregisterDeviceTaskPool implements ObjectCreator {
    
    /** the pooling features are based on {@link ObjectPool} */
     private ObjectPool pool;

    public UnregisterDeviceTaskPool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        return new UnregisterDeviceTask();
    }
    
    /**
     * Returns {@link UnregisterDeviceTask} instance.
     *
     * @param device the device to unregister
     * @param isSync a flag whether the processing should be synchronyzed with the event sending
     * @return {@link UnregisterDeviceTask} instance
     */    
    public UnregisterDeviceTask get(DeviceImpl device, boolean isSync) {
        UnregisterDeviceTask fimTask = (UnregisterDeviceTask) this.pool.getObject();
        
        fimTask.set(device, isSync);
        
        // Only sync tasks are prepared for waiting; async tasks release themselves.
        if (isSync) {
            fimTask.init();
        }             
        
        return fimTask;
    }

    /**
     * Releases an unregister device task.
     *
     * @param fimTask the task to be released
     */
    public void release(UnregisterDeviceTask fimTask) {
        // Clears the device and flag before pooling, so the next get() starts from a clean state.
        fimTask.set(null, false);
        
        this.pool.releaseObject(fimTask);
    }
}
