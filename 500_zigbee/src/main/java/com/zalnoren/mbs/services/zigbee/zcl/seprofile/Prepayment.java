/*
 * Holds the prepayment cluster id, its attribute ids and two command id sets. The high byte groups
 * the attribute ids: 0x00 for credit, 0x01 for top-up history, 0x02 for debt and 0x03 for proposed
 * supply changes.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Prepayment cluster
 *
 */
@ProviderType
public interface Prepayment {

	/**
	 * Prepayment id
	 */
	int ID = 0x0705;

	int PAYMENT_CONTROL = 0x0000;
	int CREDIT_REMAINING = 0x0001;
	int EMERGENCY_CREDIT_REMAINING = 0x0002;
	int CREDIT_STATUS = 0x0003;
	/**
	 * Top-up slot n uses base 0x0100 + (n-1)*0x10. Date, amount and originating device sit at
	 * offsets 0, 1 and 2, so slot 3 gives 0x0120 to 0x0122.
	 */
	int TOP_UP_DATE_TIME_1 = 0x0100;
	int TOP_UP_AMOUNT_1 = 0x0101;
	int ORIGINATING_DEVICE_1 = 0x0102;
	int TOP_UP_DATE_TIME_2 = 0x0110;
	int TOP_UP_AMOUNT_2 = 0x0111;
	int ORIGINATING_DEVICE_2 = 0x0112;	
	int TOP_UP_DATE_TIME_3 = 0x0120;
	int TOP_UP_AMOUNT_3 = 0x0121;
	int ORIGINATING_DEVICE_3 = 0x0122;	
	int TOP_UP_DATE_TIME_4 = 0x0130;
	int TOP_UP_AMOUNT_4 = 0x0131;
	int ORIGINATING_DEVICE_4 = 0x0132;	
	int TOP_UP_DATE_TIME_5 = 0x0140;
	int TOP_UP_AMOUNT_5 = 0x0141;
	int ORIGINATING_DEVICE_5 = 0x0142;
	int FUEL_DEBT_REMAINING = 0x0200;
	int FUEL_DEBT_RECOVERY_RATE = 0x0201;
	int FUEL_DEBT_RECOVERY_PERIOD = 0x0202;	 
	int NON_FUEL_DEBT_REMAINING = 0x0203;
	int NON_FUEL_DEBT_RECOVERY_RATE = 0x0204;
	int NON_FUEL_DEBT_RECOVERY_PERIOD = 0x0205;
	int PROPOSED_CHANGE_PROVIDER_ID = 0x0300;
	int PROPOSED_CHANGE_IMPLEMENTATION_TIME = 0x0301;
	int PROPOSED_CHANGE_SUPPLY_STATUS = 0x0302;
	int DELAYED_SUPPLY_INTERRUPT_VALUE_REMAINING = 0x0303;
	int DELAYED_SUPPLY_INTERRUPT_VALUE_TYPE = 0x0304;

	/**
	 * Command ids restart at 0x00 and are independent of the attribute ids above.
	 */
	int SELECT_AVAILABLE_EMERGENCY_CREDIT = 0x00;
	int CHANGE_SUPPLY = 0x01;

	int SUPPLY_STATUS_RESPONSE = 0x00;
	
}
