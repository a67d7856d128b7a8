/*
 * Named value that compares by content: two Property objects are equal when their names match and
 * their values are both null or equal. hashCode adds the name's hash to the value's hash, using 0
 * for a null value.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.Value;

public class Property {
	private String		propertyName;
    private Value<?> propertyValue;

    /**
     * propertyName must be non-null, since hashCode and equals dereference it.
     */
    public Property( String propertyName, Value<?> propertyValue )
	{
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public Value<?> getPropertyValue()
	{
		return propertyValue;
	}

	/**
	 * Changing the value changes hashCode, so a Property should not be changed while it sits in a
	 * hash-based collection.
	 */
	public void setPropertyValue( Value<?> propertyValue )
	{
		this.propertyValue = propertyValue;
	}

	@Override
	public int hashCode()
	{
		return propertyName.hashCode() + ( propertyValue == null ? 0 :	propertyValue.hashCode() );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == this )
			return true;
		if ( obj instanceof Property )
		{
			Property other = (Property) obj;
						
			return this.propertyName.equals( other.propertyName ) && areEquals( this.propertyValue, other.propertyValue );					
		}
		return false;
	}
	
	private static boolean areEquals( Object obj1, Object obj2  )
	{
		return obj1 == null ? obj2 == null : obj1.equals( obj2 );
	}
}
