/*
 * Base for both functional-item loaders, keeping one DAApiIndexes per device class name so each
 * table is built once and reused until removed.
 */
package com.zalnoren.mbs.impl.services.da.daapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;

import java.util.HashMap;

public abstract class DAApiLoader implements ApiLoader<FunctionalItemImpl, DeviceClassDataManagerCore> {

  private HashMap<String, DAApiIndexes> indexes = new HashMap<String, DAApiIndexes>(16);

  public final void createIndexes(FunctionalItemImpl generatedObject, String dcName, DeviceClassInternal<DeviceClassDataManagerCore> dcInternal) {
    // Only the first call for a name builds a table; later calls keep it even if they pass another
    // generated object.
    if (indexes.containsKey(dcName)) {
      return;
    }

    // This local shadows the map field, which is why the map is reached as this.indexes.
    DAApiIndexes indexes = new DAApiIndexes();
    indexes.createIndexes(generatedObject, dcInternal);
    this.indexes.put(dcName, indexes);
  }

  public final void removeIndexes(String dcName) {
    indexes.remove(dcName);
  }

  public final DAApiIndexes getIndexes(String dcName) {
    // Returns null for a name never indexed or already removed.
    return indexes.get(dcName);
  }

}
