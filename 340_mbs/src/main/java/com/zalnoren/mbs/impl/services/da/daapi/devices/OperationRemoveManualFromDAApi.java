/*
 * Adapts the manual remove operation to the API layer: device lookups go through the API device
 * manager, and sync tasks collected during the removal are later waited on together. The task list
 * comes from a pool at construction and goes back in waitTasks, so addFIMTask calls must all come
 * before one call to waitTasks.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMSyncTaskImpl;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemoveManualFromApi;

import java.util.ArrayList;

public class OperationRemoveManualFromDAApi extends
        OperationRemoveManualFromApi {
    private DAApiDeviceManager apiDeviceManager;
    private ArrayList<FIMSyncTaskImpl> fimTasks;

    public OperationRemoveManualFromDAApi(DAApiDeviceManager apiDeviceManager) {
        super(apiDeviceManager.getDeviceManager());
        this.apiDeviceManager = apiDeviceManager;

        // Borrows a pooled list with room for 8 tasks; waitTasks hands it back.
        fimTasks = da.getPoolManager().getArrayListPool().getList(8, false);
    }

    public HomeDeviceInternal getDeviceInternal(String uid) {
        return apiDeviceManager.getHomeDeviceInternal(uid);
    }

    public void addFIMTask(FIMSyncTaskImpl task) {
        fimTasks.add(task);
    }

    /**
     * Waits on the tasks from last added to first, blocking in FIMManagerImpl.waitTask for each.
     */
    public void waitTasks() {
        for (int i = fimTasks.size(); i-- > 0;) {
            FIMSyncTaskImpl task = fimTasks.get(i);
            FIMManagerImpl.waitTask(task);
        }
        // Emptied before release, so the pool takes the list back without task references.
        fimTasks.clear();
        da.getPoolManager().getArrayListPool().release(fimTasks);
    }

}
