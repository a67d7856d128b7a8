package com.welvera.knxng.device.group.model;

import com.welvera.knxng.device.group.constants.DeviceGroupConstants;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;

/**
 * A device group, related to a group address, i.e. devices in the same group
 * - thus being adressed by the Domovea app (in comparison to "color toggled" ones ...)
 * getting GA (group addresses)
 *
 */
public class AddressedDeviceGroup extends DeviceSubGroup {
   private static final long serialVersionUID = -2422301318831974536L;
   /**
    * The related group address
    */
   private Integer groupAddress;
   
   /**
    * Copy constructor: the datapoint map is copied by the parent constructor, and the group
    * address is an immutable Integer.
    */
   public AddressedDeviceGroup(AddressedDeviceGroup addressedDevicGroup) {
      super(addressedDevicGroup);
      groupAddress = addressedDevicGroup.getGroupAddress();
   }
   
   /**
    * Creates an empty addressed group without group address.
    */
   public AddressedDeviceGroup() {
	   // Group address stays null until it is set or read from a map.
	   super();
   }
   
   /**
    * Instantiates and returns an instance of AddressedDeviceGroup set up with the specified
    * properties.
    * @param properties the properties for this AddressedDeviceGroup
    * @return an instance of AddressedDeviceGroup.
    * @throws PersistenceException if error occurs in construction
    */
   public static AddressedDeviceGroup getInstance(Map<String, Object> properties) throws PersistenceException {
	   // A null map leaves an empty instance, since fromMap ignores null.
	   AddressedDeviceGroup adg = new AddressedDeviceGroup();
	   adg.fromMap(properties);
	   return adg;
   }
   
   public Integer getGroupAddress() {
      return groupAddress;
   }

   public void setGroupAddress(Integer groupAddress) {
      this.groupAddress = groupAddress;
   }
   
   @Override
   public Map<String, Object> toMap() {
      Map<String, Object> map = super.toMap();
      // A null group address is still stored under its key.
      map.put(DeviceGroupConstants.GROUP_ADDRESS, groupAddress);
      return map;
   }

   @Override
   public void fromMap(Map<String, Object> map) throws PersistenceException {
	   // Null map is ignored so the object keeps its constructor defaults.
	   if(map != null) {
		   super.fromMap(map);
		   // Cast fails with ClassCastException if the stored value is not an Integer.
		   groupAddress = (Integer) map.get(DeviceGroupConstants.GROUP_ADDRESS);
	   }
   }
   
   @Override
   public String getConfigurable() {
      return DeviceGroupConstants.DEVICE_ADDRESSED_GROUP;
   }
   
   @Override
   public String getNodeName() {
      // Node name is "null" when no group address is set.
      return String.valueOf(groupAddress);
   }
}
