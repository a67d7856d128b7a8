/*
 * Scales by 50: raw product units times 50 give the TXA value, and the reverse divides by 50 and
 * rounds to an integer.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class Div50Convertor implements ConversionStrategy
{

	private static final BigInteger SCALE = new BigInteger("50");

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		// Signed read, so {0x03} gives 150.
		final BigInteger result = new BigInteger(parameterValue).multiply(SCALE);

		return new BigDecimal(result);
	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{
		// Dividing by 50 always terminates, so divide without a MathContext does not throw;
		// HALF_EVEN rounds 125/50 = 2.5 to 2 and 175/50 = 3.5 to 4, and going through double can
		// lose digits of very large values.
		return BigDecimal.valueOf(parameterValue.doubleValue()).divide(new BigDecimal(SCALE)).setScale(0, RoundingMode.HALF_EVEN).toBigInteger().toByteArray();
	}

}
