package org.welnetra.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

/** Additional properties of AttributeDefinition that is limit values to be able to validate values. */
public interface AttributeDefinitionEx extends AttributeDefinition {

    // ---------- Members ----------

    /** The type POJO dictionary. */
    public static final int DICTIONARY = 100;

    /** Minimum possible value. */
    public static final String MINIMUM = "minValue";

    /** Maximum possible value. */
    public static final String MAXIMUM = "maxValue";

    /** Step between values. */
    public static final String STEP = "stepValue";

    /** Marks if the attribute won't be shown. */
    public static final String HIDDEN = "hidden";

    /** Marks if the attribute cannot be changed. */
    public static final String READ_ONLY = "readOnly";

    // ---------- Methods ----------

    /** Returns the extended properties of this attribute definition. */
    Dictionary getProperties();

    /** Returns the type of this attribute definition. */
    public int getType(String value);

    /** Check if values are accepted by this attribute definition. */
    public String[] validate(String values[]);

    /** Returns the default value of this attribute definition. */
    public String[] getDefaultValue();

    /** Returns all modifiers specified in the metadata definition. */
    public String[] getModifierKeys();

    /** Returns a modifier specified in the metadata definition. */
    public String getModifier(String modifierKey);

}
