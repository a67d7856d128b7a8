/*
 * Converts between TXA values and product values that carry ten times the number: reading divides
 * by 10, writing multiplies by 10.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Multi10Convertor implements ConversionStrategy
{

	private static final int SCALE = 10;

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		// Integer division truncates toward zero, so raw 123 gives 12 and -15 gives -1.
		final BigInteger result = new BigInteger(parameterValue).divide(new BigInteger(String.valueOf(SCALE)));
		return new BigDecimal(result);
	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{
		// The product is computed in double and its fraction dropped, so 12.34 becomes 123.
		return BigDecimal.valueOf(parameterValue.doubleValue() * SCALE).toBigInteger().toByteArray();
	}

}
