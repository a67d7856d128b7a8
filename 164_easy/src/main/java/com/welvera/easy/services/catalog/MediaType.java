package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für MediaType.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="MediaType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}integer">
 *     &lt;enumeration value="0"/>
 *     &lt;enumeration value="1"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "MediaType", namespace = "http://www.welvera.com/knxng/catalog")
@XmlEnum(Integer.class)
public enum MediaType {

    @XmlEnumValue("0")
    TP(0),
    @XmlEnumValue("1")
    RF(1);
    private final int value;

    MediaType(int v) {
        value = v;
    }

    public int value() {
        return value;
    }

    /**
     * Lookup by the numeric code; only 0 and 1 are accepted.
     */
    public static MediaType fromValue(int v) {
        for (MediaType c: MediaType.values()) {
            if (c.value == v) {
                return c;
            }
        }
        // Any other number, such as 2, fails with IllegalArgumentException carrying the number as
        // its message.
        throw new IllegalArgumentException(String.valueOf(v));
    }

}
