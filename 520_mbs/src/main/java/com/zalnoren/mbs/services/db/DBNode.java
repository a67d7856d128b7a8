package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * A node of a {@link DB}, addressed by its path. It is valid while a node exists at that path;
 * setting its value creates it.
 */
public interface DBNode {

	/** Whether a node exists at this path. */
	boolean isValid();

	/** The last name of the path. */
	String getName();

	/** The type of the value (see {@link DB}), -1 when the node does not exist. */
	byte getType();

	/** The value, or null (an Externalizable value comes back in its written form, byte[]). */
	Object getValue();

	/** Reads the Externalizable value into the given object and returns it. */
	Object getValue(Externalizable value) throws IOException;

	/** The value as an int (0 when there is none). */
	int getIntValue();

	/** The value as a long (0 when there is none). */
	long getLongValue();

	/** Sets a long value (type 8). */
	void setValue(long value) throws IOException;

	/** Sets the value with the given type. */
	void setValue(Object value, int type) throws IOException;

	/** The first child node, or null. */
	DBNode firstChild();

	/** The next node under the same parent, or null. */
	DBNode next();

	/** The child node of that name, or null. */
	DBNode find(String name);

	/** Deletes this node with all its children. */
	void delete() throws IOException;
}
