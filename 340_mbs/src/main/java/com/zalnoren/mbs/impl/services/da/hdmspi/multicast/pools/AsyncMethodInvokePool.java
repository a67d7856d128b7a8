/*
 * Hands out reusable AsyncMethodInvoke objects from an ObjectPool that uses this class as its
 * creator. get takes one from the pool and sets it up through init for a group, manager, device
 * class object, method name and arguments. release returns it without a clear step, unlike the
 * command pools, and clear passes straight through to the underlying pool.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.AsyncMethodInvoke;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.HDMSpiMulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class AsyncMethodInvokePool implements ObjectCreator {

    private ObjectPool pool;

    protected AsyncMethodInvokePool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new AsyncMethodInvoke();
    }

    public AsyncMethodInvoke get(String groupID, HDMSpiMulticastManager manager, DeviceClassObjectSpiInternal dcoSpiInternal, String name, Object[] arguments, boolean isOperation) {
        AsyncMethodInvoke asyncMethod = (AsyncMethodInvoke) this.pool.getObject();
        // isOperation is passed through unchanged to the invocation together with the other
        // arguments.
        asyncMethod.init(groupID, manager, dcoSpiInternal, name, arguments, isOperation);
        return asyncMethod;
    }

    public void release(AsyncMethodInvoke object) {
        // No clear call runs here, so the object keeps its values until the next get calls init on
        // it.
        this.pool.releaseObject(object);
    }

    public void clear() {
        this.pool.clear();
    }
}
