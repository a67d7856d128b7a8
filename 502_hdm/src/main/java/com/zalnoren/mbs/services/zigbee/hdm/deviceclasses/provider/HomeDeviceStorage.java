package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This interface provides methods for storing information for the HomeDeviceSpiAccess: properties, optionally
 * under a namespace, and attribute values, either for an endpoint or without a dedicated endpoint.
 * </p>
 * <p>
 * Attributes without a dedicated endpoint are used only as "configuration" attributes.
 * They can keep internal information between device class objects, for example for a ZigBee Color Light device to store
 * the current color configurations.
 * </p>
 * 
 */
@ProviderType
public interface HomeDeviceStorage {
  
  /**
   * This method should be used to store information about the HomeDeviceSpiAccess instance. This information is not linked with an endpoint
   * but is used to deliver information between device class objects, as for example updating of secondary supported device class parameters.
   * 
   * @param propertyName the name of property under which to store the information
   * @param value the value to be stored.
   */
  public void storeProperty(String propertyName, Object value);
  
  /**
   * This method should be used to store information under a namespace. This information is not linked with an endpoint
   * but is used to deliver information between device class objects, as for example updating of secondary supported device class parameters.
   * 
   * @param namespace the namespace of the property. This should be unique identifier for the device class that wants to have some backdoor communication.
   * It should start with a protocol name, followed by :: and followed by the device class name. The device class object relevant suffix (for example for different types)
   * may be also added. 
   * @param propertyName the name of property under which to store the information
   * @param value the value to be stored.
   */
  public void storeProperty(String namespace, String propertyName, Object value);
  
  /**
   * This method is used to return the value of a property stored under a namespace.
   * 
   * @param namespace the namespace of the property. This should be unique identifier for the device class that wants to have some backdoor communication.
   * It should start with a protocol name, followed by :: and followed by the device class name. The device class object relevant suffix (for example for different types)
   * may be also added. 
   * @param propertyName the name of the property that should be returned.
   * 
   * @return an Object that corresponds to the property
   */
  public Object readStoredProperty(String namespace, String propertyName);
  
  /**
   * This method is used to return the value of the stored property.
   * 
   * @param propertyName the name of the property that should be returned.
   * 
   * @return an Object that corresponds to the property
   */
  public Object readStoredProperty(String propertyName);
  
  /**
   * Removes the value of a property stored under a namespace.
   * 
   * @param namespace the namespace of the property. This should be unique identifier for the device class that wants to have some backdoor communication.
   * It should start with a protocol name, followed by :: and followed by the device class name. The device class object relevant suffix (for example for different types)
   * may be also added. 
   * @param propertyName is the name of the property under namespace whose value need to be deleted
   */
  public void deleteProperty (String namespace, String propertyName);
  
  /**
   * Removes the value of the property.
   * 
   * @param propertyName is the name of the property whose value needs to be deleted
   */  
  public void deleteProperty (String propertyName);
  
  /**
   * This method is used to store an attribute value of an endpoint.
   * 
   * @param endpointId the number of the endpoint the attribute belongs to.
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute of the command.
   * @param attributeValue the value of the attribute of the command.
   */
  public void storeAttribute(int endpointId, int clusterId, int attributeId, Object attributeValue);
  
  /**
   * This method is used to store an attribute value. This should be used only for configuration attributes that do not correspond to any endpoint.
   * In case that configuration attribute is supported by an endpoint (cluster) the information is stored using method 
   * {@link #storeAttribute(int, int, int, Object) storeAttribute(int, int, int, Object)} where the endpoint number should be specified.
   * The purpose of such configuration attributes is to have mechanism to pass additional information between different device class objects.
   * 
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute of the command.
   * @param attributeValue the value of the attribute of the command.
   * @throws IllegalStateException when the cluster or attribute are part of the ZigBee specification.
   */
  public void storeAttribute(int clusterId, int attributeId, Object attributeValue) throws IllegalStateException;
  
  /**
   * Gives whether storage is available for the specified attribute.
   * 
   * @param endpointId the number of the endpoint the attribute belongs to.
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   * 
   * @return true in case storage is available and expected value can be retrieved
   * @throws IllegalStateException if the storage cannot be used.
   */
  public boolean hasStoredAttribute(int endpointId, int clusterId, int attributeId) throws IllegalStateException;
  
  /**
   * Gives whether storage is available for the specified attribute. The attribute does not correspond to any endpoint.
   * 
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   * 
   * @return true in case storage is available and expected value can be retrieved
   * @throws IllegalStateException when the cluster or attribute are part of the ZigBee specification.
   */
  public boolean hasStoredAttribute(int clusterId, int attributeId) throws IllegalStateException;
  
  /**
   * This method is used to get the value of an attribute stored using method
   * {@link #storeAttribute(int, int, int, Object) storeAttribute(int, int, int, Object)}.  
   * 
   * @param endpointId the number of the endpoint the attribute belongs to.
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   * 
   * @return the stored value of the attribute if available. If the value is not available <code>null</code> is returned.
   */
  public Object readStoredAttribute(int endpointId, int clusterId, int attributeId);
  
  /**
   * This method is used to get the value of an attribute stored using method
   * {@link #storeAttribute(int, int, Object) storeAttribute(int, int, Object)}. 
   * 
   * <br>The attribute does not correspond to any endpoint.
   * 
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   * 
   * @return the stored value of the attribute if available. If the value is not available null is returned.
   * @throws IllegalStateException when the cluster or attribute are part of the ZigBee specification.
   */
  public Object readStoredAttribute(int clusterId, int attributeId) throws IllegalStateException;
  
  /**
   * This method is used to delete the value of an attribute stored using method
   * {@link #storeAttribute(int, int, int, Object) storeAttribute(int, int, int, Object)}.
   * 
   * @param endpointId the number of the endpoint the attribute belongs to.
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   */
  public void deleteAttribute(int endpointId, int clusterId, int attributeId);
  
  /**
   * This method is used to delete the value of an attribute stored using method
   * {@link #storeAttribute(int, int, Object) storeAttribute(int, int, Object)}.
   * 
   * <br>The attribute does not correspond to any endpoint.
   * 
   * @param clusterId the cluster id of the attribute of the command.
   * @param attributeId the id of the attribute.
   * @throws IllegalStateException when the cluster or attribute are part of the ZigBee specification.
   */
  public void deleteAttribute(int clusterId, int attributeId) throws IllegalStateException;
}
