package com.welvera.knxng.device.group.model;

import com.welvera.knxng.device.group.constants.DeviceGroupConstants;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A device sub group, i.e. devices in the same group - thus being adressed by the
 * Domovea app (in comparison to "color toggled" ones ...)
 * getting GA (group addresses)
 *
 */
public class DeviceSubGroup implements MappableEntity {
   /**
    * Same serialVersionUID as AddressedDeviceGroup.
    */
   private static final long serialVersionUID = -2422301318831974536L;
   /**
    * The map storing device ids by datapoint id
    */
   protected Map<String, Long> datapointChannelIds;
   
   public DeviceSubGroup() {
      this.datapointChannelIds = new HashMap<>();
   }
   
   /**
    * Copies the entries so the new sub group does not share the map.
    */
   public DeviceSubGroup(DeviceSubGroup deviceSubGroup) {
      this();
      Collection<String> datapointIds = deviceSubGroup.getDatapointIds();
      for (String datapointId : datapointIds) {
         this.datapointChannelIds.put(datapointId, deviceSubGroup.getDeviceId(datapointId));
      }
   }

   /**
    * Instantiates and returns an instance of DeviceSubGroup set up with the specified
    * properties.
    * @param properties the properties for this DeviceSubGroup
    * @return an instance of DeviceSubGroup.
    * @throws PersistenceException if error occurs in construction
    */
   public static DeviceSubGroup getInstance(Map<String, Object> properties) throws PersistenceException {
      DeviceSubGroup dbg = new DeviceSubGroup();
      dbg.fromMap(properties);
      return dbg;
   }

   public void add(Long deviceId, Long datapointId) {
      // A datapoint already present is moved to the new device.
      this.datapointChannelIds.put(String.valueOf(datapointId), deviceId);
   }

   public Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<String, Object>();
      // An empty map is not written; fromMap then keeps an empty map.
      if(!this.datapointChannelIds.isEmpty()) {
          map.put(DeviceGroupConstants.DATAPOINTS_AND_DEVICES, this.datapointChannelIds);
       }
      return map;
   }

   public void fromMap(Map<String, Object> map) throws PersistenceException {
      if(map != null && map.get(DeviceGroupConstants.DATAPOINTS_AND_DEVICES) != null) {
         // Takes the stored map itself, not a copy, so later edits change the source map.
         this.datapointChannelIds = (Map<String, Long>) map.get(DeviceGroupConstants.DATAPOINTS_AND_DEVICES);
      }
   }

   @Override
   public String getConfigurable() {
      return DeviceGroupConstants.DEVICE_SUB_GROUP;
   }
   
   @Override
   public String getNodeName() {
      return DeviceGroupConstants.DEVICE_SUB_GROUP;
   }

   public void remove(Long deviceId) {
      // Collection.remove drops one matching value per call, so the loop runs until none of the
      // device's datapoints are left.
      boolean removed = true;
      while(removed) {
         removed = datapointChannelIds.values().remove(deviceId);
      }
      
   }

   public boolean contains(Long deviceId) {
      return this.datapointChannelIds.containsValue(deviceId);
   }

   /**
    * Live key view: changes to the group show through it.
    */
   public Collection<String> getDatapointIds() {
      return this.datapointChannelIds.keySet();
   }

   public Long getDeviceId(String datapointId) {
      return this.datapointChannelIds.get(datapointId);
   }

   public Collection<Long> getDeviceIds() {
      return new HashSet<>(this.datapointChannelIds.values());
   }
}
