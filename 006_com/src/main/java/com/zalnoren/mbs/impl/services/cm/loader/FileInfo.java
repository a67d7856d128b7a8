package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Information about a configuration file cached by {@link ConfigLoader}
 */
public final class FileInfo implements Externalizable {

	/**
	 * Empty string written for a missing <code>fpid</code> 
	 */
	private static final String EMPTY = ""; 
	
	/**
	 * File path
	 */
	File path;
	
	/**
	 * File PID stored in {@link org.osgi.service.cm.ConfigurationAdmin}
	 */
	String pid;
	/**
	 * File factory PID stored in {@link org.osgi.service.cm.ConfigurationAdmin}
	 */
	String fpid;
	
	/**
	 * Default constructor
	 */
	public FileInfo() {
	}
	
	/**
	 * Reads a serialized {@link FileInfo} object
	 * 
	 * @param is the input stream
	 * @throws Exception
	 * 
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public final void readObject(InputStream is) throws Exception {
		path = new File(PDataStream.readUTF(is));
		pid = PDataStream.readUTF(is);
		fpid = PDataStream.readUTF(is);
		// An empty string is read back as a null fpid, so a factory PID can never be the empty
		// string.
		if(fpid.length() == 0) {
			fpid = null;
		}
	}
	
	/**
	 * Writes this object to the specified output stream.
	 * 
	 * @param os the output stream
	 * @throws Exception
	 * 
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public final void writeObject(OutputStream os) throws Exception {
		// The path is written in absolute form, and fileCache keys are also absolute paths.
		PDataStream.writeUTF(path.getAbsolutePath(), os);
		PDataStream.writeUTF(pid, os);
		PDataStream.writeUTF((fpid == null ? EMPTY : fpid), os);
	}
}
