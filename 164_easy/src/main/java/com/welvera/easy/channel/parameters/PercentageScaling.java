/*
 * Converts a one-byte percentage field through the library's 8-bit unsigned value type in both
 * directions, wrapping its DPTException in ParameterConversionException when decoding.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.zalnoren.mbs.services.knx.dpt.DPT8BitUnsignedValue;
import com.zalnoren.mbs.services.knx.dpt.DPTException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PercentageScaling implements ConversionStrategy
{

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		try
		{

			byte[] valueToConvert = new byte[1];

			// With two or more bytes only the second is used, so {0x00, 0x80} reads 0x80; a single
			// byte is used as is, and an empty array is padded to one zero byte.
			if (parameterValue.length > 1)
			{
				valueToConvert = Arrays.copyOfRange(parameterValue, 1, 2);
			}
			else
			{
				valueToConvert = Arrays.copyOf(parameterValue, 1);
			}

			final int percent = new DPT8BitUnsignedValue(valueToConvert, 1).getValue();

			// The int is written as four big-endian bytes and read back with a positive sign, so a
			// non-negative result comes out unchanged, e.g. 50 stays 50.
			return new BigDecimal(new BigInteger(1, ByteBuffer.allocate(4).putInt(percent).array()));

		}
		catch (final DPTException e)
		{
			throw new ParameterConversionException("conversion of the parameter failed", e);
		}

	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{
		// intValue drops any fraction, so 49.9 is encoded as 49.
		return new DPT8BitUnsignedValue(parameterValue.intValue(), 1).getPDU();
	}


}
