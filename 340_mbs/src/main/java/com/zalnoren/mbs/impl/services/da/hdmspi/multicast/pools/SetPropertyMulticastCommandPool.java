/*
 * Hands out reusable SetDCOPropertyMulticastCommand objects from an ObjectPool that uses this
 * class as its creator. getInstance gives each new command a reference to this pool. get fills a
 * pooled command through init with the property name and value, the child-zone flag, the
 * accessible, non-accessible and common device lists, the adapter name and the handler data.
 * release clears the command and returns it.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.SetDCOPropertyMulticastCommand;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;

public class SetPropertyMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected SetPropertyMulticastCommandPool() {
        this.pool = new ObjectPool(this, 8, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        // Each command is built with this pool, so the command holds the pool it came from.
        return new SetDCOPropertyMulticastCommand(this);
    }

    public SetDCOPropertyMulticastCommand get(String groupID, String deviceClass, String propertyName,
            Object propertyValue, boolean includeChildZones, ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls,
            ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls, ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls,
            String adapterName, MulticastHandlerData handlerData) {
        SetDCOPropertyMulticastCommand task = (SetDCOPropertyMulticastCommand) this.pool.getObject();
        // The arguments keep the same order as get's parameters, with the property value placed
        // where the operation pool passes its argument array.
        task.init(groupID, deviceClass, propertyName, propertyValue, includeChildZones,
                  accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls,
                  adapterName, handlerData);
        return task;
    }

    public void release(SetDCOPropertyMulticastCommand task) {
        // Cleared before release; the caller must not use the task afterwards, as the pool may
        // hand it to the next get.
        task.clear();
        this.pool.releaseObject(task);
    }
}
