/*
 * Hands out reusable AddDeviceMulticastCommand objects from an ObjectPool. The pool is given this
 * class as its creator, and getInstance builds commands with the no-argument constructor. get
 * takes a command from the pool and loads it through init with the group, the device, both device
 * lists and the handler data; release clears it before handing it back.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddDeviceMulticastCommand;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;

public class AddDeviceMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected AddDeviceMulticastCommandPool() {
        this.pool = new ObjectPool(this, 8, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new AddDeviceMulticastCommand();
    }

    public AddDeviceMulticastCommand get(String groupID, HomeDeviceSpiImpl deviceSpiImpl,
            ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls, ArrayList<HomeDeviceSpi> groupDeviceSpis,
            String adapterName, MulticastHandlerData handlerData) {
        // The object comes from the pool and carries no state of its own until init below fills
        // it.
        AddDeviceMulticastCommand task = (AddDeviceMulticastCommand) this.pool.getObject();
        task.init(groupID, deviceSpiImpl, groupDeviceSpiImpls, groupDeviceSpis, adapterName, handlerData);
        return task;
    }

    public void release(AddDeviceMulticastCommand task) {
        // Clearing first keeps the task from holding on to the group data while it waits in the
        // pool; callers must not use the task after this call.
        task.clear();
        this.pool.releaseObject(task);
    }
}
