/*
 * A chain of type names in which each link holds a class name and an optional parameter type.
 * toList flattens it recursively, so Clazz("List", Clazz("Set", Clazz("String", null))) yields
 * [List, Set, String].
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import java.util.ArrayList;
import java.util.List;

public class Clazz
{
	/**
	 * Initial list capacity only; longer chains still fit.
	 */
	private static final int SIZE = 3;

	private final String	className;
	private final Clazz	paramType;

	public Clazz( String name, Clazz type )
	{
		this.className = name;
		this.paramType = type;
	}

	public List<String> toList()
	{
		List<String> retval = new ArrayList<String>( SIZE );
		addToList( this, retval );
		return retval;
	}

	private void addToList( Clazz clazz, List<String> buffer )
	{
		if ( clazz != null )
		{
			buffer.add( clazz.className );
			addToList( clazz.paramType, buffer );
		}
	}

}
