/*
 * Declares the REST contract for localization mode: reading the current mode, starting and
 * stopping it, and writing or reading the effect code; only stopping declares no
 * LocalizationException.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;

public interface LocalizationRestService {

    LocalizationDTO getLocalizationMode() throws LocalizationException;

    void startLocalization(LocalizationDTO localization) throws LocalizationException;

    void stopLocalization();

    void updateEffect(Integer effect) throws LocalizationException;

    LocalizationEffectDTO getEffect() throws LocalizationException;
}
