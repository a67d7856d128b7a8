/*
 * Hands out reusable AddGroupMulticastCommand objects from an ObjectPool that uses this class as
 * its creator. get takes a command from the pool and fills it through init with the group ID, both
 * device lists, the adapter name and the handler data. release clears the command and returns it
 * so a later get can reuse it.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddGroupMulticastCommand;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;

public class AddGroupMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected AddGroupMulticastCommandPool() {
        this.pool = new ObjectPool(this, 4, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new AddGroupMulticastCommand();
    }

    public AddGroupMulticastCommand get(String groupID, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls,
                                        ArrayList<HomeDeviceSpi> deviceSpis, String adapterName, MulticastHandlerData handlerData) {
        AddGroupMulticastCommand task = (AddGroupMulticastCommand) this.pool.getObject();
        // Every field the command needs is set here, so a caller only ever receives an initialised
        // task.
        task.init(groupID, deviceSpiImpls, deviceSpis, adapterName, handlerData);
        return task;
    }

    public void release(AddGroupMulticastCommand task) {
        // Cleared before release; the caller must not touch the task afterwards, because the next
        // get may hand it out again.
        task.clear();
        this.pool.releaseObject(task);
    }
}
