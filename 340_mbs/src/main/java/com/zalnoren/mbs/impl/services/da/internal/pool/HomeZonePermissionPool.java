package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.services.hdm.zones.HomeZonePermission;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Pool of reusable home zone permission objects; objects from get are not initialized.
 */
public class HomeZonePermissionPool implements ObjectCreator {
    
    private ObjectPool pool;
    
    protected HomeZonePermissionPool() {
        pool = new ObjectPool(this, 4, 2, 1);
    }
    
    public Object getInstance() throws Exception {
        return new HomeZonePermission();
    }
    
    /**
     * returns an uninitialized home zone permission
     * @return an uninitialized home zone permission
     */
    public HomeZonePermission get() {
        return (HomeZonePermission) pool.getObject();
    }
    
    /**
     * Puts the specified home zone permission back in the pool
     * @param hzp home zone permission that will be released
     */
    public void release(HomeZonePermission hzp) {
        // Both setZoneProperties overloads are called with null to clear zone data before the
        // permission goes back to the pool.
        hzp.setZoneProperties(null, null);
        hzp.setZoneProperties(null);
        pool.releaseObject(hzp);
    }
}
