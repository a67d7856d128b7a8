package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmapi.config.ComplexHomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * This pool contains complex home device objects
 */
public class ComplexHomeDevicePool implements ObjectCreator {
    
    private ObjectPool pool;
    
    /**
     * Pool of reusable objects built by getInstance; the numeric arguments are passed to
     * ObjectPool unchanged.
     */
    protected ComplexHomeDevicePool() {
        pool = new ObjectPool(this, 4, 2, 1);
    }
    
    public Object getInstance() throws Exception {
        return new ComplexHomeDeviceImpl();
    }
    
    /**
     * Returns initialized complex home device
     * @param hdi the home device
     * @return initialized complex home device
     */
    public ComplexHomeDeviceImpl get(HomeDeviceImpl hdi) {
        // Every object taken from the pool is bound to the device here, so a caller never sees one
        // still holding an earlier device.
        ComplexHomeDeviceImpl chd = (ComplexHomeDeviceImpl) pool.getObject();
        chd.setDevice(hdi);
        return chd;
    }
    
    /**
     * Puts the specified complex home device back in the pool
     * @param chdi object that will be released
     */
    public void release(ComplexHomeDeviceImpl chdi) {
        // The device binding is dropped before the object goes back, so a pooled object keeps no
        // reference to a removed device.
        chdi.release();
        pool.releaseObject(chdi);
    }
    
    /**
     * Clears the pool
     */
    public void clear() {
        pool.clear();
    }
}
