/*
 * Picks a conversion strategy from a catalog entry's conversion kind and wraps it in a
 * ParameterValuesConvertor. getParameterConvertor walks the catalog's nullable chain before
 * choosing, and returns null when there is nothing to convert, so callers must treat null as no
 * conversion.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterConversion;
import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;

public class ParameterValuesConvertorFactory
{

	private ParameterValuesConvertorFactory()
	{
	}

	/**
	 * Makes a fresh strategy object on each call; a conversion kind with no case here throws
	 * ParameterConversionException instead of returning null.
	 */
	private static ConversionStrategy getConversionStrategy(ParameterConversion conversion) throws ParameterConversionException
	{
		ConversionStrategy conversionStrategy = null;

		switch (conversion)
		{
		case PERCENT_TO_SCALING:
			conversionStrategy = new PercentageScaling();
			break;
		case VALUE_TO_F_16:
			conversionStrategy = new ValueToF16Convertor();
			break;
		case VALUE_TO_F_32:
			conversionStrategy = new ValueToF32Convertor();
			break;
		case DECREMENT:
			conversionStrategy = new Decrement();
			break;
		case MULT_10:
			conversionStrategy = new Multi10Convertor();
			break;
		case DIV_50:
			conversionStrategy = new Div50Convertor();
			break;
		case TIME_TO_DIM_SPEED:
			conversionStrategy = new TimeToDimSpeedConvertor();
			break;
		default:
			throw new ParameterConversionException("conversion strategy not matched");
		}

		return conversionStrategy;
	}

	public static ParameterValuesConvertor getParameterConvertor(final ParameterCatalog parameterCatalog)
			throws ParameterConversionException
	{
		// The switch would throw NullPointerException on a null enum, so all three links are
		// checked first.
		if ((parameterCatalog != null) && (parameterCatalog.getHexValue() != null) && (parameterCatalog.getHexValue().getConversion() != null))
		{
			ParameterConversion conversion = parameterCatalog.getHexValue().getConversion();
			ConversionStrategy conversionStrategy = getConversionStrategy(conversion);
			return new ParameterValuesConvertor(conversionStrategy);
		}
		return null;
	}

}
