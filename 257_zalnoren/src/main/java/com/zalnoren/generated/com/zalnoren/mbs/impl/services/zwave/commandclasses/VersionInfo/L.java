/*
 * Numbers twenty-four int constants from 0 to 23: twenty-one in the outer class, 0 to 20, and
 * three in the nested ClassVersionInfo class, 21 to 23. Each value is one more than the one
 * before, so no two names in this L share a value.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.VersionInfo;

public class L {
  public static final int VersionInfo = 0;

  public static final int areAllClassesVersionsAvailable = VersionInfo + 1;

  public static final int assumeAllClassessAreVersion1 = areAllClassesVersionsAvailable + 1;

  public static final int doGetClassVersion = assumeAllClassessAreVersion1 + 1;

  public static final int doGetFirmwareVersions = doGetClassVersion + 1;

  public static final int fillCache = doGetFirmwareVersions + 1;

  public static final int firmwareVersionsToString = fillCache + 1;

  public static final int getCachedClassVersion = firmwareVersionsToString + 1;

  public static final int getCachedFirmwareVersions = getCachedClassVersion + 1;

  public static final int getClassVersion = getCachedFirmwareVersions + 1;

  public static final int getClasses = getClassVersion + 1;

  public static final int getClassesLength = getClasses + 1;

  public static final int getCommandClass = getClassesLength + 1;

  public static final int getFirmwareVersions = getCommandClass + 1;

  public static final int isFillCacheExc = getFirmwareVersions + 1;

  public static final int resetFailCounter = isFillCacheExc + 1;

  public static final int restore = resetFailCounter + 1;

  public static final int restoreReport = restore + 1;

  public static final int restoreVersionsArray = restoreReport + 1;

  public static final int store = restoreVersionsArray + 1;

  public static final int toString = store + 1;

  public class ClassVersionInfo {
    /**
     * Starts at 21 by reading toString, 20, from the enclosing class; a field added after toString
     * in the outer class would collide with this one unless this expression is changed to build on
     * it.
     */
    public static final int ClassVersionInfo = toString + 1;

    public static final int compareTo = ClassVersionInfo + 1;

    public static final int equals = compareTo + 1;
  }
}
