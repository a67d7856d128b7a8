/*
 * Reads a whole properties stream into a table through LocalizationUtilities.readProperties and
 * serves its values by key. It throws MissingResourceException for any key it cannot supply.
 */
package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * This class provides means for reading java Properties from an InputStream.
 */
public class ResourceBundle {

	protected Hashtable resources;
	private final String name;

	/**
	 * The stream is read to its end here but never closed, so the caller keeps ownership of it.
	 */
	public ResourceBundle( final String name , final InputStream is ) throws IOException {
		final byte[] katoBytes = getBytes( is );
		try {
			resources = LocalizationUtilities.readProperties( katoBytes );
		} catch ( final Exception ex ) {
			// unreadable data leaves the bundle without resources
		}
		this.name = name;
	}

	private byte[] getBytes( final InputStream is ) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n;
		while ( ( n = is.read() ) != -1 ) {
			baos.write( n );
		}
		return baos.toByteArray();
	}

	/**
	 * Throws both when the key is absent and when reading the data failed, because resources then
	 * stays null.
	 */
	public Object getObject( final String key ) {
		Object obj=null;
		if ( resources != null ) {
			obj = resources.get( key );
		}
		if ( obj == null ) {
			throw new MissingResourceException( NLS.fmt( Messages.VALUE_NOT_FOUND, 
					key ), getClass().getName() , key );
		}
		return obj;
	}

	public String getString( final String key ) {
		final Object obj= getObject ( key );
		return obj.toString();
	}

	/**
	 * 
	 * @return The enumeration of all the keys in this bundle
	 */
	public Enumeration getKeys() {
		// Copies the keys into a new Vector, so the enumeration returned is empty, not null, when
		// no resources were read.
		final Vector tmp = new Vector( 10 );
		if ( resources != null ) {
			final Enumeration e = resources.keys();
			while ( e.hasMoreElements() ) {
				tmp.addElement( e.nextElement() );
			}
		}
		return tmp.elements();
	}

	public String getName() {
		return name;
	}
}
