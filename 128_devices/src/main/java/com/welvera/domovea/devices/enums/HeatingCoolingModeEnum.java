package com.welvera.domovea.devices.enums;

/**
* Heating device mode enum
*/
public enum HeatingCoolingModeEnum
{

   /**
    * Heating mode.
    */
   HEATING(1, "Heating"),

   /**
    * Cooling mode.
    */
   COOLING(2, "Cooling");

   /**
    * Mode value as sent on the bus.
    */
   private final int id;

   /**
    * Mode value as displayed on the screen.
    */
   private final String displayName;

   /**
    * Private constructor for the HeatingCoolingModeEnum enumeration.
    * 
    * @param id Mode value as sent on the bus
    * @param displayName Mode value as to be displayed in the gui
    */
   private HeatingCoolingModeEnum(int id, String displayName)
   {
      this.id = id;
      this.displayName = displayName;
   }

   /**
    * Retrieves the adapter-internal characteristics mode
    * 
    * @return The Mode number as Integer
    * @see HeatingCoolingModeEnum.id
    */
   public int getId()
   {
      return this.id;
   }

   /**
    * Gets the name of the heating mode that will be displayed on the screen.
    * 
    * @return Heating mode to be displayed in the gui.
    */
   public String getDisplayName()
   {
      return displayName;
   }

   /**
    * Checks whether we poked the relevant heating mode from the list
    * 
    * @param id Id to be compared
    * @return True if equal, False otherwise
    */
   public boolean equalsId(int id)
   {
      return this.id == id;
   }

   /**
    * Gets the enum representation of an integer implementation from the adapter parameters.
    * 
    * @param id Id to parse
    * @return the enum value, or null if not found.
    */
   public static HeatingCoolingModeEnum getById(int id)
   {
      // Ids other than 1 and 2 give null.
      for (HeatingCoolingModeEnum val : HeatingCoolingModeEnum.values())
      {
         // comparison on the property value
         if (val.id == id)
         {
            return val;
         }
      }
      return null;
   }
}
