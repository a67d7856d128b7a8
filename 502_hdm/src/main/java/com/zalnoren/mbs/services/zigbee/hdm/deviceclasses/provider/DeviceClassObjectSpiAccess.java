package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * <p>
 * This interface should be implemented by device class objects.
 * The implementation is the main part of device class provider
 * responsible for controlling devices and updating their states.
 * </p>
 * <p>
 * Each device class object provided for the device is stored by the HDM
 * in a list and a session (active/non active) is maintained for it. A device class object
 * is activated before being added to the list of active device class objects.  
 * At the time when a device class object becomes non-active a call to
 * <code>deactivate</code> is made, so that the object can cleanup its resources.
 * </p>
 * <p>
 * Notifications received from an endpoint of a device with active device class objects 
 * obtained for that device should be forwarded to all active device class objects but not
 * to inactive ones.
 * </p>
 * 
 */
@ConsumerType
public interface DeviceClassObjectSpiAccess extends DeviceClassObjectSpi {

  /**
   * Returns the ids of the clusters used by this device class object.
   * 
   * @return the cluster ids.
   */
  public int[] getClusters();

  /**
   * Returns the endpoint that this device class object is bound to, using the simple descriptor.
   *
   * @return the endpoint that this device class object is bound to.
   */
  public int getEndpoint();

  /**
   * Configures the device class object, e.g. the ZigBee network for it.
   * This method should not block for a long time.
   *
   * @return whether the configuration succeeded.
   */
  public boolean configure();

  /**
   * Activates the device class object. The HDM calls this method of a device
   * class object when device and the object itself have been initialized.
   * This method should not block for a long time.
   * HDM calls this method of a device class object only if the
   * object is not active.
   *
   */
  public void activate();

  /**
   * Deactivates the device class object. Usually this method is called to
   * notify the device class object that it can cleanup its allocated resources.
   * The method should not block for a long time.
   */
  public void deactivate();

  /**
   * Returns the current activity state of the device class object.
   * Usually the HDM needs to know whether this object is
   * the active one.
   * 
   * @return Whether the device class object is currently active.
   */
  public boolean isActive();

  /**
   * This is called upon receiving a notification from the device for the device class object.
   * The device class object needs to notify the HDM.
   * This method should not block for a long time. If such behaviour is needed it is better to spawn a thread.
   * 
   * @param clusterDescription
   *  the description of the cluster the notification comes from.
   * @param attributeDescription
   *  the description of the received command.
   * @param endpointId
   *  the id of the endpoint the notification comes from.
   * @param zigBeePropertyID
   *  the id of the changed property.
   * @param newValue
   *  the received values.
   */
  public void handleNotification(ClusterDescription clusterDescription, CommandDescription attributeDescription, int endpointId, int zigBeePropertyID, Object[] newValue);

}
