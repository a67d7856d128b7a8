/*
 * Adapts the ZoneManager to the multicast contract, where home zones act as groups. Each adapter's
 * groups are fetched from the zone manager, and a fixed ID marks the system group.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.multicast.ApiMulticastManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HDMApiMulticastManager implements ApiMulticastManager {

  private ZoneManager zoneManager;

  public HDMApiMulticastManager(ZoneManager zoneManager) {
    this.zoneManager = zoneManager;
  }

  @Override
  public String getSystemGroupID() {
    return "SYSTEM";
  }

  @Override
  public HashMap<String, ArrayList<HomeDeviceInternal>> getGroups(String adapterName) {
    return zoneManager.getGroups(adapterName);
  }

  @Override
  public String formatMessage(String groupID) {
    // For example, group ID kitchen gives the label home zone 'kitchen'.
    return "home zone '" + groupID + '\'';
  }
}
