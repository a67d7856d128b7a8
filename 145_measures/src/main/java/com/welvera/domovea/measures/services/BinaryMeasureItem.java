package com.welvera.domovea.measures.services;

import com.welvera.domovea.statistics.result.BooleanDataResult;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Functional item definition for a binary measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Binary measure functionnal item")
@Version("1.4.0")
public interface BinaryMeasureItem extends DeviceMeasureItem {

	/* ------------- OPERATION ------------- */

	@Operation
	@Description("Get min max data for a specified period type and the specified date.")
	public BooleanDataResult getBinaryData(
			@Description("A String represents a date according to ISO Standard (format: YYYY-MM-dd).") String startDate,
			@Description("A String represents a date according to ISO Standard (format: YYYY-MM-dd).") String endDate);

}
