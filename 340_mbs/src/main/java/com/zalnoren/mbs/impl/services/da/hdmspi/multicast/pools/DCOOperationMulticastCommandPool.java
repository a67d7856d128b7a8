/*
 * Hands out reusable DCOOperationMulticastCommand objects from an ObjectPool that uses this class
 * as its creator. getInstance gives each new command a reference to this pool. get takes a command
 * and fills it through init with the operation name, the arguments, the child-zone flag, the
 * accessible, non-accessible and common device lists, the adapter name and the handler data.
 * release clears the command before returning it to the pool.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.MulticastHandlerData;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.DCOOperationMulticastCommand;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;

public class DCOOperationMulticastCommandPool implements ObjectCreator {

    private ObjectPool pool;

    protected DCOOperationMulticastCommandPool() {
        this.pool = new ObjectPool(this, 8, 2, 1);
    }

    // from the ObjectCreator interface
    public Object getInstance() throws Exception {
        // Each command is built with this pool, so the command itself holds the pool it came from.
        return new DCOOperationMulticastCommand(this);
    }

    public DCOOperationMulticastCommand get(String groupID, String deviceClass, String operationName,
                                            Object[] arguments, boolean includeChildZones, ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls,
                                            ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls, ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls,
                                            String adapterName, MulticastHandlerData handlerData) {
        DCOOperationMulticastCommand task = (DCOOperationMulticastCommand) this.pool.getObject();
        // The three device lists are passed in the same order they arrive: accessible,
        // non-accessible, then common.
        task.init(groupID, deviceClass, operationName, arguments, includeChildZones,
                  accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, adapterName, handlerData);
        return task;
    }

    public void release(DCOOperationMulticastCommand task) {
        // Cleared before release; the task must not be used by the caller once it is back in the
        // pool.
        task.clear();
        this.pool.releaseObject(task);
    }
}
