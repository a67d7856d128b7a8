package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ParameterConversion.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="ParameterConversion">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Decrement"/>
 *     &lt;enumeration value="PercentToScaling"/>
 *     &lt;enumeration value="ValueToF16"/>
 *     &lt;enumeration value="Mult10"/>
 *     &lt;enumeration value="Div50"/>
 *     &lt;enumeration value="TimeToDimSpeed"/>
 *     &lt;enumeration value="ValueToF32"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ParameterConversion", namespace = "http://www.welvera.com/knxng/catalog")
@XmlEnum
public enum ParameterConversion {

    /**
     * The XML uses the camel-case text, for example "PercentToScaling", not the Java constant
     * name.
     */
    @XmlEnumValue("Decrement")
    DECREMENT("Decrement"),
    @XmlEnumValue("PercentToScaling")
    PERCENT_TO_SCALING("PercentToScaling"),
    /**
     * The constant name splits the digits off, as VALUE_TO_F_16, while the XML text stays
     * "ValueToF16".
     */
    @XmlEnumValue("ValueToF16")
    VALUE_TO_F_16("ValueToF16"),
    @XmlEnumValue("Mult10")
    MULT_10("Mult10"),
    @XmlEnumValue("Div50")
    DIV_50("Div50"),
    @XmlEnumValue("TimeToDimSpeed")
    TIME_TO_DIM_SPEED("TimeToDimSpeed"),
    @XmlEnumValue("ValueToF32")
    VALUE_TO_F_32("ValueToF32");
    private final String value;

    ParameterConversion(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive; "mult10" does not match MULT_10.
     */
    public static ParameterConversion fromValue(String v) {
        for (ParameterConversion c: ParameterConversion.values()) {
            // Calling equals on the constant's value means a null argument finds no match and
            // falls through to the throw instead of causing a NullPointerException here.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // An unknown or null value fails here; with null the exception message is null.
        throw new IllegalArgumentException(v);
    }

}
