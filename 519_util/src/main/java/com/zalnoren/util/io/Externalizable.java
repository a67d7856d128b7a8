package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its own state to a stream and reads it back, usually field by field with
 * {@link PDataStream}. Implementations need a public no-argument constructor when they are read
 * back by class name.
 */
public interface Externalizable {

	/**
	 * Writes the state of this object.
	 *
	 * @param os the stream to write to
	 * @throws Exception if writing fails
	 */
	void writeObject(OutputStream os) throws Exception;

	/**
	 * Reads the state written by {@link #writeObject(OutputStream)} into this object.
	 *
	 * @param is the stream to read from
	 * @throws Exception if reading fails
	 */
	void readObject(InputStream is) throws Exception;
}
