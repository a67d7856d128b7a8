package com.welvera.easy.services.channel;

import java.math.BigDecimal;

/**
 * <p>
 * A conversion strategy converts parameter data into logical value and into data object.
 * </p>
 * 
 * <p>
 * This strategy should be applied to a channel parameter in conjunction with converters so that the value is
 * with correct significant digits.
 * </p>
 * 
 */
public interface ConversionStrategy {
    /**
     * Converts parameter data into its value for TXA
     * 
     * @param source
     *            parameter data to convert into value
     * @return value
     * @throws ParameterConversionException
     *             if parameter cannot be converted
     */
    BigDecimal convertParameterValueForTXA(byte[] source) throws ParameterConversionException;

    /**
     * Converts value into its parameter data in the product.
     * 
     * @param value
     *            value to convert
     * @return parameter data
     */
    byte[] convertParameterValueForProduct(BigDecimal value);
}
