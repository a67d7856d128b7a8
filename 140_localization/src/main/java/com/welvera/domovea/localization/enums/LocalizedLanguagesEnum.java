/*
 * Lists twelve languages, each bound to a locale string in language_COUNTRY form, for example
 * FRENCH to fr_FR.
 */
package com.welvera.domovea.localization.enums;

public enum LocalizedLanguagesEnum 
{
    /***********************************************************************************************
     * ENUMERATION
     **********************************************************************************************/
    FRENCH("fr_FR"),
    /**
     * English maps to the British form en_GB.
     */
    ENGLISH("en_GB"),
    GERMAN("de_DE"),
    DUTCH("nl_NL"),
    ITALIAN("it_IT"),
    SPANISH("es_ES"),
    PORTUGUESE("pt_PT"),
    /**
     * Norwegian uses the ISO 639-1 Bokmål code nb rather than no, which gives nb_NO.
     */
    NORWEGIAN("nb_NO"),
    SWEDISH("sv_SE"),
    FINNISH("fi_FI"),
    TURKISH("tr_TR"),
    POLISH("pl_PL");



    /***********************************************************************************************
     * ATTRIBUTES.
     **********************************************************************************************/
    private final String locale;
    

    /***********************************************************************************************
     * CONSTRUCTORS
     **********************************************************************************************/
    private LocalizedLanguagesEnum(String pLocale)
    {
        this.locale = pLocale;
    }
    
    
    /***********************************************************************************************
     * GETTERS / SETTERS / IS.
     **********************************************************************************************/
    /**
     * Getter for attribute: LocalizedLanguagesEnum.locale.
     * 
     * @return the LocalizedLanguagesEnum.locale attribute value.
     */
    public String getLocale() 
    {
        // The value is a plain string, not a java.util.Locale, so callers that need a Locale must
        // build one from it.
        return this.locale;
    }
}
