package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportResult;
import com.welvera.knxng.services.easyexport.ExportStatus;

import org.joda.time.DateTime;

/**
 * the extension of export result for the DomoveaExport
 */
public class DomoveaExportResult extends ExportResult {

    /**
     * The export mode.
     */
    ExportMode exportMode;

    /**
     * Generated file name.
     */
    String fileName;

    /**
     * Simple constructor for the Domovea export result.
     * 
     * @param date
     * @param status
     * @param exportRequired
     */
    public DomoveaExportResult(DateTime date, ExportStatus status, Boolean exportRequired,
            com.welvera.knxng.services.easyexport.ExportMode exportMode, String fileName) {
        // Keeps the export mode and file name on top of the base result fields.
        super(date, status, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Constructor with an error.
     * 
     * @param date
     * @param status
     * @param error
     * @param exportRequired
     */
    public DomoveaExportResult(DateTime date, ExportStatus status, ExportError error, Boolean exportRequired,
            com.welvera.knxng.services.easyexport.ExportMode exportMode, String fileName) {
        super(date, status, error, exportRequired);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Constructor with no error and no export required.
     * 
     * @param date
     * @param status
     */
    public DomoveaExportResult(DateTime date, ExportStatus status, ExportMode exportMode, String fileName) {
        super(date, status);
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Simple Constructor with no file name. Use the attribut fileName for that.
     */
    public DomoveaExportResult(DateTime date, ExportStatus status, ExportMode exportMode) {
        // The file name stays null until setFileName is called.
        super(date, status);
        this.exportMode = exportMode;
    }

    /**
     * @return the exportMode
     */
    public ExportMode getExportMode() {
        return exportMode;
    }

    /**
     * 
     * @return the filename
     */
    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
