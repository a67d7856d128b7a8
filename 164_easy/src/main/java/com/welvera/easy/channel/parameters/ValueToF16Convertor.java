/*
 * Converts between decimals and a two-byte float field via the library's 2-byte float value type,
 * rounding decoded values to two decimals and wrapping DPTException in
 * ParameterConversionException.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.zalnoren.mbs.services.knx.dpt.DPT2ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPTException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class ValueToF16Convertor implements ConversionStrategy
{

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		try
		{
			byte[] valueToConvert = new byte[2];

			// Longer arrays skip their first byte and take the next two, so {a, b, c} uses {b, c};
			// shorter ones are zero-padded at the end, e.g. {b} becomes {b, 0x00}.
			if (parameterValue.length > 2)
			{
				valueToConvert = Arrays.copyOfRange(parameterValue, 1, 3);
			}
			else
			{
				valueToConvert = Arrays.copyOf(parameterValue, 2);
			}

			// Rounded HALF_UP to two places, so a decoded 21.5 reads as 21.50.
			return BigDecimal.valueOf(new DPT2ByteFloatValue(valueToConvert, 2).getValue()).setScale(2, RoundingMode.HALF_UP);

		}
		catch (final DPTException e)
		{
			throw new ParameterConversionException("conversion of the parameter failed", e);
		}

	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{
		// Narrowed to float before encoding, so digits beyond float precision are lost.
		return new DPT2ByteFloatValue((float) parameterValue.doubleValue(), 2).getPDU();
	}

}
