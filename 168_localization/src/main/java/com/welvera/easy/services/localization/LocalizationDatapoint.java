/*
 * Maps each localization datapoint to its fixed catalog number, and a catalog number back to its
 * constant.
 */
package com.welvera.easy.services.localization;

/**
 * Enumeration of all localization generic datapoints.
 */
public enum LocalizationDatapoint {
   LOCALIZATION_MODE(1),
   CHANNELS_ACTIVATION(2),
   ;

   private int datapointNumberInCatalog;

   private LocalizationDatapoint(int datapointNumber) {
      this.datapointNumberInCatalog = datapointNumber;
   }

   public int getDatapointIdInCatalog() {
      return datapointNumberInCatalog;
   }

   /**
    * Scans the constants in order and returns the first match, so 2 gives CHANNELS_ACTIVATION,
    * while an unknown number such as 3 returns null.
    */
   public static LocalizationDatapoint getEnum(int datapointNumber) {
      for (LocalizationDatapoint localizationDatapoint : values()) {
         if (datapointNumber == localizationDatapoint.getDatapointIdInCatalog())
            return localizationDatapoint;
      }

      return null;
   }
}
