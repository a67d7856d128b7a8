/*
 * Declares the localized map manager as an annotated functional item whose Swagger identifier
 * comes from LocalizationConstants. It offers operations to look up one language's keys, reset the
 * stored maps, and move map content to and from Excel files. The lookup returns the same
 * key-to-text shape as LocalizedMap.getMap and as each value of PoiReader.readExcelFile. Only
 * signatures are declared here.
 */
package com.welvera.domovea.localization.services;

import com.welvera.domovea.localization.constants.LocalizationConstants;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

@Item
@Name(value = "Localized Map Manager")
@Description(value = "Manage localized map.")
@Version(value = "1.0.0")
@SwaggerUID(value = LocalizationConstants.LOCALIZED_MAP_MANAGER_SERVICE_UID, prefixOperationId = "localizedMapManager")
public interface LocalizedMapManager extends FunctionalItem
{
    /***********************************************************************************************
     * METHODS.
     **********************************************************************************************/
    @Operation
    @Description(value = "Get the localized keys corresponding to a language.")
    public Map<String, String> getLocalizedKeysForLanguage(
            @Description(value = "The language for which the localized keys are required.") LocalizedLanguagesEnum pLanguage);
    
    
    /**
     * Takes no arguments and returns nothing, so after a reset callers have to run the lookup
     * again to see the new content.
     */
    @Operation
    @Description(value = "Resets the localized maps content.")
    public void resetLocalizedMapsContent();
    
    
    /**
     * The two extract operations differ only in their source: this one takes the localized maps
     * and the next one the reference maps. Each receives the target location and name as a single
     * string.
     */
    @Operation
    @Description(value = "Extract the localized maps to an Excel file.")
    public void extractLocalizedMapsToExcel(@Description(value = "the URL and filename of the Excel file.") String pExcelFileURL);
  
    
    @Operation
    @Description(value = "Extract the reference maps to an Excel file.")
    public void extractReferenceMapsToExcel(@Description(value = "the URL and filename of the Excel file.") String pExcelFileURL);
 
    
    /**
     * Works in the opposite direction from the two extract operations, taking content from the
     * Excel file at the given location instead of writing to it.
     */
    @Operation
    @Description(value = "Updates the localized maps content from an Excel file.")
    public void updateLocalizedMapsFromExcel(@Description(value = "the URL and filename of the Excel file.") String pExcelFileURL);
}
