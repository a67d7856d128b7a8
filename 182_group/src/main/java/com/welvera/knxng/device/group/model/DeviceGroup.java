/*
 * Holds one device group keyed by its id: commanded sub groups stored under a key built from
 * connection codes, a sub group of devices not commanded by the group, and a map of product ids.
 * Devices enter through the add overloads and leave through remove, which sweeps all three stores.
 * toMap and fromMap convert the group to and from the property map used for persistence, with
 * getInstance building a group straight from such a map. The copy constructor gives the copy its
 * own commanded sub groups.
 */
package com.welvera.knxng.device.group.model;

import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.device.group.constants.DeviceGroupConstants;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A device group, related to a group address, i.e. devices in the same group
 * - thus being adressed by the Domovea app (in comparison to "color toggled" ones ...)
 * getting GA (group addresses)
 *
 */
public class DeviceGroup implements MappableEntity {
   private static final long serialVersionUID = -8422457417295226837L;
   /**
    * The Id of the locaiton corresponding/or hosting it
    */
   protected Long id;
   /**
    * Map storing the connection codes and the related addressed sub group
    */
   protected Map<String, AddressedDeviceGroup> connectionCodesToAddressedGroupMap;
   /**
    * With the existing logic, can occur situations which do not impact a domovea implied
    * in order to ensure group commands for example. It is then stored here.
    */
   protected DeviceSubGroup notCommandedChannels;
   
   /**
    * Keyed by the product id's decimal string, as written by add(Long), so each id takes one
    * entry.
    */
   protected Map<String, Long> productIds;

   /**
    * Creates an empty group with the specified id.
    * @param id the id of this DeviceGroup
    */
   public DeviceGroup(Long id) {
      this.id = id;
      this.connectionCodesToAddressedGroupMap = new HashMap<>();
      this.notCommandedChannels = new DeviceSubGroup();
      this.productIds = new HashMap<>();
   }

   /**
    * Instantiates and returns an instance of DeviceGroup set up with the specified
    * properties.
    * @param properties the properties for this DeviceGroup
    * @return an instance of DeviceGroup.
    * @throws DeviceGroupException if error occurs in construction
    */
   public static DeviceGroup getInstance(Long id, Map<String, Object> properties) throws DeviceGroupException {
      DeviceGroup dg = new DeviceGroup(id);
      try {
         // A PersistenceException from reading the map is rethrown wrapped in
         // DeviceGroupException, so callers deal with one exception type.
         dg.fromMap(properties);
      }
      catch(PersistenceException e) {
         throw new DeviceGroupException(e);
      }
      return dg;
   }
   
   public DeviceGroup(DeviceGroup deviceGroup) {
      this.id = deviceGroup.getId();
      this.connectionCodesToAddressedGroupMap = new HashMap<>();
      for(Map.Entry<String, AddressedDeviceGroup> e : deviceGroup.getConnectionCodesToAddressedGroup().entrySet()) {
         // Each commanded sub group is copied, so changes to the copy's sub groups do not reach
         // the source group.
         this.connectionCodesToAddressedGroupMap.put(e.getKey(), new AddressedDeviceGroup(e.getValue()));
      }
      
      this.notCommandedChannels = deviceGroup.getNotCommandedDevices();
      this.productIds = deviceGroup.productIds;
   }

   public Long getId() {
      return id;
   }

   public void setId(Long id) {
      this.id = id;
   }
   
   private Map<String, AddressedDeviceGroup> getConnectionCodesToAddressedGroup() {
      return new HashMap<>(this.connectionCodesToAddressedGroupMap);
   }

   private DeviceSubGroup getNotCommandedDevices() {
      return new DeviceSubGroup(this.notCommandedChannels);
   }

   @Override
   public int hashCode() {
      // Hash and equality rest only on id, matching equals, so two groups with the same id but
      // different contents are equal.
      return this.id.hashCode();
   }
   
   @Override
   public boolean equals(Object object) {
      if (object == null) {
         return false;
      }
      else if (!object.getClass().equals(this.getClass())) {
         return false;
      }
      else {
         return this.id.equals(((DeviceGroup) object).getId());
      }
   }
   
   /**
    * true if the device group contains a device
    * @param deviceId
    * @return
    */
   public boolean contains(Long deviceId) {
      boolean toReturn = false;
      // Stops scanning commanded sub groups at the first one holding the device; the not-commanded
      // channels and product ids are then or-ed in.
      for(Iterator<AddressedDeviceGroup> iterator = connectionCodesToAddressedGroupMap.values().iterator(); !toReturn && iterator.hasNext();) {
         toReturn = iterator.next().contains(deviceId);
      }
      
      toReturn |= notCommandedChannels.contains(deviceId);
      toReturn |= productIds.containsValue(deviceId);
      return toReturn; 
   }
   
   /**
    * True if the group already contains a subgroup with some connectionCodes
    * @param connectionCodes
    * @return
    */
   public boolean contains(Collection<ConnectionCode> connectionCodes) {
      // The key is the connection codes joined by ConnectionCodes, e.g. codes 3 and 12 give
      // "cc3cc12"; a null or empty collection gives an empty key.
      return connectionCodesToAddressedGroupMap.containsKey(new ConnectionCodes(connectionCodes).toString());
   }
   
   public AddressedDeviceGroup add(Collection<ConnectionCode> connectionCodes, Long channelId, Long datapointId) {
      AddressedDeviceGroup toReturn = null;
      if (connectionCodes != null) {
         String ccString = new ConnectionCodes(connectionCodes).toString();
         AddressedDeviceGroup addressedDeviceGroup = connectionCodesToAddressedGroupMap.get(ccString);
         // A missing key creates a sub group with no group address; an existing one gets the
         // device added in place.
         if (addressedDeviceGroup == null) {
            addressedDeviceGroup = new AddressedDeviceGroup();
         }
         addressedDeviceGroup.add(channelId, datapointId);
         // The put returns the sub group previously under that key, which is the same object when
         // it existed, or null when it was just created.
         toReturn = connectionCodesToAddressedGroupMap.put(ccString, addressedDeviceGroup);   
      }
      
      return toReturn;
   }
   
   public AddressedDeviceGroup add(GroupAddress groupAddress, Long channelId, DataPoint datapoint) {
      AddressedDeviceGroup toReturn = null;
      if (groupAddress != null && datapoint != null) {
         // Looks up by group address, not by key, and then stores under the key from the
         // datapoint's own connection codes, so one sub group can end up under several keys.
         AddressedDeviceGroup addressedDeviceGroup = this.get(groupAddress);
         if (addressedDeviceGroup == null) {
            addressedDeviceGroup = new AddressedDeviceGroup();
            addressedDeviceGroup.setGroupAddress(groupAddress.getAddress());
         }
         addressedDeviceGroup.add(channelId, datapoint.getId());
         String ccString = new ConnectionCodes(datapoint.getConnectionCodes()).toString();
         toReturn = connectionCodesToAddressedGroupMap.put(ccString, addressedDeviceGroup);   
      }
      
      return toReturn;
   }

   private AddressedDeviceGroup get(GroupAddress groupAddress) {
      AddressedDeviceGroup toReturn = null;
      if (groupAddress != null) {
         for(AddressedDeviceGroup g : connectionCodesToAddressedGroupMap.values()) {
            // Objects.equals lets a null address match a sub group created without one.
            if (Objects.equals(groupAddress.getAddress(), g.getGroupAddress())) {
               toReturn = g;
               break;
            }
         }
      }
      return toReturn;
   }

   /**
    * Removes a device from the group, no matter where it is!
    * @param deviceId
    */
   public void remove(Long deviceId) {
      // Iterates a snapshot of the map, while removal acts on the live sub group fetched by the
      // same key.
      for (Map.Entry<String, AddressedDeviceGroup> entry : this.getConnectionCodesToAddressedGroup().entrySet()) {
         if (entry.getValue().contains(deviceId)) {
            this.connectionCodesToAddressedGroupMap.get(entry.getKey()).remove(deviceId);
         }
      }
      if (notCommandedChannels.contains(deviceId)) {
         notCommandedChannels.remove(deviceId);
      }
      // Removes only the first product entry holding that id; entries written by add(Long) hold
      // each id once.
      this.productIds.values().remove(deviceId);
   }

   public Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put(DeviceGroupConstants.GROUP_LOCATION, this.id);
      // The commanded key is left out when there are no sub groups; fromMap accepts its absence.
      if(!this.connectionCodesToAddressedGroupMap.isEmpty()) {
         map.put(DeviceGroupConstants.DATAPOINTS_COMMANDED_BY_GROUP, this.connectionCodesToAddressedGroupMap);
      }
      map.put(DeviceGroupConstants.DATAPOINTS_NOT_COMMANDED_BY_GROUP, this.notCommandedChannels);
      map.put(DeviceGroupConstants.PRODUCT_IDS, this.productIds);
      return map;
   }

   public void fromMap(Map<String, Object> map) throws PersistenceException {
      // The id is overwritten with the stored location value, replacing the one given to
      // getInstance.
      this.id = (Long) map.get(DeviceGroupConstants.GROUP_LOCATION);
      Map<String, Map<String, Object>> deviceGroups = 
            (Map<String, Map<String, Object>>) map.get(DeviceGroupConstants.DATAPOINTS_COMMANDED_BY_GROUP);
      if(deviceGroups != null) {
         for(Map.Entry<String, Map<String, Object>> e : deviceGroups.entrySet()) {
            // Entries are added to the current map without clearing it, so calling fromMap twice
            // merges both sources.
            this.connectionCodesToAddressedGroupMap.put(e.getKey(), AddressedDeviceGroup.getInstance(e.getValue()));
         }
      }
      
      Map<String, Object> notCommandedDevices = 
            (Map<String, Object>) map.get(DeviceGroupConstants.DATAPOINTS_NOT_COMMANDED_BY_GROUP);
      // An absent not-commanded entry yields an empty sub group, since DeviceSubGroup.fromMap
      // ignores a null map.
      this.notCommandedChannels = DeviceSubGroup.getInstance(notCommandedDevices);
      // Missing product ids fall back to an empty map so later add and remove calls have a map to
      // work on.
      this.productIds = map.get(DeviceGroupConstants.PRODUCT_IDS) == null? 
            new HashMap<String, Long>():
            (Map<String, Long>) map.get(DeviceGroupConstants.PRODUCT_IDS);
   }

   @Override
   public String getConfigurable() {
      return DeviceGroupConstants.DEVICE_GROUP_CONFIGURABLE;
   }
   
   @Override
   public String getNodeName() {
      return this.getId().toString();
   }
   
   public void add(Long deviceId, Long datapointId) {
      // Devices added here are not commanded by the group; the datapoint id is the key, so adding
      // the same datapoint again replaces its device.
      this.notCommandedChannels.add(deviceId, datapointId);
   }


   public void addGroupAddress(Collection<ConnectionCode> connectionCodes, GroupAddress groupAddress) {
      // Any sub group already stored under these connection codes is replaced by this empty one
      // carrying only the address, so its devices are dropped; groupAddress must not be null.
      AddressedDeviceGroup adg = new AddressedDeviceGroup();
      adg.setGroupAddress(groupAddress.getAddress());
      connectionCodesToAddressedGroupMap.put(new ConnectionCodes(connectionCodes).toString(), adg);
   }


   public Map<String, Integer> getGroupAddresses() {
      // The address is null for sub groups created by add with connection codes, which never set
      // one.
      Map<String, Integer> toReturn = new HashMap<>();
      for(Map.Entry<String, AddressedDeviceGroup> e : this.connectionCodesToAddressedGroupMap.entrySet()) {
         toReturn.put(e.getKey(), e.getValue().getGroupAddress());
      }
      return toReturn;
   }


   public Collection<Long> getDeviceIds() {
      // Union of commanded, not-commanded and product ids; the set collapses a device that appears
      // in several places.
      Set<Long> toReturn = new HashSet<>();
      for (DeviceSubGroup group : connectionCodesToAddressedGroupMap.values()) {
         toReturn.addAll(group.getDeviceIds());
      }
      toReturn.addAll(notCommandedChannels.getDeviceIds());
      toReturn.addAll(productIds.values());
      return toReturn;
   }


   public Collection<AddressedDeviceGroup> getAddressedDeviceGroups() {
      // A new list, but the sub groups in it are the live ones, so changes to them change this
      // group.
      return new ArrayList<>(this.connectionCodesToAddressedGroupMap.values());
   }


   /**
    * Set product ID for thr group
    * @param productId
    */
   public void add(Long productId) {
      // A null id is ignored.
      if (productId != null) {
         this.productIds.put(String.valueOf(productId), productId);
      }
   }

   public boolean contains(GroupAddress groupAddress) {
      // True when some commanded sub group has the same address, as found by the lookup above.
      return get(groupAddress) != null;
   }

}
