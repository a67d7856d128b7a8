package com.welvera.easy.services.catalog;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The range of a numeric catalog parameter and the conversion between its catalog value and the
 * value written to the product.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterHexValue", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "minValue",
    "maxValue",
    "conversion"
})
public class ParameterHexValue {

    // The bounds are BigInteger, so catalog values of any width fit; compare them with compareTo.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected BigInteger minValue;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected BigInteger maxValue;
    // Not required, so an absent conversion element leaves the field null.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected ParameterConversion conversion;

    /**
     * @return the smallest allowed value
     */
    public BigInteger getMinValue() {
        return minValue;
    }

    /**
     * @return the largest allowed value
     */
    public BigInteger getMaxValue() {
        return maxValue;
    }

    /**
     * @return the conversion, or null when the value is written as it is
     */
    public ParameterConversion getConversion() {
        return conversion;
    }
}
