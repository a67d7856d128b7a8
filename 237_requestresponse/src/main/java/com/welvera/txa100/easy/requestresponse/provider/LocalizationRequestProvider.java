/*
 * A RequestProvider that can be asked to refresh localization mode and items.
 */
package com.welvera.txa100.easy.requestresponse.provider;

public interface LocalizationRequestProvider extends RequestProvider {
    
    void refreshLocalizationModeAndItems();
}
