package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.helper;

import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Power;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.SI;

import java.security.InvalidParameterException;

/**
 * Class which create compatibilities between data type used and their description
 */
public class CissHelper {

	/**
	 * The CissStreamingFrequency contains following enums:
	 *  FREQ_10_MSEC
	 * 	FREQ_100_MSEC
	 * 	FREQ_1_SEC
	 * 	FREQ_10_SEC
	 * 	FREQ_30_SEC
	 * 	FREQ_1_MIN
	 * 	FREQ_10_MIN
	 * **/

	public static enum CissStreamingFrequency {
		/**
		 * The first argument is the mode code sent on the wire. The second is the streaming period
		 * in seconds, not a frequency in hertz; for example, 10 / 1000.0 gives 0.01 s. Codes start
		 * at 0x01, so 0 is rejected by the lookups below.
		 */
		FREQ_10_MSEC(0x01, 10 / 1000.0, "10 msec"),
		FREQ_100_MSEC(0x02, 100 / 1000.0, "100 msec"),
		FREQ_1_SEC(0x03, 1.0, "1 sec"),
		FREQ_10_SEC(0x04, 10.0, "10 sec"),
		FREQ_30_SEC(0x05, 30.0, "30 sec"),
		FREQ_1_MIN(0x06, 60.0, "1 min"),
		FREQ_10_MIN(0x07, 10 * 60.0, "10 min");

		/**
		 * The seconds values of getFrequencySecond are expressed in this unit.
		 */
		private final static Unit<Time> UNIT = SI.SECOND;

		/**
		 * get the unit
		 * @return
		 */
		public static Unit<Time> getUnit() {
			return UNIT;
		}

		/**
		 * Device-side code for the mode. The lookups below match on this field, so every constant
		 * must keep a distinct value.
		 */
		private final int frequencyMode;
		/**
		 * This is a period in seconds despite the name. For example, FREQ_1_MIN holds 60.0.
		 */
		private final double frequencySecond;
		private final String frequencyDescription;

		private CissStreamingFrequency(int frequencyMode, double frequencySecond, String frequencyDescription) {
			this.frequencyMode = frequencyMode;
			this.frequencySecond = frequencySecond;
			this.frequencyDescription = frequencyDescription;
		}

		/**
		 * The frequencyMode
		 * @return
		 */
		public int getFrequencyMode() {
			return frequencyMode;
		}

		/**
		 * get frequency in second
		 * @return
		 */
		public double getFrequencySecond() {
			return frequencySecond;
		}

		/**
		 * get frequency description
		 * @return
		 */
		public String getFrequencyDescription() {
			return frequencyDescription;
		}
	}

	/**
	 * The CissBlePowerLevel enums
	 *  BLE_POWER_LEVEL_0
	 * 	BLE_POWER_LEVEL_1
	 * 	BLE_POWER_LEVEL_2
	 * 	BLE_POWER_LEVEL_3
	 * 	BLE_POWER_LEVEL_4
	 * 	BLE_POWER_LEVEL_5
	 * 	BLE_POWER_LEVEL_6
	 * 	BLE_POWER_LEVEL_7
	 * **/
	public static enum CissBlePowerLevel {
		/**
		 * The first argument is the device level code, from 0x00 to 0x07. The second is the
		 * transmit power in dBm, which rises by 3 dBm per level, from -18 at level 0 to 3 at level
		 * 7.
		 */
		BLE_POWER_LEVEL_0(0x00, -18, "Level 0"),
		BLE_POWER_LEVEL_1(0x01, -15, "Level 1"),
		BLE_POWER_LEVEL_2(0x02, -12, "Level 2"),
		BLE_POWER_LEVEL_3(0x03, -9, "Level 3"),
		BLE_POWER_LEVEL_4(0x04, -6, "Level 4"),
		BLE_POWER_LEVEL_5(0x05, -3, "Level 5"),
		BLE_POWER_LEVEL_6(0x06, 0, "Level 6"),
		BLE_POWER_LEVEL_7(0x07, 3, "Level 7");

		/**
		 * The levelDbm values are in dBm, matching this unit.
		 */
		private final static Unit<Power> UNIT = SI.DECIBEL_MILLIWATT;

		/**
		 * get the unit
		 * @return
		 */
		public static Unit<Power> getUnit() {
			return UNIT;
		}

		/**
		 * Code matched by the power level lookups below. It must stay unique across the constants.
		 */
		private final int levelMode;
		private final String levelDescription;
		private final int levelDbm;

		private CissBlePowerLevel(int levelMode, int levelDbm, String levelDescription) {
			this.levelMode = levelMode;
			this.levelDbm = levelDbm;
			this.levelDescription = levelDescription;
		}

		/**
		 * get the levelMode
		 * @return
		 */
		public int getLevelMode() {
			return levelMode;
		}

		/**
		 * get levelDbm
		 * @return
		 */
		public int getLevelDbm() {
			return levelDbm;
		}

		/**
		 * get the description level
		 * @return
		 */
		public String getLevelDescription() {
			return levelDescription;
		}
	}

	/**
	 * class which consist Notification Interface description
	 * NONE
	 * 	BLE
	 * 	USB
	 * 	BOTH
	 */
	public static enum CissNotificationInterfaceMode {
		/**
		 * Codes from 0x00 to 0x03. BOTH equals BLE | USB, so a code may be read as two bit flags.
		 */
		NONE(0x00, "None"),
		BLE(0x01, "BLE"),
		USB(0x02, "USB"),
		BOTH(0x03, "Both");

		private final int interfaceMode;
		private final String interfaceDescription;

		private CissNotificationInterfaceMode(int interfaceMode, String interfaceDescription) {
			this.interfaceMode = interfaceMode;
			this.interfaceDescription = interfaceDescription;
		}

		/**
		 * get Interface Mode
		 * @return
		 */
		public int getInterfaceMode() {
			return interfaceMode;
		}

		/**
		 * get Interface Description
		 * @return
		 */
		public String getInterfaceDescription() {
			return interfaceDescription;
		}
	}

	/**
	 * class which consist Notification Event type.
	 * UNCHANGED
	 * OVERSHOOT
	 * UNDERSHOOT
	 */
	public static enum CissNotificationEventType {
		/**
		 * The codes skip 0x02, so 0x02 is rejected as unsupported by
		 * getCissNotificationEventTypeDescription.
		 */
		UNCHANGED(0x00, "Unchanged"),
		OVERSHOOT(0x01, "Overshoot"),
		UNDERSHOOT(0x03, "Undershoot");

		private final int eventType;
		private final String eventDescription;

		private CissNotificationEventType(int eventType, String eventDescription) {
			this.eventType = eventType;
			this.eventDescription = eventDescription;
		}

		/**
		 * get Event Type
		 * @return
		 */
		public int getEventType() {
			return eventType;
		}

		/**
		 * get Event Description
		 * @return
		 */
		public String getEventDescription() {
			return eventDescription;
		}
	}

	/**
	 * Function which returns frequency description
	 * @param frequencyMode
	 * @return
	 */
	public static String getCissFrequencyDescription(int frequencyMode) {
		// Linear scan over the seven modes. The first match wins, so the mode codes must be
		// unique.
		for (CissStreamingFrequency frequency : CissStreamingFrequency.values()) {
			if (frequency.getFrequencyMode() == frequencyMode) {
				return frequency.getFrequencyDescription();
			}
		}

		// An unknown code throws an unchecked InvalidParameterException instead of returning null,
		// so callers must catch it or validate the code first.
		String msg = "Unsupported CISS streaming frequency mode.";
		throw new InvalidParameterException(msg);
	}

	/**
	 * Function which returns frequency second as double
	 * @param frequencyMode
	 * @return
	 */
	public static double getCissFrequencySecond(int frequencyMode) {
		// Same lookup as the description lookup. An unknown code throws, because there is no
		// fallback period.
		for (CissStreamingFrequency frequency : CissStreamingFrequency.values()) {
			if (frequency.getFrequencyMode() == frequencyMode) {
				return frequency.getFrequencySecond();
			}
		}

		String msg = "Unsupported CISS streaming frequency mode.";
		throw new InvalidParameterException(msg);
	}

	/**
	 * Function which returns Power Level description
	 * @param levelMode
	 * @return
	 */
	public static String getCissPowerLevelDescription(int levelMode) {
		// Valid codes are 0 to 7. Anything else falls through to the throw.
		for (CissBlePowerLevel level : CissBlePowerLevel.values()) {
			if (level.getLevelMode() == levelMode) {
				return level.getLevelDescription();
			}
		}

		String msg = "Unsupported CISS BLE power level mode.";
		throw new InvalidParameterException(msg);
	}

	/**
	 * Function which returns Power Level Dbm
	 * @param levelMode
	 * @return
	 */
	public static int getCissPowerLevelDbm(int levelMode) {
		// Returns the dBm value for the code. For example, code 0x03 gives -9.
		for (CissBlePowerLevel next : CissBlePowerLevel.values()) {
			if (next.getLevelMode() == levelMode) {
				return next.getLevelDbm();
			}
		}

		String msg = "Unsupported CISS BLE power level mode.";
		throw new InvalidParameterException(msg);
	}

	/**
	 * Function which returns Notification interface.
	 * @param interfaceMode
	 * @return
	 */
	public static String getCissNotificationInterfaceDescription(int interfaceMode) {
		// Accepts only codes 0 to 3, and anything else throws.
		for (CissNotificationInterfaceMode next : CissNotificationInterfaceMode.values()) {
			if (next.getInterfaceMode() == interfaceMode) {
				return next.getInterfaceDescription();
			}
		}

		String msg = "Unsupported CISS notification interface mode.";
		throw new InvalidParameterException(msg);
	}

	/**
	 * Function which returns Notification Event Type
	 * @param eventType
	 * @return
	 */
	public static String getCissNotificationEventTypeDescription(int eventType) {
		// Accepts only 0x00, 0x01 and 0x03. Code 0x02 throws like any other unknown value.
		for (CissNotificationEventType type : CissNotificationEventType.values()) {
			if (type.getEventType() == eventType) {
				return type.getEventDescription();
			}
		}

		String msg = "Unsupported CISS notification event type.";
		throw new InvalidParameterException(msg);
	}
}
