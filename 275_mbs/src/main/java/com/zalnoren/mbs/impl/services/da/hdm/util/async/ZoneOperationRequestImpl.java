/*
 * Describes one asynchronous call of a named operation, with its arguments, on a device class
 * across the devices of a zone. Zone, device class, child-zone flag, time to live and access
 * context are kept by the base class, and this class adds the operation data.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.services.hdm.util.async.ZoneDCOOperationAsyncRequest;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.security.AccessControlContext;

public class ZoneOperationRequestImpl extends ZoneRequest 
    implements ZoneDCOOperationAsyncRequest {
  
  private String operation;
  private Object[] params;
  private String paramsString;

  public ZoneOperationRequestImpl(HomeZone zone, String deviceClass, String operation, 
      Object[] params, long timeToLive, boolean includeChildZones,
      AccessControlContext acc) {
    super(zone, deviceClass, includeChildZones, timeToLive, acc);
    this.operation = operation;
    this.params = params;
    // The argument text is built once here and reused by every getDebugInfo call.
    this.paramsString = CommonUtility.arrayToString(params);
  }


  public String getDCOOperation() {
    return operation;
  }

  public Object[] getDCOOperationArguments() {
    // Returns the same array passed to the constructor, so changes by the caller are visible here.
    return params;
  }

  public String getDebugInfo() {
    StringBuffer result = new StringBuffer(128);
    result.append(" zone : ");
    result.append(zone.getUID());
    result.append(", device class : ");
    result.append(deviceClass);
    result.append(", operation : ");
    result.append(operation);
    result.append(" arguments : ");
    result.append(paramsString);
    result.append(" timeToLive : ");
    result.append(timeToLive);
    result.append(" include child zones : ");
    result.append(includeChildZones);
    
    return result.toString();
  }


  public byte getRequestType() {
    return 5;
  }

}
