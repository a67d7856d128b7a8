/*
 * Hands out reusable RemoveGroupMulticastCommand objects from an ObjectPool that uses this class
 * as its creator. get fills a pooled command through init with only the group ID, the adapter name
 * and the handler data. release clears it and gives it back.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveGroupMulticastCommand;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class RemoveGroupMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected RemoveGroupMulticastCommandPool() {
        this.pool = new ObjectPool(this, 2, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        return new RemoveGroupMulticastCommand();
    }

    public RemoveGroupMulticastCommand get(String groupID, String adapterName, MulticastHandlerData handlerData) {
        RemoveGroupMulticastCommand task = (RemoveGroupMulticastCommand) this.pool.getObject();
        // No device lists are needed here; the command gets only the group, the adapter and the
        // handler data.
        task.init(groupID, adapterName, handlerData);
        return task;
    }

    public void release(RemoveGroupMulticastCommand task) {
        // Cleared before release; a released task may be handed out by the next get.
        task.clear();
        this.pool.releaseObject(task);
    }
}
