/*
 * Declares a single lookup that returns every localized key for one language as a key-to-text map,
 * the same shape that LocalizedMapManager.getLocalizedKeysForLanguage returns.
 */
package com.welvera.domovea.localization.services;

import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;

import java.util.Map;

public interface OriginalLocalizationService
{
    /***********************************************************************************************
     * METHODS.
     **********************************************************************************************/
    public Map<String, String> getAllLocalizedKeys(LocalizedLanguagesEnum pLanguage);
}
