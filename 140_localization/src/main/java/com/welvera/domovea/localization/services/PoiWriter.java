/*
 * Declares the Excel writing service, an annotated functional item whose Swagger identifier comes
 * from LocalizationConstants. Both operations write to a file location given as a string and
 * return nothing. They differ only in how the content is supplied: either as LocalizedMap objects,
 * each holding one language and its map, or as a single map keyed by language.
 */
package com.welvera.domovea.localization.services;

import com.welvera.domovea.localization.LocalizedMap;
import com.welvera.domovea.localization.constants.LocalizationConstants;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.Map;

@Item
@Name(value = "FI POI Writer Localization Service")
@Description(value = "FI POI Writer Localization Service.")
@Version(value = "1.0.0")
@SwaggerUID(value = LocalizationConstants.POI_WRITER_LOCALIZATION_SERVICE_UID, prefixOperationId = "poiWriter")
public interface PoiWriter extends FunctionalItem
{
    /***********************************************************************************************
     * METHODS.
     **********************************************************************************************/
    @Operation
    @Description(value = "Writes the Excel file containing all localization keys from a collection of LocalizedMaps.")
    public void writeExcelFileFromLocalizedMap(
            @Description(value = "The URL and filename of the Excel file.") String pExcelFileURL,
            @Description(value = "The LocalizedMaps to write down.") Collection<LocalizedMap> pLocalizedMaps);

    
    /**
     * This form takes the same nested map that PoiReader.readExcelFile returns, while the first
     * form carries the language inside each LocalizedMap. A collection can hold two LocalizedMaps
     * for the same language, which the keyed map cannot.
     */
    @Operation
    @Description(value = "Writes the Excel file containing all localization keys from a Map.")
    public void writeExcelFileFromMap(
            @Description(value = "The URL and filename of the Excel file.") String pExcelFileURL,
            @Description(value = "The Map to write down.") Map<LocalizedLanguagesEnum, Map<String, String>> pMap);
}
