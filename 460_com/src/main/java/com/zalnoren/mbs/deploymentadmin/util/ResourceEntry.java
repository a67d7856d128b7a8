/*
 * Describes one resource of a deployment package from its manifest attributes. init pulls the
 * name, the resource processor pid and the missing flag out of the attribute dictionary, and
 * getHeader reads any other attribute. The optional jar entry supplies the certificates, and
 * readObject and writeObject store and restore the fields in one fixed order.
 */
package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.jar.JarEntry;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceEntry implements Serializable , DPConstants {

	String name;
	protected String pid;
	protected boolean missing;
	protected Dictionary resourceAttributes;

	/**
	 * This stays null when the entry is built from attributes alone, which makes both certificate
	 * getters return null.
	 */
	private JarEntry jarEntry;
	public static final long serialVersionUID = 1L;

	public ResourceEntry() {
	}

	public ResourceEntry( final Dictionary resourceAttributes , 
			final JarEntry jarEntry ){
		this.resourceAttributes = resourceAttributes;
		this.jarEntry = jarEntry;
		init();
	}

	public ResourceEntry( final Dictionary resourceAttributes ){
		this.resourceAttributes = resourceAttributes;
		init();
	}

	protected void init(){
		name = ( String ) resourceAttributes.get( "Name" );
		pid = ( String ) resourceAttributes.get( "Resource-Processor" );
		final String missingValue = ( String ) resourceAttributes.get( "DeploymentPackage-Missing" );
		// Only the exact value true sets the flag; an absent header, TRUE or yes all leave it
		// false.
		missing = Boolean.TRUE.toString().equals( missingValue );
	}

	public String getName() {
		return name;
	}

	public boolean isMissing() {
		return missing;
	}

	public String getPid() {
		return pid;
	}

	public String getHeader( final String header ) {
		return ( String ) resourceAttributes.get( header );
	}

	/**
	 * Reads in the order writeObject writes: name, pid, missing flag, then the attribute table,
	 * which is copied into an ExternalizableDictionary. The jar entry is not stored, so a restored
	 * entry returns null from getCerts and getCertificates.
	 */
	public void readObject( final ObjectInputStream in ) throws IOException , 
			ClassNotFoundException {
		name = readString( in );
		pid = readString( in );
		missing = in.readBoolean();
		final Hashtable temp = ( Hashtable ) in.readObject();
		resourceAttributes = new ExternalizableDictionary();
		for ( final Enumeration tempKeys = temp.keys(); tempKeys.hasMoreElements(); ) {
			final Object nextKey = tempKeys.nextElement();
			final Object nextValue = temp.get( nextKey );
			resourceAttributes.put( nextKey , nextValue );
		}
	}

    public void writeObject( ObjectOutputStream out ) throws IOException {
    	writeString( out, name );
    	writeString( out, pid );
    	out.writeBoolean( missing );
    	out.writeObject( copyFromExternToHash( resourceAttributes ) );
    }

    /**
     * Copies the attributes into a plain Hashtable, the type that readObject casts the stored
     * object back to.
     */
    protected Hashtable copyFromExternToHash( final Dictionary attrs ) {
    	final Hashtable toSave = new Hashtable();
        for( Enumeration keys = attrs.keys(); keys.hasMoreElements(); ) {
        	Object nextKey = keys.nextElement();
        	Object nextValue = attrs.get( nextKey );
        	toSave.put( nextKey, nextValue );
        }
        return toSave;
    }

	public String[][] getCerts() {
		if ( jarEntry!= null ) {
			return jarEntry.getCerts();
		}
		return ( String[][] ) null;
	}

    public Certificate[] getCertificates() {
    	if ( jarEntry != null ) {
    		return jarEntry.getCertificates();
    	}
    	return null;
    }

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return NLS.fmt( Messages.TO_STRING,
			getName(), String.valueOf( isMissing() ), getPid() );
	}

    /**
     * Each string is stored as a presence flag, followed by its UTF text only when the string is
     * present, so null survives the round trip. writeString produces that layout.
     */
    public static String readString( final ObjectInputStream in ) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeString( final ObjectOutputStream out, final String string ) throws IOException {
        if( string != null ) {
            out.writeBoolean( true );
            out.writeUTF( string );
        } else {
            out.writeBoolean( false );
        }
    }
}
