/*
 * Declares the Excel reading service, an annotated functional item whose Swagger identifier comes
 * from LocalizationConstants. Its one operation takes a file location as a string and returns the
 * content grouped by language: an outer map from LocalizedLanguagesEnum to an inner map from key
 * to text.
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

/**
 * The result type matches the map parameter of PoiWriter.writeExcelFileFromMap, so a read result
 * can be passed straight to the writer.
 */
@Item
@Name(value = "FI POI Reader Localization Service")
@Description(value = "FI POI Reader Localization Service.")
@Version(value = "1.0.0")
@SwaggerUID(value = LocalizationConstants.POI_READER_LOCALIZATION_SERVICE_UID, prefixOperationId = "poiReader")
public interface PoiReader extends FunctionalItem
{
    /***********************************************************************************************
     * METHODS.
     **********************************************************************************************/
    @Operation
    @Description(value = "Reads the Excel file containing all localization keys.")
    public Map<LocalizedLanguagesEnum, Map<String, String>> readExcelFile(
            @Description(value = "The URL and filename of the Excel file.") String pExcelFileURL);
}
