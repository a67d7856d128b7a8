/*
 * Builds a map of native device details for a peripheral. Each property name listed by its
 * descriptor is looked up through NativeSupport, keyed by the peripheral's uid.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.specific;

import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.mbs.services.peripheral.spi.SpecificInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class SpecificInfoImpl implements SpecificInfoProvider {

  
  public Map getSpecificProperties(Peripheral peripheral) {
    PeripheralDescriptor ps = peripheral.getDescriptor();
    if (ps == null) {
      return null;
    }

    String[] names = ps.getSpecificPropertyNames();
    if (names == null) {
      return null;
    }

    String uid = (String) peripheral.getProperties().get("peripheral.uid");
    NativeSupport nSupport = NativeSupport.getInstance();
    
    Map retMap = new HashMap();

    for (int i = 0; i < names.length; i++) {
      // Names match case-insensitively, but keys are stored in upper case. Unknown names are
      // skipped, and a duplicate name simply overwrites the same key.
      if ("COM".equalsIgnoreCase(names[i])) {
        retMap.put("COM", nSupport.getVirtualSerialPort(uid));
      }
      else if ("STORAGE".equalsIgnoreCase(names[i])) {
        retMap.put("STORAGE", nSupport.getMassStorageDevice(uid));
      }
      else if ("STORAGE_TYPE".equalsIgnoreCase(names[i])) {
        retMap.put("STORAGE_TYPE", nSupport.getMassStorageType(uid));
      }
      else if ("STORAGE_MOUNT".equalsIgnoreCase(names[i])) {
        retMap.put("STORAGE_MOUNT", nSupport.getMassStorageMount(uid));
      }
    }

    // An empty map becomes null, the same as a missing descriptor or name list. For example, names
    // {"foo"} return null.
    return (retMap.isEmpty()) ? null : retMap ;
  }

}
