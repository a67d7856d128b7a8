/*
 * Declares the REST contract for visualization: starting and stopping it, and adding or removing
 * an item by id with a client key.
 */
package com.welvera.easy.rest.localization.services;

import com.welvera.easy.localization.exception.LocalizationException;

public interface VisualizationRestService {

    void startVisualization();

    void stopVisualization();
    
    void addVisualizationItem(Long id, Long clientKey) throws LocalizationException;
    
    void removeVisualizationItem(Long id, Long clientKey) throws LocalizationException;
}
