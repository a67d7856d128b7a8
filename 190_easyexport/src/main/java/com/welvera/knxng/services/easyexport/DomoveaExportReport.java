/*
 * Extends the export report with the mode and file name of an export. Each of the three
 * constructors passes its date, status and counts to the matching ExportReport constructor, then
 * stores the mode and name, so they differ only in the error and exportRequired values they set.
 */
package com.welvera.knxng.services.easyexport;

import org.joda.time.DateTime;

public class DomoveaExportReport extends ExportReport
{
    ExportMode exportMode;
    String fileName;

    /**
     * The parent sets the error to NONE, and exportRequired is taken as given.
     */
    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, Boolean exportRequired, ExportMode mode, String fileName)
    {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups, exportRequired);
        this.exportMode = mode;
        this.fileName = fileName;
    }

    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportError error, Boolean exportRequired, ExportMode mode, String fileName)
    {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups, error, exportRequired);
        this.exportMode = mode;
        this.fileName = fileName;
    }

    /**
     * Through the four-argument parent constructor, the error stays NONE and exportRequired is
     * false.
     */
    public DomoveaExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportMode mode, String fileName)
    {
        super(date, status, nbGeneratedDevices, nbGeneratedGroups);
        this.exportMode = mode;
        this.fileName = fileName;
    }

    public ExportMode getExportMode()
    {
        return exportMode;
    }

    public String getFileName()
    {
        return fileName;
    }

}
