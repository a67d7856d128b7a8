/*
 * Represents one Sonos speaker as a home device whose device class objects depend on grouping:
 * standalone it exposes play and playlist controls and is marked as operating single music, while
 * as a group member it exposes none and carries the group's UID. The constructor picks the initial
 * form from whether a group UID is given, and groupDevice and ungroupDevice switch between the two
 * forms, reporting each added or removed control and the changed properties to the admin SPI.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.impl.services.sonos.adapter.items.PlayControlImpl;
import com.zalnoren.mbs.impl.services.sonos.adapter.items.PlaylistControlImpl;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.adapter.ProtocolAdapterConstants;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

public class SingleDeviceImpl extends DeviceSpi {

  private SonosDevice driverDevice;

  public SingleDeviceImpl(SonosDevice driverDevice, HomeDeviceAdminSpi homeDeviceAdminSpi, String groupUID) {
    super(driverDevice.getDeviceId(), homeDeviceAdminSpi, SonosType.SINGLE_PLAYER);
    this.driverDevice = driverDevice;
    
    props.put(ProtocolAdapterConstants.AttributeKey.ADDRESS.getName(), driverDevice.getIpAddress());
    props.put("da.equipment", ProtocolAdapterConstants.AttributeValue.EQUIPMENT.getName());

    // A non-null group UID means the speaker starts as a group member, so no controls are created
    // and only the group properties are set.
    if (groupUID != null) {
      props.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_GROUP.getName());
      props.put(ProtocolAdapterConstants.AttributeKey.GROUP_UID.getName(), groupUID);
    } else{
      // add dcos
      dcos.add(new PlayControlImpl(homeDeviceAdminSpi, this));
      dcos.add(new PlaylistControlImpl(homeDeviceAdminSpi, this, driverDevice.getPlayList()));
      props.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_SINGLE.getName());
    }
  }
  
  public SonosDevice getDriverDevice() {
    return this.driverDevice;
  }

  @Override
  public String getName() {
    String name;
    try {
      name = this.driverDevice.getDeviceName();
    } catch (SonosControllerException e) {
      logger.error("Could not get name of device", e);
      // Falls back to the inherited uid field, so a driver failure still yields a name instead of
      // an exception reaching the caller.
      name = this.uid;
    }
        
    return name;
  }
  
  public void ungroupDevice(){
    // Acts only when no controls exist, which is the grouped state; on a standalone speaker it
    // changes nothing, so repeated calls never duplicate the controls or their added
    // notifications.
    if(dcos.isEmpty()){
      PlayControlImpl playControl = new PlayControlImpl(homeDeviceAdminSpi, SingleDeviceImpl.this);
      
      PlaylistControlImpl playlistControl = new PlaylistControlImpl(homeDeviceAdminSpi, SingleDeviceImpl.this, driverDevice.getPlayList());
      
      dcos.add(playControl);
      dcos.add(playlistControl);
      
      homeDeviceAdminSpi.deviceClassObjectAdded(SingleDeviceImpl.this, playControl);
      homeDeviceAdminSpi.deviceClassObjectAdded(SingleDeviceImpl.this, playlistControl);

      props.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_SINGLE.getName());
      props.remove(ProtocolAdapterConstants.AttributeKey.GROUP_UID.getName());
      homeDeviceAdminSpi.homeDevicePropertiesChanged(SingleDeviceImpl.this, props);
    }
  }
  
  public void groupDevice(String groupUID){
    // Each control is reported as removed before the list is cleared, since clearing first would
    // leave nothing to report. Unlike ungroupDevice there is no state check, so calling it on an
    // already grouped speaker just re-sends the properties with the new group UID.
    for(DCOSpi dcoSpi : dcos){
      homeDeviceAdminSpi.deviceClassObjectRemoved(SingleDeviceImpl.this, dcoSpi);
    }
    
    dcos.clear();
    
    props.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_GROUP.getName());
    props.put(ProtocolAdapterConstants.AttributeKey.GROUP_UID.getName(), groupUID);
    
    homeDeviceAdminSpi.homeDevicePropertiesChanged(SingleDeviceImpl.this, props);
  }

}
