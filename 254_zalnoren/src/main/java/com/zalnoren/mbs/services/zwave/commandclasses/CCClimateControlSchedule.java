package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Climate Control Schedule Command Class provides the ability to set and retrieve schedules.
 *
 */

@ProviderType
public interface CCClimateControlSchedule extends ZWaveCommandClass {

	
	// Command Class id
	
	static final int COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE = 0x46;
	
	/*
	 * weekday identifiers	
	 */
	static final int MONDAY                     = 0x01;
	/**
	 * Weekday ids run from Monday=1 to Sunday=7 and fit the three-bit weekday mask.
	 */
	static final int TUESDAY                    = 0x02;
	static final int WEDNESDAY                  = 0x03;
	static final int THURSDAY                   = 0x04;
	static final int FRIDAY                     = 0x05;
	static final int SATURDAY                   = 0x06;
	static final int SUNDAY                     = 0x07;
	
	/*
	 * Commands IDs	
	 */
	static final int SCHEDULE_CHANGED_GET       = 0x04;
	/**
	 * The command ids are not listed in numeric order; SET is 0x01 and GET is 0x02.
	 */
	static final int SCHEDULE_CHANGED_REPORT    = 0x05;
	static final int SCHEDULE_GET               = 0x02;
	static final int SCHEDULE_OVERRIDE_GET      = 0x07;
	static final int SCHEDULE_OVERRIDE_REPORT   = 0x08;
	static final int SCHEDULE_OVERRIDE_SET      = 0x06;
	static final int SCHEDULE_REPORT            = 0x03;
	static final int SCHEDULE_SET               = 0x01;
	
	
	/*
	 *  SCHEDULE_GET
	 */
	/**
	 * Bit mask for weekdayId
	 */
	static final int SCHEDULE_GET_PROPERTIES1_WEEKDAY_MASK = 0x07;
		/**
		 * The upper five bits, 0xF8, are reserved above the three-bit weekday.
		 */
		static final int SCHEDULE_GET_PROPERTIES1_RESERVED_SHIFT = 3;
		static final int SCHEDULE_GET_PROPERTIES1_RESERVED_MASK  = (0x1f << 3);
		
	/*
	 *  SCHEDULE_OVERRIDE_REPORT
	 */
	/**
	 * Bit mask and shift to get overrideType from properties1
	 */
	static final int SCHEDULE_OVERRIDE_REPORT_PROPERTIES1_OVERRIDE_TYPE_MASK  = 0x03;
		/**
		 * Override type uses the low two bits; the other six, 0xFC, are reserved.
		 */
		static final int SCHEDULE_OVERRIDE_REPORT_PROPERTIES1_RESERVED_SHIFT      = 0x02;
		static final int SCHEDULE_OVERRIDE_REPORT_PROPERTIES1_RESERVED_MASK       = (0x3f << 2);

		/**
		 * Values of the two-bit override type field; 3 is reserved.
		 */
		static final int SCHEDULE_OVERRIDE_REPORT_NO_OVERRIDE                     = 0;
		static final int SCHEDULE_OVERRIDE_REPORT_TEMPORARY_OVERRIDE              = 1;
		static final int SCHEDULE_OVERRIDE_REPORT_PERMANENT_OVERRIDE              = 2;
		static final int SCHEDULE_OVERRIDE_REPORT_RESERVED                        = 3;		
	
	/*
	 *  SCHEDULE_OVERRIDE_SET
	 */
	/**
	 * Bit mask and shift to get overrideType from properties1
	 */
	static final int SCHEDULE_OVERRIDE_SET_PROPERTIES1_OVERRIDE_TYPE_MASK  = 0x03;
		/**
		 * Same layout as the override report: two type bits and six reserved bits.
		 */
		static final int SCHEDULE_OVERRIDE_SET_PROPERTIES1_RESERVED_SHIFT      = 0x02;
		static final int SCHEDULE_OVERRIDE_SET_PROPERTIES1_RESERVED_MASK       = (0x3f << 2);

		/**
		 * Values for the override type of a Set; 3 is reserved.
		 */
		static final int SCHEDULE_OVERRIDE_SET_NO_OVERRIDE                     = 0;
		static final int SCHEDULE_OVERRIDE_SET_TEMPORARY_OVERRIDE              = 1;
		static final int SCHEDULE_OVERRIDE_SET_PERMANENT_OVERRIDE              = 2;
		static final int SCHEDULE_OVERRIDE_SET_RESERVED                        = 3;	
	
	/*
	 *  SCHEDULE_REPORT
	 */
	/**
	 * Bit mask for weekdayId
	 */
	static final int SCHEDULE_REPORT_PROPERTIES1_WEEKDAY_MASK = 0x07;
		/**
		 * Same layout as the Get: the weekday is in bits 0 to 2 and the rest are reserved.
		 */
		static final int SCHEDULE_REPORT_PROPERTIES1_RESERVED_SHIFT = 3;
		static final int SCHEDULE_REPORT_PROPERTIES1_RESERVED_MASK = (0x1f << 3);
	
	/*
	 *  SCHEDULE_SET
	 */
	/**
	 * Bit mask for weekdayId
	 */
	static final int SCHEDULE_SET_PROPERTIES1_WEEKDAY_MASK = 0x07;
		/**
		 * The weekday must fit in three bits, so only the ids 1 to 7 are meaningful.
		 */
		static final int SCHEDULE_SET_PROPERTIES1_RESERVED_SHIFT = 3;
		static final int SCHEDULE_SET_PROPERTIES1_RESERVED_MASK = (0x1f << 3);

	/** Set the day schedule for the specified day
	 */
	void setDaySchedule(int weekdayId, SwitchPoint[] switchPoints) throws java.io.IOException;
	
	/**
	 * Get the day schedule
	 * @return the schedule switch points
	 * @throws IOException
	 */
	SwitchPoint[] getDaySchedule(int weekdayId)throws java.io.IOException;
	
	/**
	 * Get the changes counter
	 * @return  an Offset that is incremented every time a modification to the schedule is done. 
	 * It is initialized with the value 0 and will wrap around at 255.
	 * @throws IOException
	 */
	int getChangeCounter() throws java.io.IOException;
	
    /** Set the override type for the temperature schedule
     */
    void setOverride(byte overrideType, byte state) throws java.io.IOException, IllegalArgumentException;
   
    /**
	 * Get the Override sState
	 * @return the override 
	 * @throws IOException
	 */
	byte[] getOverride() throws java.io.IOException;
}
