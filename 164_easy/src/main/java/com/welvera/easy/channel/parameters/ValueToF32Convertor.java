/*
 * Converts between decimals and a four-byte float field via the library's 4-byte float value type,
 * rounding decoded values to two decimals and wrapping DPTException in
 * ParameterConversionException.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.zalnoren.mbs.services.knx.dpt.DPT4ByteFloatValue;
import com.zalnoren.mbs.services.knx.dpt.DPTException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class ValueToF32Convertor implements ConversionStrategy
{

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		try
		{

			byte[] valueToConvert = new byte[4];

			// Arrays longer than four bytes skip the first and take bytes 1 to 4; shorter arrays
			// are zero-padded at the end to four bytes.
			if (parameterValue.length > 4)
			{
				valueToConvert = Arrays.copyOfRange(parameterValue, 1, 5);
			}
			else
			{
				valueToConvert = Arrays.copyOf(parameterValue, 4);
			}

			// Rounded HALF_UP to two places, so a decoded 3.0 reads as 3.00.
			return BigDecimal.valueOf(new DPT4ByteFloatValue(valueToConvert, 31).getValue()).setScale(2, RoundingMode.HALF_UP);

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
		return new DPT4ByteFloatValue((float) parameterValue.doubleValue(), 31).getPDU();
	}


}
