package com.welvera.knxng.device.group.eventposter;

import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;

import java.util.List;

/**
 * Posts device group events on the topics from DeviceGroupConstants; topics outside that list are
 * not expected.
 */
public interface DeviceGroupEventPoster extends ActivatableEventHandler {
   /**
    * Posts an event for notifying
    * @param topic should be in the list of managed topics
    * @param deviceGroupId id of a device group
    */
   public void postGroupEvent(String topic, Long deviceGroupId);
	
   /**
    * Posts an event for notifying
    * @param topic should be in the list of managed topics
    * @param deviceGroupId id of a device group
    * @param deviceId id of a device
    */
   public void postGroupDeviceEvent(String topic, Long deviceGroupId, Long deviceId);
   
   /**
    * Posts an event for imported groups
    * @param topic should be in the list of managed topics
    * @param deviceGroupIds list of deviceGroupIds
    */
   public void postImportedGroupEvents(String topic, List<Long> deviceGroupIds);

}
