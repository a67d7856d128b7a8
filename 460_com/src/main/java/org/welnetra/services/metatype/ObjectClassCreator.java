package org.welnetra.services.metatype;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Allows creating of ObjectClass instances from its descriptions.
 */
public interface ObjectClassCreator {

    /**
     * Returns automatic configuration data from a properties file.
     *
     * @param fileStream An input stream of a properties file containing
     * automatic configuration data.
     * @return the automatic configuration data, if the configuration data
     * is successfully loaded. <code>null</code> will be returned in the
     * following cases:
     * - the file is in unappropriate format
     * - the automatic configuration data is of an invalid type
     * @throws IllegalArgumentException - If the received InputStream
     * argument is <code>null</code>;
     */
    public Hashtable createAutoconfOCDs(InputStream fileStream);

    /**
     * Creates object class definitions from an XML description.
     */
    public Hashtable createOCDs(InputStream xmlDescription, int locale);

}
