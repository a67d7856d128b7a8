/*
 * Binds the catalog schema's integer ProductProfile codes to enum constants, 0 to SEC and 1 to
 * FEC, both for JAXB and for lookups from a plain int.
 */
package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProductProfile", namespace = "http://www.welvera.com/knxng/catalog")
@XmlEnum(Integer.class)
public enum ProductProfile {

    @XmlEnumValue("0")
    SEC(0),
    @XmlEnumValue("1")
    FEC(1);
    private final int value;

    ProductProfile(int v) {
        value = v;
    }

    public int value() {
        return value;
    }

    /**
     * Scans the constants one by one; a code other than 0 or 1 throws IllegalArgumentException
     * whose message is only the number.
     */
    public static ProductProfile fromValue(int v) {
        for (ProductProfile c : ProductProfile.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }

}
