package com.welvera.domovea.devices.enums;

/**
 * Every temperature setpoint could possibly be set in manual mode or not. It
 * depends of the representation of the temperature and how modifications are
 * handled.
 */
public enum HowToSetTemperatureSetpointEnum
{

   /**
    * Temperature setpoint is not used
    */
   DONT_USE(0),

   /**
    * Temperature can be set manually in degres
    */
   DIRECTLY(1),

   /**
    * Temperature can be set manually but not in every degrees. Should be
    * adjusted in 0.5 degree steps
    */
   BY_05_DEGREES_STEPS(2),
   
   /**
    * Temperature 2 bytes value can be set manually in degree
    */
   ATC_2_BYTES(3),

   /**
    * Temperature 8 bytes value can be set manually in degree
    */
   ATC_8_BYTES(4);

   /** id of the behaviour */
   private final int id;

   private HowToSetTemperatureSetpointEnum(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return this.id;
   }

   public boolean equalsId(int id)
   {
      return this.id == id;
   }

   /**
    * Gets the enum representation of an integer implementation from the adapter
    * parameters.
    * 
    * @param id Id to parse
    * @return the enum value, or null if not found.
    */

   public static HowToSetTemperatureSetpointEnum getById(int id)
   {
      // Ids outside 0 to 4 give null, unlike the enums here that fall back to a default.
      for (HowToSetTemperatureSetpointEnum val : HowToSetTemperatureSetpointEnum.values())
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
