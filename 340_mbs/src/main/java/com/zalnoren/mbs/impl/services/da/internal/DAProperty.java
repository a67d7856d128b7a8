package com.zalnoren.mbs.impl.services.da.internal;

/**
 * The Home Device Manager property representation.
 */
public class DAProperty
{
    public static final int EQUALS = 0;
    public static final int LESS = -1;
    public static final int GREATER = 1;
    
    public String propertyName;
    public String lowerPropertyName;
    public int hashCode;
    public int lowerHashCode;
    
    /**
     * Returns a new DAProperty object.
     * 
     * @param propertyName the property name in current case
     * @param lowerPropertyName the property name in lower case
     * @param hashCode the property name hash code
     * @param lowerHashCode the lower case property name hash code
     */
    public DAProperty(String propertyName, String lowerPropertyName, int hashCode, int lowerHashCode)
    {
        this.propertyName = propertyName;
        this.lowerPropertyName = lowerPropertyName;
        this.hashCode = hashCode;
        this.lowerHashCode = lowerHashCode;
    }
    
    /**
     * The order is by hash code first, then by the case-sensitive name. This is not alphabetical
     * order, but it is consistent with equals.
     */
    public int compareTo(DAProperty property)
    {
        if (hashCode < property.hashCode)
        {
            return LESS;
        }
        if (hashCode > property.hashCode)
        {
            return GREATER;
        }
        
        int compare = propertyName.compareTo(property.propertyName);
        if (compare == EQUALS)
        {
            return EQUALS;
        }
        
        return compare < EQUALS ? LESS : GREATER;
    }

    public boolean equals(DAProperty property)
    {
        return equals(property.propertyName, property.hashCode);
    }
    
    /**
     * The hash code is compared first as a cheap filter. The names are compared only when the hash
     * codes match.
     */
    public boolean equals(String property, int hashCode)
    {
        return this.hashCode == hashCode && propertyName.equals(property);
    }
}
