package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;

import java.util.List;

/**
 * Class for holding data in the provider
 * 
 * 
 *
 */
public class XMLMappingDataActivity
{

    private boolean[] availableScriptLanguages;
    private XMLMappingData xmlMappingData;

    /**
     * Constructs the class with a given data
     * 
     * @param xmlMappingData
     * @param availableScriptLanguages
     */
    public XMLMappingDataActivity(XMLMappingData xmlMappingData, boolean[] availableScriptLanguages)
    {
        // The flag array is stored as given, not copied, so the caller shares it; indexes follow
        // the order of the script language list.
        this.availableScriptLanguages = availableScriptLanguages;
        this.xmlMappingData = xmlMappingData;
    }

    /**
     * Gets the data
     * 
     * @return
     */
    public XMLMappingData getXMLMappingData()
    {
        return this.xmlMappingData;
    }

    /**
     * Gets the engine languages
     * 
     * @return
     */
    public List<String> getScriptLanguages()
    {
        return this.xmlMappingData.getScriptLanguages();
    }

    /**
     * Marks as active scripting engine
     * 
     * @param index
     */
    public void markAsActive(int index)
    {
        // The index must lie inside the flag array, or ArrayIndexOutOfBoundsException is thrown.
        this.availableScriptLanguages[index] = true;
    }

    /**
     * Marks as inactive scripting engine
     * 
     * @param index
     */
    public void markAsInactive(int index)
    {
        this.availableScriptLanguages[index] = false;
    }

    /**
     * Check if all scripting engines are available
     * 
     * @return
     */
    public boolean areAllScriptLanguagesAvailable()
    {
        // An empty flag array counts as all languages available.
        int length = this.availableScriptLanguages.length;
        for (int i = 0; i < length; i++)
        {
            if (!this.availableScriptLanguages[i])
            {
                return false;
            }
        }
        return true;
    }

}
