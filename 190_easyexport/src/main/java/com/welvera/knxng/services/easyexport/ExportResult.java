/*
 * Holds the outcome of an export: when it happened, its status, its error code and whether a
 * further export is required. ExportReport and DomoveaExportReport add counts, mode and file name
 * on top.
 */
package com.welvera.knxng.services.easyexport;

import org.joda.time.DateTime;

public class ExportResult {

    DateTime date;
    ExportStatus status;
    ExportError error;
    Boolean exportRequired;

    public ExportResult(DateTime date, ExportStatus status) {
        // The two shorter constructors delegate to the four-argument one and set the error to
        // NONE; this one also sets exportRequired to false.
        this(date, status, ExportError.NONE, false);
    }

    public ExportResult(DateTime date, ExportStatus status, Boolean exportRequired) {
        this(date, status, ExportError.NONE, exportRequired);
    }

    public ExportResult(DateTime date, ExportStatus status, ExportError error, Boolean exportRequired) {
        this.date = date;
        this.status = status;
        this.error = error;
        this.exportRequired = exportRequired;
    }

    public DateTime getDate() {
        return date;
    }

    public ExportStatus getStatus() {
        return status;
    }

    public ExportError getError() {
        return error;
    }

    /**
     * Returns the boxed Boolean as stored, so it is null if a constructor received null.
     */
    public Boolean isExportRequired() {
        return exportRequired;
    }
}
