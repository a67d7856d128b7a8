package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Hashtable;

/**
 * This pool contains hashtable objects
 */
public class HashtablePool implements ObjectCreator {
    
    private ObjectPool pool;
    
    protected HashtablePool() {
        pool = new ObjectPool(this, 4, 2, 1);
    }

    public Object getInstance() throws Exception {
        // Initial capacity 16 with load factor 1.0 means the table can hold 16 entries before it
        // first rehashes.
        return new Hashtable(16, 1.0f);
    }
    
    /**
     * Returns an initialized hashtable
     * @return an initialized hashtable
     */
    public Hashtable get() {
        return (Hashtable) pool.getObject();
    }
    
    /**
     * Puts the specified hashtable back in the pool
     * @param h Hashtable that will be released
     */
    public void release(Hashtable h) {
        // Cleared on release so the next get returns an empty table.
        h.clear();
        pool.releaseObject(h);
    }
}
