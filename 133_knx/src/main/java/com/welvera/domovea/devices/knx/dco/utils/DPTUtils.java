/*
 * Converts a KNX Datapoint's raw value into Java types. Each typed getter returns a default (0,
 * false or null) when the datapoint is null or its value has the wrong runtime type.
 * getValueFromDatapoint picks one of these getters from the Java class declared in the datapoint's
 * type info.
 */
package com.welvera.domovea.devices.knx.dco.utils;

import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;

/**
 * Utility class for datapoint manipulation.
 */
public class DPTUtils {
  
  private DPTUtils() {
  }
  
  /**
   * Returns null for a null datapoint, so a caller that unboxes the result into a primitive gets a
   * NullPointerException; because the cast is unchecked, a mismatched T fails only at the caller's
   * assignment.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getValueFromDatapoint(Datapoint dpt) {
    Object value = null;
    if (dpt != null) {
      // The declared type chooses the branch, not the runtime value, so an Integer-typed datapoint
      // holding a String yields 0.
      Class<?> cls = dpt.getDatapointInfo().getType().getJavaClass();
      if (Boolean.class.isAssignableFrom(cls)) {
          value = getBooleanFromDatapoint(dpt);
      } else if (Integer.class.isAssignableFrom(cls)) {
          value = getIntFromDatapoint(dpt);
      } else if (Long.class.isAssignableFrom(cls)) {
          value = getLongFromDatapoint(dpt);
      } else if (Double.class.isAssignableFrom(cls)) {
          value = getDoubleFromDatapoint(dpt);
      } else if (String.class.isAssignableFrom(cls)) {
          value = getStringFromDatapoint(dpt);
      } else {
          // Any other declared class, such as Float or Character, is rejected even though getters
          // exist for those types.
          throw new IllegalArgumentException("Unhandled datapoint java class [" + cls + "] for datapoint [" + dpt + "]");
      }
    }
    return (T) value;
  }
  
  public static int getIntFromDatapoint(Datapoint dp) {
    int res = 0;
    if (dp != null) {
        Object v = dp.getValue();
        if (v instanceof Number) {
            res = ((Number)v).intValue();
        }
    }
    return res;
  }
  
  public static long getLongFromDatapoint(Datapoint dp) {
    long res = 0;
    if (dp != null) {
        Object v = dp.getValue();
        if (v instanceof Number) {
            res = ((Number)v).longValue();
        }
    }
    return res;
}
  
  public static double getDoubleFromDatapoint(Datapoint dp) {
    double res = 0;
    if (dp != null) {
        Object v = dp.getValue();
        if (v instanceof Number) {
            res = ((Number)v).doubleValue();
        }
    }
    return res;
  }
  
  public static float getFloatFromDatapoint(Datapoint dp) {
    float res = 0;
    if (dp != null) {
        Object v = dp.getValue();
        if (v instanceof Number) {
            res = ((Number)v).floatValue();
        }
    }
    return res;
  }
  
  public static boolean getBooleanFromDatapoint(Datapoint dp) {
    boolean res = false;
    if (dp != null) {
      Object v = dp.getValue();
      if (v instanceof Boolean) {
          res = ((Boolean)v).booleanValue();
      } else if (v instanceof Number) {
          // A number counts as true when its int value is nonzero, so 0.5 gives false, and a Long
          // of 4294967296 truncates to 0 and also gives false.
          res = ((Number)v).intValue() != 0;
      }
    }
    return res;
  }
  
  public static byte getByteFromDatapoint(Datapoint dp) {
    byte res = 0;
    if (dp != null) {
      Object v = dp.getValue();
      if (v instanceof Number) {
          res = ((Number)v).byteValue();
      }
    }
    return res;
  }
  
  public static char getCharFromDatapoint(Datapoint dp) {
    char res = 0;
    if (dp != null) {
      Object v = dp.getValue();
      if (v instanceof Character) {
          res = ((Character)v).charValue();
      }
    }
    return res;
  }
  
  public static String getStringFromDatapoint(Datapoint dp) {
    String res = null;
    if (dp != null) {
      Object v = dp.getValue();
      if (v instanceof String) {
          res = (String) v;
      }
    }
    return res;
  }
  
}
