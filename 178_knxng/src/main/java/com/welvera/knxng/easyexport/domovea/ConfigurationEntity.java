/*
 * Holds the persisted record of one export: its date, status, error, whether a new export is
 * required, the counts, the file bytes, an id, the mode and a file name. toMap and fromMap convert
 * it to and from a flat string-keyed property map, and getConfigurable and getNodeName give the
 * names under which the persistence layer stores it. A value is absent when its key is left out:
 * null object fields and count or id fields equal to -1 are not written. fromMap overwrites only
 * the fields whose key is present, so missing keys keep their defaults. Enums are stored as their
 * int values and the date as a string.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.ExportMode;
import com.welvera.knxng.services.easyexport.ExportStatus;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Configuration entity for the domovea export.
 */
public class ConfigurationEntity implements MappableEntity {

    /**
     * The date of the last export.
     */
    private DateTime dateTime;

    /**
     * The status of the last export.
     */
    private ExportStatus status;

    /**
     * The error of the last export.
     */
    private ExportError error;

    /**
     * Is the export required after a project change (data download).
     */
    private Boolean exportRequired;

    /**
     * Number of generated devices.
     */
    private int nbGeneratedDevices = -1;

    /**
     * Number of generated groups.
     */
    private int nbGeneratedGroups = -1;

    /**
     * Number of ignored devices.
     */
    private int nbIgnoredDevices = -1;

    /**
     * XML file content.
     */
    private byte[] exportFile;

    /**
     * The exporter mode.
     */
    private ExportMode exportMode;

    /**
     * The file name.
     */
    private String fileName;

    /**
     * -1 marks an unset id and keeps the Id key out of toMap.
     */
    private long exportId = -1;

    /**
     * Constructor with parameters.
     * 
     * @param dateTime
     * @param status
     * @param error
     * @param exportRequired
     * @param nbGeneratedDevices
     * @param nbGeneratedGroups
     * @param nbIgnoredDevices
     * @param exportFile
     * @param exportId
     * @param exportMode
     * @param fileName
     */
    public ConfigurationEntity(DateTime dateTime, ExportStatus status, ExportError error, Boolean exportRequired,
            int nbGeneratedDevices, int nbGeneratedGroups, int nbIgnoredDevices, byte[] exportFile, long exportId,
            ExportMode exportMode, String fileName) {
        super();
        this.dateTime = dateTime;
        this.status = status;
        this.error = error;
        this.exportRequired = exportRequired;
        this.nbGeneratedDevices = nbGeneratedDevices;
        this.nbGeneratedGroups = nbGeneratedGroups;
        this.nbIgnoredDevices = nbIgnoredDevices;
        // Going through setExportFile turns a null buffer into an empty array and copies a given
        // buffer, so later changes made by the caller do not reach the entity.
        this.setExportFile(exportFile);
        this.exportId = exportId;
        this.exportMode = exportMode;
        this.fileName = fileName;
    }

    /**
     * Constructor reading the entity from a property map.
     */
    public ConfigurationEntity(Map<String, Object> properties) throws PersistenceException {
        // fromMap is final, so this call from a constructor cannot run a subclass override. Fields
        // missing from the map keep their declared defaults: -1 for the counts and the id, and
        // null for the rest.
        this.fromMap(properties);
    }

    /**
     * @return the dateTime
     */
    public DateTime getDateTime() {
        return dateTime;
    }

    /**
     * @return the status
     */
    public ExportStatus getStatus() {
        return status;
    }

    /**
     * @return the error
     */
    public ExportError getError() {
        return error;
    }

    /**
     * @return the exportRequired
     */
    public Boolean isExportRequired() {
        return exportRequired;
    }

    /**
     * @return the nbGeneratedDevices
     */
    public int getNbGeneratedDevices() {
        return nbGeneratedDevices;
    }

    /**
     * @return the nbGeneratedGroups
     */
    public int getNbGeneratedGroups() {
        return nbGeneratedGroups;
    }

    /**
     * @return the nbIgnoredDevices
     */
    public int getNbIgnoredDevices() {
        return nbIgnoredDevices;
    }

    /**
     * @return the exportFile
     */
    public byte[] getExportFile() {
        // Returns the stored array itself, not a copy.
        return exportFile;
    }

    private void setExportFile(byte[] exportBuffer) {
        // An entity built by the parameter constructor therefore never holds a null file, so its
        // toMap always writes ExportData, possibly as an empty array.
        if (exportBuffer == null) {
            this.exportFile = new byte[0];
        } else {
            this.exportFile = Arrays.copyOf(exportBuffer, exportBuffer.length);
        }
    }

    public void setExportRequired(Boolean exportRequired) {
        this.exportRequired = exportRequired;
    }

    public ExportMode getExportMode() {
        return exportMode;
    }

    public long getExportId() {
        return exportId;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public Map<String, Object> toMap() {
        // Only set values are written. For example, nbGeneratedDevices 4 with nbIgnoredDevices -1
        // gives a NbGeneratedDevices entry of 4 and no NbIgnoredDevices key.
        Map<String, Object> properties = new HashMap<>();

        if (dateTime != null) {
            // Joda DateTime.toString writes the ISO form that DateTime.parse in fromMap reads
            // back.
            properties.put("Date", dateTime.toString());
        }
        if (status != null) {
            properties.put("Status", status.getIntValue());
        }
        if (error != null) {
            properties.put("Error", error.getIntValue());
        }
        if (exportRequired != null) {
            properties.put("IsExportRequired", exportRequired);
        }
        if (nbGeneratedDevices != -1) {
            properties.put("NbGeneratedDevices", nbGeneratedDevices);
        }
        if (nbGeneratedGroups != -1) {
            properties.put("NbGeneratedGroups", nbGeneratedGroups);
        }
        if (nbIgnoredDevices != -1) {
            properties.put("NbIgnoredDevices", nbIgnoredDevices);
        }
        if (exportFile != null) {
            properties.put("ExportData", this.exportFile);
        }
        if (exportId != -1) {
            properties.put("Id", this.exportId);
        }
        if (exportMode != null) {
            properties.put("ExportMode", this.exportMode.getIntValue());
        }
        // An empty file name is dropped like a null one, so it reads back as null.
        if (fileName != null && !fileName.isEmpty()) {
            properties.put("FileName", this.fileName);
        }
        return properties;
    }

    @Override
    public final void fromMap(Map<String, Object> properties) throws PersistenceException {
        // A null map leaves every field unchanged.
        if (properties != null) {
            Object tmp = null;

            if ((tmp = properties.get("Date")) != null) //$NON-NLS-1$
            {
                // Each value is cast to the type toMap wrote; a stored value of another type makes
                // the cast throw ClassCastException, not PersistenceException.
                this.dateTime = DateTime.parse((String) tmp);
            }
            if ((tmp = properties.get("Status")) != null) //$NON-NLS-1$
            {
                this.status = ExportStatus.getEnum((Integer) tmp);
            }
            if ((tmp = properties.get("Error")) != null) //$NON-NLS-1$
            {
                this.error = ExportError.getEnum((Integer) tmp);
            }
            if ((tmp = properties.get("IsExportRequired")) != null) //$NON-NLS-1$
            {
                this.exportRequired = (Boolean) tmp;
            }
            if ((tmp = properties.get("NbGeneratedDevices")) != null) //$NON-NLS-1$
            {
                this.nbGeneratedDevices = (Integer) tmp;
            }
            if ((tmp = properties.get("NbGeneratedGroups")) != null) //$NON-NLS-1$
            {
                this.nbGeneratedGroups = (Integer) tmp;
            }
            if ((tmp = properties.get("NbIgnoredDevices")) != null) //$NON-NLS-1$
            {
                this.nbIgnoredDevices = (Integer) tmp;
            }
            if ((tmp = properties.get("ExportData")) != null) //$NON-NLS-1$
            {
                // The array from the map is kept as is, without the copy that setExportFile makes.
                this.exportFile = (byte[]) tmp;
            }
            if ((tmp = properties.get("Id")) != null) //$NON-NLS-1$
            {
                // The id must be stored as a Long; an Integer under this key fails the cast.
                this.exportId = (Long) tmp;
            }

            if ((tmp = properties.get("ExportMode")) != null) {
                this.exportMode = ExportMode.getEnum((Integer) tmp);
            }

            if ((tmp = properties.get("FileName")) != null) {
                this.fileName = (String) tmp;
            }

        }
    }

    @Override
    public String getConfigurable() {
        // These names identify the entity to the persistence layer, and DomoveaExportConfiguration
        // looks it up with the same strings.
        return "DomoveaExportData";
    }

    @Override
    public String getNodeName() {
        return "DomoveaExport";
    }

}
