package com.welvera.knxng.device.group;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;

import java.util.Collection;

/**
 * Small service in order to manage device in groups, thus giving the possibility to be able
 * to manage (in domovea) channels/devices together. In case of a activation code
 * to be added to a group (containing others), this could become complex with groups is not
 * handled. Thus a temporary service with an internal persistence is present for doing it.
 * Note that a group cannot have multiple link to a group address having different connection code
 * which have some in commons!
 *
 */
public interface DeviceGroupManager {

   /**
    * Groups can be added after element addition, this method allows to create one if not existing.
    * @param deviceGroupId id, or create a group
    * @return a non null deviceGroup corresponding to the id passed in argument
    * @throws DeviceGroupException if an error occur during creation or map reading
    */
   public DeviceGroup getOrCreate(Long deviceGroupId) throws DeviceGroupException;
 
   /**
    * Remove a group
    */
   public void remove(Long id) throws DeviceGroupException;
 
   /**
    * Remove a channel from a group.
    * @param id of the group
    * @param channelId id of the channel to be removed
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void removeChannelFromGroup(Long id, Long channelId) throws DeviceGroupException;

   /**
    * Remove a product from a group.
    * @param id of the group
    * @param productId id of the product to be removed
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void removeProductFromGroup(Long id, Long productId) throws DeviceGroupException;


   /**
    * Remove a channel from domovea addressing management: it "un-hooks" a channel if a group
    * it belonging.
    * @param channelId id of the channel deleted, in order to detach from "hooked" group.
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void removeChannelFromDomovea(Long channelId) throws DeviceGroupException;

   /**
    * Remove a product from a group.
    * @param productId id of the product deleted
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void removeChannelFromTxa100(Long productId) throws DeviceGroupException;
   
   /**
    * Remove a product from a group.
    * @param productId id of the product deleted
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void removeProduct(Long productId) throws DeviceGroupException;


   /**
    * Adds a channel to a group. Creates the group if not existing.
    * Note : a channel can only be in 1 group!
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public DeviceGroup addChannelToGroup(Long deviceGroupId, Long channelId) throws DeviceGroupException;
   
   /**
    * Adds a Product to a group. Creates the group if not existing.
    * Note : a product can only be in 1 group!
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public DeviceGroup addProductToGroup(Long deviceGroupId, Long productId) throws DeviceGroupException;

   /**
    * Simple getter for loading on application start all groups
    * @return a Collection of {@link DeviceGroup}
    */
   public Collection<DeviceGroup> initDeviceGroups();

   /**
    * Adds a deviceId to not commanded device by group on a group
    * Note : a device can only be in 1 group!
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void setDeviceToNotCommanded(Long deviceGroupId, Long deviceId) throws DeviceGroupException;

   /**
    * Sets a deviceId to the commanded device by group on a group
    * Note : a device can only be in 1 group!
    * @throws DeviceGroupException if an error occur during reading, writing on disk, etc.
    */
   public void setDeviceToCommanded(Long deviceGroupId, Long datapointId) throws DeviceGroupException;
 
}
