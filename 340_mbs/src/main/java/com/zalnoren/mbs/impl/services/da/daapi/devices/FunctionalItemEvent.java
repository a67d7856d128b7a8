/*
 * Builds OSGi events that describe operations executed on a device admin and property changes on
 * functional items. The three public operation methods differ only in the operation name they pass
 * to one shared factory. That factory copies the device's attributes, uid, name and tags into a
 * property map and passes it to FunctionalItemEvents with an optional EXEC permission. Whether
 * permission data is attached is decided anew on every call by hasToCreateSecurityEvent, so a
 * change to either security flag affects the next event built.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.services.da.DeviceEventConstants;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;

import java.util.HashMap;

import org.osgi.service.event.Event;

public final class FunctionalItemEvent implements DeviceEventConstants {
  /**
   * Only static factories are offered, so no instance is ever created.
   */
  private FunctionalItemEvent() {
    //nothing
  }

  public static Event createOperationExecutedEvent(final DeviceAdminImpl deviceAdmin, final DeviceImpl device) {
    return factoryOperationExecutedEvent("create", deviceAdmin, device);
  }

  public static Event removeOperationExecutedEvent(final DeviceAdminImpl deviceAdmin, final DeviceImpl device) {
    return factoryOperationExecutedEvent("remove", deviceAdmin, device);
  }

  public static Event recreateDeviceOperationExecutedEvent(final DeviceAdminImpl deviceAdmin,
                                                           final DeviceImpl device) {
    return factoryOperationExecutedEvent("reCreateDevice", deviceAdmin, device);
  }

  private static Event factoryOperationExecutedEvent(final String operationName, final DeviceAdminImpl deviceAdmin,
                                                     final DeviceImpl device) {
    // The capacity is the attribute count plus room for the fixed keys added below, so the map
    // should not need to grow while it is filled; for example, 5 attributes give a capacity of 15.
    final int initialSize = device.getAttributesSize() + 10;
    final HashMap<String, Object> properties = new HashMap<String, Object>(initialSize, 1.0f);

    // This runs before the fixed keys are set, so an attribute with the key device.uid,
    // device.name or device.tags is replaced by the put calls below.
    device.putAttributesInternal(properties);

    final HomeDeviceInternal deviceInternal = device.getDeviceInternal();

    properties.put("device.uid", device.getUID());
    final String name = deviceInternal.getName();
    // A null name leaves the device.name key absent rather than mapping it to null.
    if (name != null) {
      properties.put("device.name", name);
    }
    properties.put("device.tags", device.getTags());

    // When security is off the permission array is null; otherwise it holds one EXEC permission
    // for this operation name on the device admin.
    final FunctionalItemPermission[] fiPermissions =
        hasToCreateSecurityEvent()
            ? new FunctionalItemPermission[]{new FunctionalItemPermission(deviceAdmin, operationName,
                                                                          "EXEC")}
            : null;
    return FunctionalItemEvents.operationExecutedEvent(deviceAdmin, operationName, properties, fiPermissions);
  }

  public static <T> Event propertyChangedEvent(final FunctionalItem functionalItem, final String propName,
                                               final T newValue, final T oldValue) {
    return FunctionalItemEvents.propertyChangedEvent(functionalItem, propName, newValue, oldValue,
                                                     hasToCreateSecurityEvent());
  }

  private static boolean hasToCreateSecurityEvent() {
    // Both the BaseSecurity check and the DACore flag must be true, and both are read on every
    // call rather than cached.
    return BaseSecurity.hasSecurity() && DACore.isSecurityEnabled;
  }

}
