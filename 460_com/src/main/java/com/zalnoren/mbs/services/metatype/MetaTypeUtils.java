package com.zalnoren.mbs.services.metatype;

import java.util.Dictionary;
import java.util.List;

/**
 * This class is metatype module helper class. It is used to convert and validate
 * configuration properties according to their metadata. 
 */
public interface MetaTypeUtils {
    /**
     * Signals that all pids' attributes are needed. Corresponding to 
     * {@link #validateProperties(String, Dictionary, int)}.
     */
    public static final int VALIDATE_ALL = 0x02;

    /**
     * Signals that only single pid's attributes are needed. Corresponding to 
     * {@link #validateProperties(String, Dictionary, int)}.
     */
    public static final int VALIDATE_SINGLE = 0x00;
    
    /**
     * Converts the supplied properties.
     * 
     * @param pid
     *            pid that needs property type checking
     * @param properties
     *            with values that needs conversion
     * @return converted properties
     */
    public Dictionary<String, Object> convertProperties(String pid, Dictionary<String, Object> properties);
    

    /**
     * Converts the supplied properties.
     * 
     * @param pid the pid of the properties
     * @param properties the properties to convert
     * @param attributes the attributes to consider
     * @return the converted properties
     */
    public Dictionary convertPropertiesEager(String pid, 
        Dictionary properties, List attributes);
    
    /**
     * Extracts the type and string representations of an object.
     * 
     * @param obj -
     *            object from whom the type and strings are obtained.
     * @return the type and string representations of the object
     */
    public String[] getTypeAndString(Object obj);
    
    /**
     * Check supplied pid's attributes against these defined in the pid's
     * metadata.
     * <code>mode</code> is one of the following values :
     * <ul>
     * <li>{@link #VALIDATE_ALL}</li>
     * <li>{@link #VALIDATE_SINGLE}</li>
     * </ul>
     * 
     * @param pid
     *            the pid that is going to be validated
     * @param props
     *            with values that needs checking
     * @param mode
     *            of checking
     * @return invalid property mapping (attribute ID, message)
     */
    public Dictionary<String, String> validateProperties(String pid, Dictionary<String, Object> props, int mode);
}
