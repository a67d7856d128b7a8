/*
 * Defines two static orderings for DataPoint lists. The first puts inputs before non-inputs, and
 * the second puts outputs before non-outputs.
 */
package com.welvera.easy.services.reportgenerator.layout.datapoint;

import com.welvera.easy.channel.model.DataPoint;

import java.util.Comparator;

public class DatapointReportDOComparatorUtils {

	private DatapointReportDOComparatorUtils() {

	}

	public static final Comparator<DataPoint> INPUT_OUTPUT_INDEXES_DATAPOINT_COMPARATOR = new Comparator<DataPoint>() {

		@Override
		public int compare(DataPoint o1, DataPoint o2) {
			if (o1.isInput() && !o2.isInput()) {
				return -1;
			} else if (!o1.isInput() && o2.isInput()) {
				return 1;
			}
			// This line is reached when both points or neither point carry the flag. The natural
			// order of their DPT numbers then decides.
			return o1.getDptNumber().compareTo(o2.getDptNumber());
		}
	};

	public static final Comparator<DataPoint> OUTPUT_INPUT_INDEXES_DATAPOINT_COMPARATOR = new Comparator<DataPoint>() {

		@Override
		public int compare(DataPoint o1, DataPoint o2) {
			if (o1.isOutput() && !o2.isOutput()) {
				return -1;
			} else if (!o1.isOutput() && o2.isOutput()) {
				return 1;
			}
			// The same tie-break as above applies, so points that share the output flag end up in
			// ascending DPT number order.
			return o1.getDptNumber().compareTo(o2.getDptNumber());
		}
	};

}
