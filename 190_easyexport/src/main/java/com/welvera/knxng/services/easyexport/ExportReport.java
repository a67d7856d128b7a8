/*
 * Adds counts of generated devices and groups to an export result. Every constructor ends in the
 * six-argument one, which hands date, status, error and exportRequired to ExportResult and stores
 * both counts.
 */
package com.welvera.knxng.services.easyexport;

import org.joda.time.DateTime;

public class ExportReport extends ExportResult {

    int nbGeneratedDevices;
    int nbGeneratedGroups;

    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups) {
        // With no error or required flag given, the report gets NONE and false.
        this(date, status, nbGeneratedDevices, nbGeneratedGroups, ExportError.NONE, false);
    }


    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, Boolean exportRequired) {
        // The error defaults to NONE, while exportRequired is passed through as given; because it
        // is a boxed Boolean, it may be null.
        this(date, status, nbGeneratedDevices, nbGeneratedGroups, ExportError.NONE, exportRequired);
        this.nbGeneratedDevices = nbGeneratedDevices;
        this.nbGeneratedGroups = nbGeneratedGroups;
    }

    public ExportReport(DateTime date, ExportStatus status, int nbGeneratedDevices, int nbGeneratedGroups, ExportError error, Boolean exportRequired) {
        super(date, status, error, exportRequired);
        this.nbGeneratedDevices = nbGeneratedDevices;
        this.nbGeneratedGroups = nbGeneratedGroups;
    }

    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }
}
