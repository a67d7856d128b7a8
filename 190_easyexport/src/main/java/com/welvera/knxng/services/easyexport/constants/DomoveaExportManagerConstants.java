/*
 * Collects the string constants of the Domovea export: the service label, the default application
 * name and version, and the type, node and key names of its configurable data.
 * DomoveaExportConfigurable uses the configurable type both as a service property and as its base
 * type, so changing that string changes both together.
 */
package com.welvera.knxng.services.easyexport.constants;

public class DomoveaExportManagerConstants
{
	//----------------------------------------------------------------------------------------------
	// Public Constants
	//----------------------------------------------------------------------------------------------

    public static final String LABEL_SERVICE = "Domovea Export Service";

    public static final String PROP_APP_NAME_DEFAULT_VALUE = "Domovea";

    public static final String PROP_VERSION_DEFAULT_VALUE = "1.0.0.0";

    // Export Configurable
    public static final String DOMOVEA_EXPORT_CONFIGURABLE_TYPE = "DomoveaExportData";
	public static final String DOMOVEA_EXPORT_CONFIGURABLE_NODE = "DomoveaExport";
	public static final String DOMOVEA_EXPORT_MODE = "ExportMode";
	public static final String DOMOVEA_EXPORT_MODE_NAME = "ExportModeName";
	public static final String DOMOVEA_FILE_NAME = "FileName";

	//----------------------------------------------------------------------------------------------
	// Constructors/Destructors
	//----------------------------------------------------------------------------------------------

	/**
     * Default private constructor
     */
    private DomoveaExportManagerConstants() { }
}
