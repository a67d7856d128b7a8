/*
 * Holds one language's key-to-text map as a pair of a LocalizedLanguagesEnum and a Map<String,
 * String>. The language is set only through the constructor, while the map can be replaced later
 * through setMap. Both are stored by reference with no null checks, so this object shares the
 * caller's map instead of keeping its own copy.
 */
package com.welvera.domovea.localization;

import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Setter;

import java.util.Map;

public class LocalizedMap
{
    /***********************************************************************************************
     * STATIC ATTRIBUTES.
     **********************************************************************************************/
    private static final String PROPERTY_LANGUAGE = "language";
    private static final String PROPERTY_MAP = "map";
    

    /***********************************************************************************************
     * ATTRIBUTES.
     **********************************************************************************************/
    private LocalizedLanguagesEnum language;
    private Map<String, String> map;
    
    
    
    /***********************************************************************************************
     * CONSTRUCTORS.
     **********************************************************************************************/
    @Constructor(
            {
                // The names are listed in the same order as the constructor parameters, language
                // then map, so keep the two in step if either changes.
                LocalizedMap.PROPERTY_LANGUAGE,
                LocalizedMap.PROPERTY_MAP
            })
    public LocalizedMap(LocalizedLanguagesEnum pLanguage, Map<String, String> pMap)
    {
        this.language = pLanguage;
        this.map = pMap;
    }
    
    
    
    /***********************************************************************************************
     * GETTERS / SETTERS / IS.
     **********************************************************************************************/
    /**
     * Getter for attribute: LocalizedMap.language.
     * 
     * @return the LocalizedMap.language attribute value.
     */
    public LocalizedLanguagesEnum getLanguage() 
    {
        return language;
    }

    
    /**
     * Getter for attribute: LocalizedMap.map.
     * 
     * @return the LocalizedMap.map attribute value.
     */
    public Map<String, String> getMap() 
    {
        // Returns the stored reference itself, so changes made through it are seen by every holder
        // of this object.
        return this.map;
    }
    
    
    /**
     * Setter for attribute: LocalizedMap.map.
     * 
     * @param pMap the new map value.
     */
    @Setter(LocalizedMap.PROPERTY_MAP)
    public void setMap(Map<String, String> pMap) 
    {
        this.map = pMap;
    }
}
