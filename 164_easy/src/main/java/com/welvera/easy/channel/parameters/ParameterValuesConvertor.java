/*
 * Wraps one conversion strategy fixed at construction and forwards each direction to it: the TXA
 * direction turns product bytes into a decimal, the product direction turns a decimal back into
 * bytes.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.services.channel.ConversionStrategy;
import com.welvera.easy.services.channel.ParameterConversionException;

import java.math.BigDecimal;

public class ParameterValuesConvertor
{

	private ConversionStrategy conversionStaStrategy;

	public ParameterValuesConvertor(ConversionStrategy conversionStrategy)
	{
		// Stored as given; a null strategy fails only when a conversion is called.
		this.conversionStaStrategy = conversionStrategy;
	}

	public BigDecimal convertValueForTXA(byte[] parameterValue) throws ParameterConversionException
	{
		return conversionStaStrategy.convertParameterValueForTXA(parameterValue);
	}

	public byte[] convertValueForProduct(BigDecimal parameterValue)
	{
		return conversionStaStrategy.convertParameterValueForProduct(parameterValue);
	}

}
