package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.services.hdm.HomeDevicePermission;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;

/**
 * This pool contains home device permission objects
 */
public class HomeDevicePermissionPool implements ObjectCreator {
    
    private ObjectPool pool;
    
    protected HomeDevicePermissionPool() {
        pool = new ObjectPool(this, 4, 2, 1);
    }
    
    public Object getInstance() throws Exception {
        return new HomeDevicePermission();
    }
    
    /**
     * returns an uninitialized home device permission
     * @return an uninitialized home device permission
     */
    public HomeDevicePermission get() {
        return (HomeDevicePermission) pool.getObject();
    }
    
    /**
     * Puts the specified home device permission back in the pool
     * @param hdp home device permission that will be released
     */
    public void release(HomeDevicePermission hdp) {
        // Both the single and array forms of the device properties are cleared, so a pooled
        // permission keeps no device data from any earlier use.
        hdp.setDeviceProperties((Dictionary)null, null);
        hdp.setDeviceProperties((Dictionary[])null, null);
        pool.releaseObject(hdp);
    }
}
