/*
 * Sixteen language codes; DEFAULT_LANGUAGE holds EN's constant name as a String.
 */
package com.welvera.domovea.users.enums;

public enum LanguageEnum {
    FR,
    EN,
    DE,
    NL,
    IT,
    ES,
    PT,
    NO,
    SV,
    FI,
    TR,
    PL,
    ZH,
    RU,
    AR,
    EL;

    public static final String DEFAULT_LANGUAGE = "EN";
}
