/*
 * Adapts a ZigBee Alarms cluster (9) device to the ZigBeeAlarms interface. It exposes one "alarm"
 * property holding the most recent alarm notification, plus reset operations sent as cluster
 * commands 0 and 1. Notifications set the property and announce the change through the SPI; the
 * resets clear it and name the property as affected only when something was actually cleared.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.ZigBeeAlarm;
import com.zalnoren.mbs.services.zigbee.da.items.ZigBeeAlarms;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class ZigBeeAlarmsDI extends AbstractDeviceClassObjectV3 implements ZigBeeAlarms {

  /**
   * Null until a notification arrives and after a matching reset.
   */
  private ZigBeeAlarm lastAlarm;
	
	public ZigBeeAlarmsDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log) {
		// 9 is the Alarms cluster
		super(zbHomeDevice, spiAdminAccess, ZigBeeAlarms.class.getName(), null, 9, log);
	}
	
	/**
	 * Clears the stored alarm only when both code and cluster id match it. The field is cleared
	 * before the command is sent, so it stays cleared even if executeOperation throws.
	 */
	public void resetAlarm(int code, int clusterId) throws IOException {
		boolean resetLastAlarm = false;
		if (lastAlarm != null && code == lastAlarm.getAlarmCode() && clusterId == lastAlarm.getClusterId()) {
			resetLastAlarm = true;
			lastAlarm = null;
		}
		executeOperation("resetAlarm", resetLastAlarm? "alarm" : null, new Object[] {new Integer(code), new Integer(clusterId)}, true, true);
	}
	
	/**
	 * Names "alarm" as affected only when an alarm was stored; the reset command is sent either
	 * way.
	 */
	public void resetAllAlarms() throws IOException {
	  String affectedProperty = null;
	  if (lastAlarm != null) {
	    lastAlarm = null;
	    affectedProperty = "alarm";	    
	  }
		executeOperation("resetAllAlarms", affectedProperty, null, true, true);
	}

  /**
   * Ignores notifications while inactive, and all frames other than cluster-specific command 0 of
   * cluster 9. The first two parameters are cast to Integer to build the alarm.
   */
  public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl, int transactionId,
      Object[] parameters) {
    if (!isActive()) {
      return;
    }
    
    // command 0 of the Alarms cluster is the alarm notification
    if (FrameControlImpl.isClusterSpecificFrame(frameControl)
        && cluster.getIdentifier() == 9
        && command.getIdentifier() == 0) {
      lastAlarm = new ZigBeeAlarm((Integer) parameters[0], (Integer) parameters[1]);
      spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "alarm", lastAlarm);
    }
  }

	public String[] getPropertyNames() {
		return new String[] {"alarm"};
	}

	public String[] getOperationNames() {
		return new String[] {"resetAlarm", "resetAllAlarms"};
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		return null;
	}

	/**
	 * Operation names map to command identifiers 0 and 1; unknown names yield null.
	 */
	protected CommandIdentifier getCommandIdForOperation(String operation) {
		if ("resetAlarm".equals(operation)) {
			return getCommandIdentifier(0);
		}
		if ("resetAllAlarms".equals(operation)) {
			return getCommandIdentifier(1);
		}
		return null;
	}
}
