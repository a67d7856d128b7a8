/*
 * Maps AssociationGroupInformation to 0 and ten further names, taken alphabetically from
 * addGroupInfo to updateConfig, to 1 through 10. Each is a compile-time int constant, so Java
 * copies its value into referencing classes, and changing a number means recompiling them.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.AssociationGroupInformation;

public class L {
   public static final int AssociationGroupInformation = 0;
   public static final int addGroupInfo = 1;
   public static final int allowInsecure = 2;
   public static final int getCommandClassId = 3;
   public static final int getVersion = 4;
   public static final int handleInfoGet = 5;
   public static final int handleListGet = 6;
   public static final int handleMessage = 7;
   public static final int handleNameGet = 8;
   public static final int initAssociationField = 9;
   public static final int updateConfig = 10;
}
