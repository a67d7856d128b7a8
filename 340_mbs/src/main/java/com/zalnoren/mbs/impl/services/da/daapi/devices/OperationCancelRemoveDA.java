/*
 * Adapts the cancel-remove operation to the API layer: the parent is given the API manager's
 * device manager, and lookups of devices by UID go through the API device manager.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCancelRemove;

public class OperationCancelRemoveDA extends OperationCancelRemove {
    private DAApiDeviceManager apiDeviceManager;

    protected OperationCancelRemoveDA(DAApiDeviceManager apiDeviceManager) {
        super(apiDeviceManager.getDeviceManager());
        this.apiDeviceManager = apiDeviceManager;
    }

    /**
     * The result for an unknown UID is whatever the API device manager returns.
     */
    public HomeDeviceInternal getDeviceInternal(String uid) {
        return apiDeviceManager.getHomeDeviceInternal(uid);
    }

}
