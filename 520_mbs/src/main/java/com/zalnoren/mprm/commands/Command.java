package com.zalnoren.mprm.commands;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command of the remote management's scripts, sent to a gateway: it has a type and travels as
 * the stream its {@link #writeObject(OutputStream)} writes and its {@link #readObject(InputStream)} reads.
 */
public interface Command {

	/** @return the command's type, e.g. "mprm.getfile" */
	String getType();

	/** Reads the command's fields from <code>in</code>. */
	void readObject(InputStream in) throws Exception;

	/** Writes the command's fields to <code>out</code>. */
	void writeObject(OutputStream out) throws Exception;
}
