/*
 * Callback through which a listener receives each DeviceManagerEvent.
 */
package com.zalnoren.mbs.services.device;

public interface DeviceManagerListener {
  
  void dmEvent(DeviceManagerEvent event);

}
