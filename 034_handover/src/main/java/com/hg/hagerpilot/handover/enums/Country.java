package com.hg.hagerpilot.handover.enums;

/**
 * Countries a gateway can be handed over in, by their ISO 3166 alpha-2 code (the constant name is
 * the code).
 */
public enum Country {
    /**
     * Constant names are the codes, so valueOf("DE") works but valueOf("de") throws.
     */
    AE,
    AT,
    BE,
    CH,
    DE,
    ES,
    FR,
    GB,
    IT,
    NL,
    NO,
    PT,
    SE;
}
