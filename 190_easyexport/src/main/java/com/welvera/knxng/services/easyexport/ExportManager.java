package com.welvera.knxng.services.easyexport;

import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.util.Map;

/**
 * Service contract for one export target; callers pass every parameter through a single string
 * map.
 */
public interface ExportManager
{
    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Launch an export. To simplify the export parameters we pass one map.
     * @return the result of the export
     * @throws com.welvera.knxng.services.easyexport.exception.EasyExportException if a problem occurs during the export
     */
    ExportResult export(Map<String, String> exportData) throws EasyExportException;

    /**
     * Clean up after an export.
     */
    void clean();

    /**
     * Get the status of the previous export.
     * @return the latest report of export
     */
    ExportReport getReport();

    /**
     * Get the generated export file.
     * @return the export file as a byte array
     */
    byte[] getExportFile();

    /**
     * Clean up all elements once the export is done.
     */
    void clearData();

}
