/*
 * Contract for a storage that keeps its data under its own root in the DB. StorageManager hands it
 * the DB on open and null on close, and fills a newly added root through synchronizeDB with device
 * records keyed by UID. It then calls load, and a true result stops the remaining storages from
 * loading.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.services.db.DB;

import java.util.HashMap;

public interface Storage {
    void setDB(DB db);

    String getRoot();

    void synchronizeDB(HashMap<String, ExternalizableDeviceInternal21> deviceInternals,
            HashMap<String, ExternalizableHomeDeviceSpi19> deviceSpiInternals) throws Throwable;

    boolean load(DeviceManager deviceManager);
}
