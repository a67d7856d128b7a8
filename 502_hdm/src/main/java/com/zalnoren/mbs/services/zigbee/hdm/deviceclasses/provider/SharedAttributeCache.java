package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface holds attribute values as a data store used by the home device.
 * 
 *
 */
@ProviderType
public interface SharedAttributeCache {
  /**
   * Returns the cached value of an attribute of given endpoint.
   * 
   * @param endpointId is the endpoint of the attribute.
   * @param attributeId is the identifier of the attribute.
   * @return the cached value.
   */
  public Object getAttributeValue(int endpointId, AttributeIdentifier attributeId);

  
  /**
   * Sets the cached value of an attribute of given endpoint.
   * 
   * @param endpointId is the endpoint of the attribute to be changed.
   * @param attributeId is the identifier of the attribute.
   * @param value the new value.
   */
  public void setAttributeValue(int endpointId, AttributeIdentifier attributeId, Object value);
  
  /**
   * Gets the attribute value of a certain attribute.
   * 
   * @param endpointId the id of the endpoint.
   * @param clusterId the id of the cluster.
   * @param attributeId the id of the attribute.
   * @param async if true, the attribute will be updated with asynchronous read attribute command. If false synchronous readAttribute command will be used.
   * @return Object value of the attribute.
   * @throws HomeDeviceException if the attribute cannot be read.
   */
  public Object getAttribute(int endpointId, int clusterId, int attributeId, boolean async) throws HomeDeviceException;

  /**
   * Gets the attribute values of certain attributes.
   * 
   * @param endpointId the id of the endpoint.
   * @param clusterId the id of the cluster.
   * @param attributeIds the ids of the attributes.
   * @param async whether the attributes are read asynchronously.
   * @return  Object values of the attributes.
   * @throws HomeDeviceException if the attributes cannot be read.
   */
  public Object[] getAttributes(int endpointId, int clusterId, int[] attributeIds, boolean async) throws HomeDeviceException;
}
