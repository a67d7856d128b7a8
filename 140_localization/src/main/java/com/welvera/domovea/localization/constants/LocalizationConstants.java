/*
 * Holds the identifier strings that the PoiWriter, PoiReader and LocalizedMapManager interfaces
 * pass to their @SwaggerUID annotations. The private constructor keeps the class from being
 * instantiated.
 */
package com.welvera.domovea.localization.constants;

public class LocalizationConstants 
{
    /***********************************************************************************************
     * STATIC ATTRIBUTES.
     **********************************************************************************************/
    public static final String POI_WRITER_LOCALIZATION_SERVICE_UID = "fim:localization:service:poi:writer";
    public static final String POI_READER_LOCALIZATION_SERVICE_UID = "fim:localization:service:poi:reader";

    public static final String LOCALIZED_MAP_MANAGER_SERVICE_UID = "fim:localization:service:localizedmapmanager";
    
    
    
    /***********************************************************************************************
     * CONSTRUCTORS
     **********************************************************************************************/
    private LocalizationConstants()
    {
        
    }
    
    
}
