package com.welvera.knxng.services.easyexport.constants;

/**
 * This type defines all constants used in export manager.
 *
 */
public final class ExportManagerConstants
{
    //----------------------------------------------------------------------------------------------
    // Public Constants
    //----------------------------------------------------------------------------------------------

    /**
     * Property key: the name of the targeted software.
     */
    public static final String PROP_APP_NAME = "appname";

    /**
     * Description used to describe the targeted software.
     */
    public static final String PROP_APP_DESCRIPTION = "The name of the targeted software.";

    /**
     * Property key: the export version number.
     */
    public static final String PROP_VERSION_NAME = "version";

    /**
     * The description used to describe the export version number.
     */
    public static final String PROP_VERSION_DESCRIPTION = "The export version number.";

    /**
     * Property key: the extension to use in case of an file export.
     */
    public static final String PROP_FILE_EXTENSION_NAME = "fileextension";

    /**
     * The description used to describe the extension, to use in case of an file export.
     */
    public static final String PROP_FILE_EXTENSION_DESCRIPTION = "The extension to use in case of an file export.";

    /**
     * Default value of the extension to use in case of an file export.
     */
    public static final String PROP_FILE_EXTENSION_DEFAULT_VALUE = ".ezt";
    
    /**
     * The topic used by Export Manager for EasyExport.
     */
    public static final String EXPORT_EVENT_TOPIC = "com/welvera/services/export/ExportEvent/";

    /**
     * Event key: signify when the export has been reset.
     */
    public static final String EXPORT_EVENT_RESET = "RESET";
    /**
     * Matches the name of ExportEvent.EXPORTREQUIRED, just as the RESET key matches
     * ExportEvent.RESET.
     */
    public static final String EXPORT_EVENT_EXPORT_REQUIRED = "EXPORTREQUIRED";

    // Export Manager Properties
    public static final String EXPORT_DATE = "Date";
    /**
     * Property keys of a published report; readers look them up by these exact strings.
     */
    public static final String EXPORT_STATUS = "Status";
    public static final String EXPORT_ERROR = "Error";
    public static final String EXPORT_REQUIRED = "IsExportRequired";
    public static final String EXPORT_NB_DEVICES = "NbGeneratedDevices";
    public static final String EXPORT_NB_GROUPS = "NbGeneratedGroups";
    public static final String EXPORT_NB_IGNORED_DEVICES = "NbIgnoredDevices";
    public static final String EXPORT_DATA = "ExportData";
    public static final String EXPORT_HOST = "ExportHost";
    public static final String EXPORT_PORT = "ExportPort";
    public static final String EXPORT_ID = "Id";
    public static final String EXPORT_LANGUAGE = "language";

    //----------------------------------------------------------------------------------------------
    // Constructors/Destructors
    //----------------------------------------------------------------------------------------------

    /**
     * Default private constructor
     */
    private ExportManagerConstants()
    {
    }

}
