/*
 * Maps Association to 0 and sixteen further names, sorted alphabetically from allowInsecure to
 * updateConfig, to 1 through 16. The nested SupportedAssociationInfo class carries on the same
 * count rather than restarting at 0, so no value repeats across the outer and nested class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association;

public class L {
   public static final int Association = 0;
   public static final int allowInsecure = 1;
   public static final int createGetResponseMessage = 2;
   public static final int createNoNodesInGroupMessage = 3;
   public static final int getCommandClassId = 4;
   public static final int getGroupNameUtf8 = 5;
   public static final int getGroupProfile = 6;
   public static final int getLifelineNodeId = 7;
   public static final int getNodesFromData = 8;
   public static final int getVersion = 9;
   public static final int handleGet = 10;
   public static final int handleGroupingsGet = 11;
   public static final int handleMessage = 12;
   public static final int handleRemove = 13;
   public static final int handleSet = 14;
   public static final int storeData = 15;
   public static final int updateConfig = 16;
   
   /**
    * Starts at 17, one past updateConfig = 16, and runs to 22; any value added to the outer class
    * must stay clear of this range to keep every number unique.
    */
   public class SupportedAssociationInfo {
      public static final int SupportedAssociationInfo = 17;
      public static final int readNodes = 18;
      public static final int readObject = 19;
      public static final int readVersion1Data = 20;
      public static final int writeNodes = 21;
      public static final int writeObject = 22;
   }
}
