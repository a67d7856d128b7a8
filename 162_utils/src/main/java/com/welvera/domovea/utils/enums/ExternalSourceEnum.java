/*
 * Source systems for imported items, mapped to values 1 to 4 in FunctionalItemWithExternalId.
 */
package com.welvera.domovea.utils.enums;

public enum ExternalSourceEnum {
    TXA100,
    ETS_4,
    ETS_5,
    DOMOVEA_V1
}
