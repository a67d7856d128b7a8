/*
 * Maps an exact locale string such as fr_FR to a Language constant through one static method,
 * falling back to EN for anything it does not recognise.
 */
package com.hg.hagerpilot.handover.services.impl;

import com.hg.hagerpilot.handover.enums.Language;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Maps locale strings to a Language, defaulting to EN.
 */
public class LanguageMapper {
	
    /**
     * The private constructor limits the class to its static method.
     */
    @CoverageIgnore(reason="trivial")
    private LanguageMapper() {
    }

    /**
     * Matching is exact and case-sensitive, so "fr_FR" gives FR while "fr_fr", "fr" or null give
     * EN.
     */
    public static final Language fromLocal(String local) {
        Language language = Language.EN;
        
        // Null skips the switch, which would otherwise throw NullPointerException on a null
        // string.
        if (local != null) {
            switch (local) {
                case "en_EN":
                    language = Language.EN;
                    break;
                case "fr_FR":
                    language = Language.FR;
                    break;
                case "de_DE":
                    language = Language.DE;
                    break;
                case "it_IT":
                    language = Language.IT;
                    break;
                case "nl_NL":
                    language = Language.NL;
                    break;
                // These locales, like any unlisted string, leave the initial EN in place, so for
                // example "es_ES" returns EN.
                case "pt_PT":
                    /* no language equivalent */
                    break;
                case "es_ES":
                    /* no language equivalent */
                    break;
                case "da_DA":
                    /* no language equivalent */
                    break;
                case "no_NO":
                    /* no language equivalent */
                    break;
                case "pl_PL":
                    /* no language equivalent */
                    break;
                case "rs_RS":
                    /* no language equivalent */
                    break;
                case "sv_SV":
                    /* no language equivalent */
                    break;
                default:
                    /* no language equivalent */
                    break;
            }
       
        }
        
    	return language;
    }
}
