/*
 * Splits the scale masks of a meter supported report into accumulated and instant sets: one pair
 * for the one-byte V1–V3 mask and one pair for the V4 mask. The constructor does all the work by
 * ANDing copies with fixed electric masks. It stores null wherever a result is empty, so callers
 * test for null rather than for an empty set.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

import java.util.BitSet;

/**
 * Parses the supported scales bit mask for the specific
 * meter type and version
 */
public class MeterSupportedScales {
	/** Electric accumulated scales: bits 0, 1 and 3 */
	private static final BitSet SUPPORTED_SCALES_BITMASK_ELECTRIC_ACCUMULATED_V1_V3 = Util.byteArrayToBitSet(new byte [] {11
			}, 0, 1, 0);

	/** Electric instant scales: bits 2, 4, 5 and 6 */
	private static final BitSet SUPPORTED_SCALES_BITMASK_ELECTRIC_INSTANT_V1_V3 = Util.byteArrayToBitSet(new byte [] {116
			}, 0, 1, 0);

	/**
	 * The V4 electric masks come from CCMeter rather than being built here, so this split follows
	 * whatever CCMeter defines.
	 */
	private static final BitSet SUPPORTED_SCALES_BITMASK_ELECTRIC_ACCUMULATED_V4 = CCMeter.SCALE_ELECTRIC_BITMASK_ACCUMULATED_V4;
	private static final BitSet SUPPORTED_SCALES_BITMASK_ELECTRIC_INSTANT_V4 = CCMeter.SCALE_ELECTRIC_BITMASK_INSTANT_V4;

	public final BitSet supportedScalesBitmaskV1toV3;
	public final BitSet supportedScalesBitmaskV4;

	/** Split by the meter type; for non-electric meters all V1-V3 scales count as accumulated */
	public final BitSet supportedScalesBitmaskAccumulatedV1toV3;
	public final BitSet supportedScalesBitmaskInstantV1toV3;

	public final BitSet supportedScalesBitmaskAccumulatedV4;
	public final BitSet supportedScalesBitmaskInstantV4;

	public MeterSupportedScales(CCMeter.MeterSupportedReport msr) {
		this.supportedScalesBitmaskV1toV3 = Util.byteArrayToBitSet(new byte[]
				{msr.supportedScalesBitmask}, 0, 1, 0);
		this.supportedScalesBitmaskV4 = msr.supportedScales2Bitmask;

		BitSet res = null;

		// meter type 1 is the electric meter
		if (msr.meterType == 1) {
			if (this.supportedScalesBitmaskV1toV3 != null &&
					this.supportedScalesBitmaskV1toV3.cardinality() > 0) {
				// Cloning keeps the stored V1–V3 mask intact, because BitSet.and changes its
				// receiver; for example, a reported set {0, 2} yields accumulated {0} and instant
				// {2}.
				res = (BitSet) supportedScalesBitmaskV1toV3.clone();
				res.and(SUPPORTED_SCALES_BITMASK_ELECTRIC_ACCUMULATED_V1_V3);
				this.supportedScalesBitmaskAccumulatedV1toV3 = (res.cardinality() == 0) ? null : res;
				res = (BitSet) supportedScalesBitmaskV1toV3.clone();
				res.and(SUPPORTED_SCALES_BITMASK_ELECTRIC_INSTANT_V1_V3);
				this.supportedScalesBitmaskInstantV1toV3 = (res.cardinality() == 0) ? null : res;
			} else {
				this.supportedScalesBitmaskInstantV1toV3 = null;
				this.supportedScalesBitmaskAccumulatedV1toV3 = null;
			}


			if (this.supportedScalesBitmaskV4 != null &&
					this.supportedScalesBitmaskV4.cardinality() > 0) {
				// The V4 mask is the report's own BitSet, so cloning here also leaves the report
				// unchanged.
				res = (BitSet) supportedScalesBitmaskV4.clone();
				res.and(SUPPORTED_SCALES_BITMASK_ELECTRIC_ACCUMULATED_V4);
				this.supportedScalesBitmaskAccumulatedV4 = (res.cardinality() == 0) ? null : res;
				res = (BitSet) supportedScalesBitmaskV4.clone();
				res.and(SUPPORTED_SCALES_BITMASK_ELECTRIC_INSTANT_V4);
				this.supportedScalesBitmaskInstantV4 = (res.cardinality() == 0) ? null : res;
			} else {
				this.supportedScalesBitmaskInstantV4 = null;
				this.supportedScalesBitmaskAccumulatedV4 = null;
			}

		} else {
			// Both fields point to the same BitSet object, not to a copy.
			this.supportedScalesBitmaskAccumulatedV1toV3 = this.supportedScalesBitmaskV1toV3;
			this.supportedScalesBitmaskInstantV1toV3 = null;

			this.supportedScalesBitmaskAccumulatedV4 = null;
			this.supportedScalesBitmaskInstantV4 = null;
		}
	}

	public static MeterSupportedScales parseSupportedMeterScales(CCMeter.MeterSupportedReport msr) {
		return new MeterSupportedScales(msr);
	}

	/**
	 * Tests bits 0 to 7 and lists the set ones in ascending order, then trims the eight-slot
	 * buffer to the count found; for example, 0x05 gives [0, 2] and 0 gives an empty array.
	 * Widening a negative byte keeps bit 7 set, so that bit still tests nonzero.
	 */
	public static int [] parseSupportedMeterScales(byte bitMask) {
		int [] tmp = new int[8];
		int indx = 0;
		for (int j = 0; j < 8 ; j++) {
			if ((bitMask & (1 << j)) > 0) {
				tmp [indx++] = j;
			}
		}
		int [] res = new int [indx];
		System.arraycopy(tmp, 0, res, 0, indx);

		return res;
	}
}
