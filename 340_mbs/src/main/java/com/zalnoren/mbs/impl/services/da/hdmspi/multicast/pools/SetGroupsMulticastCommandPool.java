/*
 * Hands out reusable SetGroupsMulticastCommand objects from an ObjectPool that uses this class as
 * its creator. get fills a pooled command through init with a whole map of group IDs to device
 * lists, the adapter name and the handler data, so one command covers many groups. release clears
 * the command and returns it to the pool.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.SetGroupsMulticastCommand;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;
import java.util.HashMap;

public class SetGroupsMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected SetGroupsMulticastCommandPool() {
        this.pool = new ObjectPool(this, 2, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new SetGroupsMulticastCommand();
    }

    public SetGroupsMulticastCommand get(HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups, String adapterName,
                                         MulticastHandlerData handlerData) {
        SetGroupsMulticastCommand task = (SetGroupsMulticastCommand) this.pool.getObject();
        // The map is passed as given, with every group and its device list in one call.
        task.init(groups, adapterName, handlerData);
        return task;
    }

    public void release(SetGroupsMulticastCommand task) {
        // Cleared before release, so the command no longer refers to the groups map while it waits
        // in the pool.
        task.clear();
        this.pool.releaseObject(task);
    }
}
