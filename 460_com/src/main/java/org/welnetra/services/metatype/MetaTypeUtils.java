package org.welnetra.services.metatype;

import java.util.Dictionary;

/** Service that provides useful metatype utilities. */
public interface MetaTypeUtils {

    // ---------- Members ----------

    /** The necessary validation action. */
    public final static int VALIDATE_SINGLE = 0;

    /** The necessary validation action. */
    public final static int VALIDATE_ALL = 2;

    // ---------- MetaDataManager related methods ----------

	/** Returns values of all definitions as an array of: integer code, String value. */
	public String[] getTypeAndString(Object value) throws IllegalArgumentException;

	/**
	 * Validates properties according to OCD as they will be stored in PID manager.
	 *
	 * @param action Value of VALIDATE_SINGLE | VALIDATE_ALL
	 * @return New properties that will be stored in PID manager
	 * @throws IllegalArgumentException For invalid values
	 */
	public Dictionary validateProperties(String pid, Dictionary properties, int action) throws IllegalArgumentException;

	/**
	 * Converts all values from String (that is format of metadata) to the real underlying data type.
	 * In addition it gives all data except for user-defined default values where the type is POJO.
	 * Never returns null.
	 */
	public Dictionary convertProperties (String pid, Dictionary properties) throws IllegalArgumentException;

}
