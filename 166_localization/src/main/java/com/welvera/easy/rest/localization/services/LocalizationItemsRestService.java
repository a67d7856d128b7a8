/*
 * Declares the REST contract for localization items: list all, fetch one by id, and add or remove
 * one, where both writes also carry a client key.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;

import java.util.Collection;

public interface LocalizationItemsRestService {

    Collection<LocalizationItemDTO> getLocalizationItems() throws LocalizationException;

    LocalizationItemDTO getLocalizationItem(Long id) throws LocalizationException;

    void addLocalizationItem(LocalizationItemDTO item, Long clientKey) throws LocalizationException;

    void removeLocalizationItem(Long id, Long clientKey) throws LocalizationException;
}
