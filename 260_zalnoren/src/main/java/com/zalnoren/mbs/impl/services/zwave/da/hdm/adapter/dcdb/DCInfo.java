package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;

/**
 * Helper used internally to store information related to a specific ZWave device class.
 * Every device class always has the default type "general".
 */
@LogSource
class DCInfo {
  //=================================== Static fields ================================//

  //Class logger
  private final static ManagedLoggerV2 logger = new ManagedLoggerV2(DCInfo.class);
  
  //=================================== Instance fields ==============================//
  
  //The ZWave device class related to this DCInfo object
  public Class<?> dc;
  //The types supported for this device class, mapped to their registration count
  public HashMap<String, Integer> types = new HashMap<String, Integer>();
  //Registration counter, set to 1 on creation
  public int counter = 0;
  
  //=================================== Constructor/Destructor =======================//
  
  public DCInfo(Class<?> dc, String[] t) {
    // Equality and hashing rely only on this class reference, not on the types.
    this.dc = dc;
    // A null array is allowed and gives only the default type.
    if (t != null) {
      for (String type : t) {
        // A null entry is stored as "general".
        type = fixNullType(type);
        // Duplicates in the array count once, so every initial type starts at count 1.
        if (types.get(type) == null) {
          types.put(type, 1);
        }
      }
    }
    //adding default type:
    types.put("general", 1);
    ++counter;
  }
  
  //=================================== Instance methods =============================//
  
  /**
   * Adds the provided set of types to this device class.
   * For each type in newTypes:
   * - if it is the first registration, adds the provided type to this device class
   * - otherwise, increase the counter for this type registrations by one (the counter is used for unregistration)
   * 
   * @param newTypes supported types
   * @return if some of the provided types changed the state since last registration
   */
  public boolean addTypes(String[] newTypes) {
    // True only when at least one type was seen for the first time; adding to existing types only
    // raises their counts.
    boolean result = false;
    if (newTypes != null) {
      for(String type : newTypes) {
        // Null entries count as registrations of "general", matching the constructor.
        type = fixNullType(type);
        Integer cnt = types.get(type);
        if (cnt == null) {
          result = true;
          types.put(type, 1);
        } else {
          // Integer is immutable, so the new count has to be put back into the map.
          ++cnt;
          types.put(type, cnt);
        }
      }
    }
    return result;
  }
  
  private String fixNullType(String type) {
    if (type == null) {
      type = "general";
    }
    return type;
  }
  
  /**
   * Removes the provided set of types to this device class.
   * - remove one counter from the current registration count for all provided types
   * - if the registration count for a type reaches 0, this means it is no more supported for this dc and will be removed (return true because there is a change)
   * 
   * @param oldTypes
   * @return if some of the provided types changed the state since last registration
   */
  public boolean removeTypes(String[] oldTypes) {
    // A null array removes nothing and returns false.
    boolean result = false;
    if (oldTypes != null) {
      for(String type : oldTypes) {
        // Entries are used as given; a null entry is looked up as a null key.
        Integer cnt = types.get(type);
        if (cnt == null) {
          logger.trace_warning("Removing previously unknown type: %s for DC: %s. This probably indicates inconsistent DC database", type, dc.getName());
        } else {
          // Set on any decrement, so the result is true even when no type is removed.
          result = true;
          --cnt;
          // A type leaves the map once its count reaches 0; with counts of 2, two removals are
          // needed.
          if (cnt == 0) {
            types.remove(type);
            result = true;
          } else {
            types.put(type, cnt);
          }
        }
      }
    }
    return result;
  }

  //================================== Override methods ==============================//
  
  @Override
  public boolean equals(Object o) {
    if (this == o) 
        return true;
    
    if (o == null || getClass() != o.getClass()) 
        return false;
    
    DCInfo dcInfo = (DCInfo) o;

    return dc != null ? dc.equals(dcInfo.dc) : dcInfo.dc == null;
    
  }
  
  @Override
  public int hashCode() {
    return dc != null ? dc.hashCode() : 0;
  }
  
  
}
