/*
 * Maps a TXA value to a three-byte product frame whose last byte is 0xFF and whose first two bytes
 * hold the value times ten.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

public class TimeToDimSpeedConvertor implements ConversionStrategy
{

	private static final BigInteger SCALE = BigInteger.TEN;

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{

		// Any frame not ending in 0xFF decodes as zero rather than failing.
		if (parameterValue[parameterValue.length - 1] != (byte) 0xFF)
		{
			return BigDecimal.ZERO;
		}

		byte[] bytes = { 0x0, 0x0 };

		// Drops the trailing 0xFF, reads the rest as signed and divides by 10 with truncation:
		// {0x01, 0x2C, 0xFF} gives 300, then 30; a lone {0xFF} leaves no bytes and BigInteger
		// throws NumberFormatException.
		bytes = Arrays.copyOfRange(parameterValue, 0, parameterValue.length - 1);

		final BigInteger result = new BigInteger(bytes).divide(SCALE);

		return new BigDecimal(result);
	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{

		byte[] convertedValue = { 0x0, 0x0, (byte) 0xFF };

		// Times ten with the fraction dropped: 30 gives 300, encoded as {0x01, 0x2C}.
		byte[] value = parameterValue.multiply(new BigDecimal(SCALE)).toBigInteger().toByteArray();

		// A one-byte result goes to the low slot, so 5 (50) becomes {0x00, 0x32, 0xFF}; results
		// longer than two bytes leave the frame as {0x00, 0x00, 0xFF}.
		if (value.length == 1)
		{
			convertedValue[1] = value[0];
		}
		else if (value.length == 2)
		{
			convertedValue[0] = value[0];
			convertedValue[1] = value[1];
		}

		return convertedValue;
	}

}
