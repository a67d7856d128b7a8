package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * This pool contains the ExternalizableMap objects
 */
public class ExternalizableMapPool implements ObjectCreator {
    
    /**
     * Static pool shared by every caller in the class loader, so all maps come from and go back to
     * this one pool.
     */
    private static ObjectPool pool;
    
    static {
        ObjectCreator oc = new ExternalizableMapPool();
        pool = new ObjectPool(oc, 4, 2, 1); 
    }
    
    /**
     * Objects of this class are used and must be initialized with the
     * size parameter so default constructor is not used
     */
    private ExternalizableMapPool() {}
    
    public Object getInstance() throws Exception {
        // Reads the static size last set by get; the load factor of 1.0 lets a map hold that many
        // entries before it grows.
        return new ExternalizableMap(size, 1.0f);
    }
    
    /**
     * Holds the size for the next map the pool creates. It only matters when the pool has to make
     * a new map; a reused map keeps its earlier capacity.
     */
    private static int size;
    /**
     * Returns a ExternalizableMap from the pool or a new one will be created if necessary
     * @return ExternalizableMap the new object
     */
    public static ExternalizableMap get(int size) {
        // Sets the static size before the pool call so that getInstance can see it; calls on other
        // threads may set it at the same time.
        ExternalizableMapPool.size = size; 
        return (ExternalizableMap) pool.getObject();
    }
    
    /**
     * Puts the specified ExternalizableMap back in the pool
     * @param o the ExternalizableMap that will be released
     */
    public static void release(ExternalizableMap o) {
        // Entries are cleared before release, but the map keeps its capacity for the next caller.
        o.clear();
        pool.releaseObject(o);
    }
}
