/*
 * Hands out reusable RemoveDeviceMulticastCommand objects from an ObjectPool that uses this class
 * as its creator. get takes a command and fills it through init with the group ID, the device in
 * both its implementation and interface forms, the adapter name and the handler data. release
 * clears the command and returns it to the pool.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveDeviceMulticastCommand;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class RemoveDeviceMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected RemoveDeviceMulticastCommandPool() {
        this.pool = new ObjectPool(this, 8, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new RemoveDeviceMulticastCommand();
    }

    public RemoveDeviceMulticastCommand get(String groupID, HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceSpi deviceSpi,
            String adapterName, MulticastHandlerData handlerData) {
        RemoveDeviceMulticastCommand task = (RemoveDeviceMulticastCommand) this.pool.getObject();
        // Both forms of the same device are passed, so the command holds each of them.
        task.init(groupID, deviceSpiImpl, deviceSpi, adapterName, handlerData);
        return task;
    }

    public void release(RemoveDeviceMulticastCommand task) {
        // Cleared before release; the task must not be kept by the caller afterwards, since a
        // later get may reuse it.
        task.clear();
        this.pool.releaseObject(task);
    }
}
