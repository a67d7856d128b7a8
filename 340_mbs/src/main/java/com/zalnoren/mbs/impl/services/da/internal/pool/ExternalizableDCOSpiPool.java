package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.ExternalizableDCOSpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * This pool contains the ExternalizableDCOSpi objects
 */
public class ExternalizableDCOSpiPool implements ObjectCreator {
    
    private ObjectPool pool;
    
    protected ExternalizableDCOSpiPool() {
        // Same pool setup as the other pools except for the second argument, which is 4 here
        // instead of 2.
        pool = new ObjectPool(this, 4, 4, 1);
    }
    
    public Object getInstance() throws Exception {
        return new ExternalizableDCOSpi();
    }
    
    /**
     * Returns a ExternalizableDCOSpi  from the pool or a new one will be created if necessary
     * @return ExternalizableDCOSpi  the new object
     */
    public ExternalizableDCOSpi get() {
        return (ExternalizableDCOSpi) pool.getObject();
    }
    
    /**
     * Puts the specified ExternalizableDCOSpi back in the pool
     * @param o the ExternalizableDCOSpi that will be released
     */
    public void release(ExternalizableDCOSpi  o) {
        // Cleared before release, so a pooled object carries nothing from its last use.
        o.clear();
        pool.releaseObject(o);
    }
    
    
}
