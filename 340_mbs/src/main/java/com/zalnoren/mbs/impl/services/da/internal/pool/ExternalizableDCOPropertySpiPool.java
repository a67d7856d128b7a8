package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.ExternalizableDCOPropertySpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * This pool contains the ExternalizableDCOPropertySpi objects
 */
public class ExternalizableDCOPropertySpiPool implements ObjectCreator {
    
    private ObjectPool pool;
    
    protected ExternalizableDCOPropertySpiPool() {
        // Same pool setup as the other pools except for the second argument, which is 8 here
        // instead of 2.
        pool = new ObjectPool(this, 4, 8, 1);
    }
    
    public Object getInstance() throws Exception {
        return new ExternalizableDCOPropertySpi();
    }
    
    /**
     * Returns a ExternalizableDCOPropertySpi from the pool or a new one will be created if necessary
     * @return ExternalizableDCOPropertySpi the new object
     */
    public ExternalizableDCOPropertySpi get() {
        return (ExternalizableDCOPropertySpi) pool.getObject();
    }
    
    /**
     * Puts the specified ExternalizableDCOPropertySpi back in the pool
     * @param o the ExternalizableDCOPropertySpi that will be released
     */
    public void release(ExternalizableDCOPropertySpi o) {
        // State is cleared before release, so the next get hands out an empty object.
        o.clear();
        pool.releaseObject(o);
    }
    
    
}
