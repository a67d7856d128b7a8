/*
 * Shifts a parameter by one between the two representations: the product side holds one less than
 * the TXA value.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Decrement implements ConversionStrategy
{

	private static final String DELTA = "1";

	@Override
	public BigDecimal convertParameterValueForTXA(byte[] parameterValue)
	{
		// Bytes are read as signed two's complement, so {0x04} gives 5 and {0xFF} gives 0.
		final BigInteger result = new BigInteger(parameterValue).add(new BigInteger(DELTA));

		return new BigDecimal(result);
	}

	@Override
	public byte[] convertParameterValueForProduct(BigDecimal parameterValue)
	{
		// Any fraction is dropped first, so 5.9 becomes 5 and is encoded as {0x04}.
		BigInteger value = parameterValue.toBigInteger();

		return value.subtract(new BigInteger(DELTA)).toByteArray();
	}


}
