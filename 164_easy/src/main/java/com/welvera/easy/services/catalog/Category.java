package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Category.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
 * <p>
 * <pre>
 * &lt;simpleType name="Category">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}int">
 *     &lt;enumeration value="1"/>
 *     &lt;enumeration value="2"/>
 *     &lt;enumeration value="3"/>
 *     &lt;enumeration value="4"/>
 *     &lt;enumeration value="5"/>
 *     &lt;enumeration value="6"/>
 *     &lt;enumeration value="7"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "Category", namespace = "http://www.welvera.com/knxng/catalog")
@XmlEnum(Integer.class)
public enum Category {

    /**
     * The XML form is the number as text; fromValue maps the int back to a constant.
     */
    @XmlEnumValue("1")
    Binary(1),
    @XmlEnumValue("2")
    Dimmer(2),
    @XmlEnumValue("3")
    Common(3),
    @XmlEnumValue("4")
    HVAC(4),
    @XmlEnumValue("5")
    Shutter(5),
    @XmlEnumValue("6")
    Metering(6),
    /**
     * None is the numeric value 7, not a missing value.
     */
    @XmlEnumValue("7")
    None(7);

    private final int value;

    Category(int v) {
        value = v;
    }

    public int value() {
        return value;
    }

    /**
     * Linear scan over the seven constants, so the cost stays small.
     */
    public static Category fromValue(int v) {
        for (Category c: Category.values()) {
            if (c.value == v) {
                return c;
            }
        }
        // An unknown number such as 8 throws instead of returning null, with the number as the
        // message.
        throw new IllegalArgumentException(String.valueOf(v));
    }

}
