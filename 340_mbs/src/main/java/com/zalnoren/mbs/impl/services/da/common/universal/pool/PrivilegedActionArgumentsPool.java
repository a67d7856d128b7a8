package com.zalnoren.mbs.impl.services.da.common.universal.pool;

import com.zalnoren.mbs.impl.services.da.common.universal.security.PrivilegedActionArguments;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Pool for {@link PrivilegedActionArguments}.
 */
public class PrivilegedActionArgumentsPool implements ObjectCreator {
    /**
     * The underlying object pool.
     */
    private ObjectPool pool = new ObjectPool(this, 4, 2, 1);

    /**
     * Called by the pool whenever it needs a fresh instance, so every pooled object starts as a
     * plain PrivilegedActionArguments.
     */
    public Object getInstance() throws Exception {
        return new PrivilegedActionArguments();
    }

    /**
     * Gets a new object from the pool.
     */
    public PrivilegedActionArguments get(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        // The object may be a reused one; set overwrites its fields, and the caller must hand it
        // back through release once done.
        PrivilegedActionArguments obj = (PrivilegedActionArguments) pool.getObject();
        obj.set(arg1, arg2, arg3, arg4, arg5);
        return obj;
    }

    /**
     * Gets a new object from the pool.
     */
    public PrivilegedActionArguments get(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, boolean arg6, boolean arg7, int arg8) {
        PrivilegedActionArguments obj = (PrivilegedActionArguments) pool.getObject();
        obj.set(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        return obj;
    }

    /**
     * Gets a new object from the pool.
     */
    public PrivilegedActionArguments get(Object arg1, Object arg2, Object arg3, Object arg4, boolean arg6, int arg8) {
        PrivilegedActionArguments obj = (PrivilegedActionArguments) pool.getObject();
        obj.set(arg1, arg2, arg3, arg4, arg6, arg8);
        return obj;
    }

    /**
     * Returns the object to the pool.
     */
    public void release(PrivilegedActionArguments actionArgs) {
        // Clean the object before release.
        actionArgs.clear();
        // Cleared before returning so the pooled instance keeps no references to the previous
        // call's arguments.
        pool.releaseObject(actionArgs);
    }
}
