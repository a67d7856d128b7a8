/*
 * Represents the single group manager as a home device with a fixed UID and name, an equipment
 * property and one group manager control item. init and dispose are forwarded to that item, and
 * AdapterImpl calls them when the admin arrives and when the adapter is released.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.impl.services.sonos.adapter.items.GroupManagerControlImpl;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.mbs.services.sonos.adapter.ProtocolAdapterConstants;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;

public class GroupManagerDeviceImpl extends DeviceSpi {

 private static final String UID = "GroupManager";
 private static final String NAME = "Sonos GroupManager";
 private final SonosManager driverManager;
 private final GroupManagerControlImpl groupManagerControl;

 public GroupManagerDeviceImpl(AdapterImpl adapter, SonosManager driverManager, HomeDeviceAdminSpi homeDeviceAdminSpi, SonosType type) {
  // Every instance uses the same UID, so the admin sees one group manager identity.
  super(UID, homeDeviceAdminSpi, type);
  this.driverManager = driverManager;
  props.put("da.equipment",ProtocolAdapterConstants.AttributeValue.EQUIPMENT.getName());
  // The control receives the adapter as well as this device.
  groupManagerControl = new GroupManagerControlImpl(adapter, homeDeviceAdminSpi, this);
  dcos.add(groupManagerControl);
 }

 public String getName() {
  return NAME;
 }

 public SonosManager getDriverManager() {
  return driverManager;
 }

 public GroupManagerControl getGroupManagerControl() {
  return groupManagerControl;
 }

 /**
  * AdapterImpl calls this on a pool thread after the device has been announced.
  */
 public void init(){
  groupManagerControl.init();
 }
 
 public void dispose(){
  groupManagerControl.dispose();
 }
}
