package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;

/**
 * Identifiers of the Sonos Device Class Objects
 * supported by this protocol adapter
 */
public enum SonosControl {

  /**
   * The order of these constants sets the order of the device classes the adapter reports.
   */
  PLAY_CONTROL(PlayControl.class),
  PLAYLIST_CONTROL(PlaylistControl.class),
  GROUP_MANAGER_CONTROL(GroupManagerControl.class);
  
  private final Class clazz;

  /**
   * @param clazz the device class interface of this control
   */
  SonosControl(final Class clazz) {
    this.clazz = clazz;
  }

  /**
   * @return the device class interface of this control
   */
  public Class getClazz() {
    return this.clazz;
  }
  

}
