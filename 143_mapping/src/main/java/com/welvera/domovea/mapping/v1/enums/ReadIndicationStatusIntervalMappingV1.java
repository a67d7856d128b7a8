/*
 * Converts v1 read indication status intervals into ReadIndicationStatusIntervalEnum values; each
 * constant stores its target when it is constructed, and evaluateReadIndication returns that
 * target unchanged.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum;

/**
 * Maps each <code>v1</code> read indication status interval to its {@link com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum}.
 */
public enum ReadIndicationStatusIntervalMappingV1 {
				
	/**
	 * BUSCONNECTION is the only v1 constant without a period in its name; it maps to
	 * ONLY_AT_CONNEXION rather than to an interval.
	 */
	BUSCONNECTION( ReadIndicationStatusIntervalEnum.ONLY_AT_CONNEXION),
	/**
	 * Interval names give minutes as four zero-padded digits; from 60 upward the target is named
	 * in hours, so EVERY0120MINUTES (120 / 60 = 2) maps to INTERVAL_2_HOURS.
	 */
	EVERY0001MINUTE( ReadIndicationStatusIntervalEnum.INTERVAL_1_MINUTE),
	EVERY0002MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_2_MINUTES),
	EVERY0003MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_3_MINUTES),
	EVERY0005MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_5_MINUTES),
	EVERY0010MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_10_MINUTES),
	EVERY0015MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_15_MINUTES),
	EVERY0030MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_30_MINUTES),
	EVERY0045MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_45_MINUTES),
	EVERY0060MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_1_HOUR),
	EVERY0120MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_2_HOURS),
	EVERY0180MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_3_HOURS),
	EVERY0300MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_5_HOURS),
	EVERY0720MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_12_HOURS),
	EVERY1440MINUTES( ReadIndicationStatusIntervalEnum.INTERVAL_24_HOURS),
	/**
	 * NEVER passes through to the v2 constant of the same name.
	 */
	NEVER( ReadIndicationStatusIntervalEnum.NEVER);
	
		/**
		 * Assigned once per constant in the constructor and only read afterwards; there is no
		 * setter.
		 */
		ReadIndicationStatusIntervalEnum 	readIndicationStatusIntervalV2;
	
		/**
		 * Constructor
		 * @param readIndicationV2
		 */
		ReadIndicationStatusIntervalMappingV1( ReadIndicationStatusIntervalEnum 	readIndicationV2){
			this.readIndicationStatusIntervalV2=readIndicationV2;
		}

		/**
		 * Retrieve the {@link com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum} associated to the v1 equivalent
		 * @return {@link com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum}
		 */
		public ReadIndicationStatusIntervalEnum evaluateReadIndication(){
			return readIndicationStatusIntervalV2;
		}
}
