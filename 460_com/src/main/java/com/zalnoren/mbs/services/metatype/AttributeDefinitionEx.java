package com.zalnoren.mbs.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * The AttributeDefinitionEx interface extends {@link org.osgi.service.metatype.AttributeDefinition}
 * interface with metadata attributes values validator and modifier keys functionality.
 * <p>
 * AttributeDefinitionEx instances are created by the Meta Type service as a result of
 * MetaTypeProvider.getObjectClassDefinition
 */
public interface AttributeDefinitionEx extends AttributeDefinition {

    /*
     * cardinality + 100 = Dictionary converted from String mapped to value [key,value,key,value,...]
     */
    int DICTIONARY = 100;

    /**
     * Keys of metadata entries, read through getProperties or getModifier.
     */
    String MINIMUM = "minValue";

    String MAXIMUM = "maxValue";

    String STEP = "stepValue";

    String HIDDEN = "hidden";

    String READ_ONLY = "readOnly";

    Dictionary<String, ?> getProperties();

    /**
     * Returns the type that belongs to the given property key.
     */
    int getType(String key);

    /**
     * Returns if the specified string values are valid for this attribute definition.
     *
     * @param valuesToValidate - the string values to validate
     *
     * @return String value of the error if the value not valid, or null otherwise
     *
     * @throws NullPointerException if valuesToValidate is null
     */
    String[] validate(String[] valuesToValidate);

    /**
     * Returns the default value of this attribute definition.
     */
    String[] getDefaultValue();

    /**
     * Returns modifier keys.
     */
    String[] getModifierKeys();

    /**
     * Returns modifier value for specified key.
     */
    String getModifier(String key);

    /**
     * The name of the enum class of an attribute of the enum type 101; null for other types.
     */
    default String getEnumType() {
        return null;
    }
}
