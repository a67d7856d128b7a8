/*
 * Static checks that a value is one of a list of allowed values or lies within a catalog's min/max
 * range.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.catalog.ParameterEnumValues;
import com.welvera.easy.services.catalog.ParameterHexValue;

import java.math.BigDecimal;
import java.util.List;

public class ParameterValuesValidator
{

	private ParameterValuesValidator()
	{

	}

	public static boolean validate(BigDecimal value, List<ParameterEnumValues> parameterValues)
	{
		boolean valid = false;

		for (ParameterEnumValues enumvalue : parameterValues)
		{
			// BigDecimal.equals compares scale too, so the value must match the parsed string form
			// of an allowed value exactly: 5.0 does not match 5; an empty list gives false.
			if (value.equals(new BigDecimal(String.valueOf(enumvalue.getValue()))))
			{
				valid = true;
				break;
			}
		}

		return valid;
	}

	public static boolean validate(BigDecimal value, ParameterHexValue range)
	{
		boolean valid = true;

		// new BigDecimal(double) keeps the exact binary value, so a bound of 0.1 becomes slightly
		// above 0.1.
		final BigDecimal minValue = new BigDecimal(range.getMinValue().doubleValue());
		final BigDecimal maxValue = new BigDecimal(range.getMaxValue().doubleValue());

		// Both bounds are inclusive: with 0 and 100, 100 is valid and 100.01 is not.
		if ((minValue.compareTo(value) <= 0) && (maxValue.compareTo(value) >= 0))
		{
			valid &= true;
		}
		else
		{
			valid &= false;
		}

		return valid;
	}

}
