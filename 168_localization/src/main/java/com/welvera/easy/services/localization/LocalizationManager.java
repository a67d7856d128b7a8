package com.welvera.easy.services.localization;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.model.LocalizationItem;

/**
 * Items are kept as a tree: images and areas hang under a parent id, and a null parent id marks a
 * root entry.
 */
public interface LocalizationManager {

   /**
    * Starts a new currentVisualization process.
    *
    * @param newVisualizationId The new currentVisualization ID to be started.
    * @throws LocalizationException
    */
   public void startLocalization(int newVisualizationId) throws LocalizationException;

   /**
    * Stops the currently running currentVisualization.
    */
   public void stopLocalization();

   /**
    * Adds a currentVisualization item child or simply as a root location if parent id is null.
    *
    * @param localizationItem The item to be added.
    * @param isImage          true if the specified localizationItem is an image object.
    * @param parentId         The parent id to which the new localizationItem should be added.
    * @throws LocalizationException
    */
   public void addLocalizationItem(LocalizationItem localizationItem, boolean isImage, Long parentId) throws LocalizationException;

   /**
    * Removes all root localization items.
    */
   public void removeLocalizationItems();

   /**
    * Removes the specified locale from the locale tree structure.
    *
    * @param localizationItemId The if of the locale to be deleted.
    * @param isImage            If {@code true}, the locale will be considered as an image object, as long as if {@code false}
    *                           it will be considered as an area object.
    * @param parentId           The parent id of image or the parent id of area/sublocation object. Can be {@code null}, where the
    *                           object is considered as a root object.
    * @throws LocalizationException Will be thrown if the parent id of the specified object id could not be found or if the specified
    *                               object is invalid, i.e. no object has been found.
    */
   public void removeLocalizationItem(Long localizationItemId, boolean isImage, Long parentId) 
         throws LocalizationException;

   /**
    * Changes/Updates the localization effect.
    *
    * @param effectId The effect id to be set.
    * @throws LocalizationException
    */
   public void updateLocalizationEffect(Integer effectId) throws LocalizationException;

   /**
    * Adds the current activated visualization state to the specified locale. Every visualization state has a unique index id.
    *
    * @param localizationId The id of the area/locale.
    * @param visualizationId   The id of the visualization state to be added.
    * @throws LocalizationException
    */
   public void addVisualizationItem(Long localizationId, Long visualizationId) throws LocalizationException;

   /**
    * Removes all activated/deactivated states of the specified visualization state, defined by visualizationId, 
    * from the specified locale.
    *
    * @param localizationId The id of the area/locale.
    * @param visualizationId   The id of the visualization state to be removed.
    */
   public void removeVisualizationItem(Long localizationId, Long visualizationId) throws LocalizationException;
}
