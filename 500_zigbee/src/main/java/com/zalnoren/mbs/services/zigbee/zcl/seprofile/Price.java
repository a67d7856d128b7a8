/*
 * Holds the price cluster id, its attribute ids, its command ids for both directions and its
 * client attribute ids as int constants. The high byte groups the attribute ids. Several sets
 * restart at zero, so the same number appears under several names.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Price cluster
 *
 */
@ProviderType
public interface Price {

	/**
	 * Price id
	 */
	int ID = 0x0700;

	/**
	 * Tier labels 1 to 15 run from 0x0000 to 0x000E, so tier n is n - 1; tier 10 gives 0x0009.
	 */
	int TIER_1_PRICE_LABEL = 0x0000;
	int TIER_2_PRICE_LABEL = 0x0001;
	int TIER_3_PRICE_LABEL = 0x0002;
	int TIER_4_PRICE_LABEL = 0x0003;
	int TIER_5_PRICE_LABEL = 0x0004;
	int TIER_6_PRICE_LABEL = 0x0005;
	int TIER_7_PRICE_LABEL = 0x0006;
	int TIER_8_PRICE_LABEL = 0x0007;
	int TIER_9_PRICE_LABEL = 0x0008;
	int TIER_10_PRICE_LABEL = 0x0009;
	int TIER_11_PRICE_LABEL = 0x000A;
	int TIER_12_PRICE_LABEL = 0x000B;
	int TIER_13_PRICE_LABEL = 0x000C;
	int TIER_14_PRICE_LABEL = 0x000D;
	int TIER_15_PRICE_LABEL = 0x000E;

	/**
	 * Block thresholds follow the same pattern from 0x0100, so block n is 0x0100 + n - 1; block 15
	 * gives 0x010E.
	 */
	int BLOCK_1_THRESHOLD = 0x0100;
	int BLOCK_2_THRESHOLD = 0x0101;
	int BLOCK_3_THRESHOLD = 0x0102;
	int BLOCK_4_THRESHOLD = 0x0103;
	int BLOCK_5_THRESHOLD = 0x0104;
	int BLOCK_6_THRESHOLD = 0x0105;
	int BLOCK_7_THRESHOLD = 0x0106;
	int BLOCK_8_THRESHOLD = 0x0107;
	int BLOCK_9_THRESHOLD = 0x0108;
	int BLOCK_10_THRESHOLD = 0x0109;
	int BLOCK_11_THRESHOLD = 0x010A;
	int BLOCK_12_THRESHOLD = 0x010B;
	int BLOCK_13_THRESHOLD = 0x010C;
	int BLOCK_14_THRESHOLD = 0x010D;
	int BLOCK_15_THRESHOLD = 0x010E;

	int START_OF_BLOCK = 0x0200;
	int BLOCK_PERIOD_DURATION = 0x0201;
	int THRESHOLD_MULTIPLIER = 0x0202;
	int THRESHOLD_DIVISOR = 0x0203;

	int COMMODITY_TYPE_SERVER = 0x0300;
	int STANDING_CHARGE = 0x0301;
	int CONSERVATION_FACTOR = 0x0302;
	int CONSERVATION_FACTOR_TRAILING_DIGIT = 0x0303;
	int COLORIFIC_VALUE = 0x0304;
	int COLORIFIC_VALUE_UNIT = 0x0305;
	int COLORIFIC_VALUE_TRAILING_DIGIT = 0x0306;

	/**
	 * There are sixteen block prices but only fifteen thresholds. Block n is 0x0400 + n - 1, so
	 * block 16 is 0x040F.
	 */
	int NO_TIER_BLOCK_1_PRICE = 0x0400;
	int NO_TIER_BLOCK_2_PRICE = 0x0401;
	int NO_TIER_BLOCK_3_PRICE = 0x0402;
	int NO_TIER_BLOCK_4_PRICE = 0x0403;
	int NO_TIER_BLOCK_5_PRICE = 0x0404;
	int NO_TIER_BLOCK_6_PRICE = 0x0405;	
	int NO_TIER_BLOCK_7_PRICE = 0x0406;
	int NO_TIER_BLOCK_8_PRICE = 0x0407;
	int NO_TIER_BLOCK_9_PRICE = 0x0408;
	int NO_TIER_BLOCK_10_PRICE = 0x0409;
	int NO_TIER_BLOCK_11_PRICE = 0x040A;
	int NO_TIER_BLOCK_12_PRICE = 0x040B;	
	int NO_TIER_BLOCK_13_PRICE = 0x040C;
	int NO_TIER_BLOCK_14_PRICE = 0x040D;
	int NO_TIER_BLOCK_15_PRICE = 0x040E;
	int NO_TIER_BLOCK_16_PRICE = 0x040F;

	int CURRENT_BILLING_PERIOD_START = 0x0700;
	int CURRENT_BILLING_PERIOD_DURATION = 0x0701;

	/**
	 * Command ids restart at 0x00 and overlap both the next set and the attribute ids, so
	 * direction and frame type decide the meaning.
	 */
	int GET_CURRENT_PRICE = 0x00;
	int GET_SCHEDULED_PRICES = 0x01;
	int PRICE_ACKNOWLEDGEMENT = 0x02;
	int GET_BLOCK_PERIOD = 0x03;
	int GET_CONVERSION_FACTOR = 0x04;
	int GET_COLORIFIC_VALUE = 0x05;

	int PUBLISH_PRICE = 0x00;
	int PUBLISH_BLOCK_PERIOD = 0x01;
	int PUBLISH_CONVERSION_FACTOR = 0x02;
	int PUBLISH_COLORIFIC_VALUE = 0x03;

	/**
	 * These restart at 0x0000, apart from the server attribute ids above. COMMODITY_TYPE_CLIENT at
	 * 0x0002 completes the set.
	 */
	int PRICE_INCREASE_RANDOMIZE_MINUTES = 0x0000;
	int PRICE_DECREASE_RANDOMIZE_MINUTES = 0x0001;

	int COMMODITY_TYPE_CLIENT = 0x0002;

}
