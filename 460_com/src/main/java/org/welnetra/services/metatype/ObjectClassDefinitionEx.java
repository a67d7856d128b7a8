package org.welnetra.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * ObjectClassDefinition implementation adjusted for creation on a network
 * client. It also provides additional methods that aren't standard according
 * to MetaTypes.
 *
 * @see org.welnetra.services.metatype.AttributeDefinitionEx
 */
public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

    // ---------- Members ----------

    /**
     * Super definition pid. ObjectClassDefinition extends already another
     * ObjectClassDefinition in the same metadata.
     */
    public final static String SUPER = "super";

    /**
     * Attribute definition should be used for fields that data flows into
     * configuration.
     */
    public final static int INPUT = 3;

    /**
     * Attribute definition should be used for fields that data flows out
     * of the configuration.
     */
    public final static int OUTPUT = 4;

    // ---------- Methods ----------

    /** Returns attribute definition. */
    public AttributeDefinition getAttributeDefinition(String id);

    /** Returns all modifiers specified in the metadata definition. */
    public String[] getModifierKeys();

    /** Returns a modifier specified in the metadata definition. */
    public String getModifier(String modifierKey);

    /** Returns object class definition. */
    public ObjectClassDefinition getObjectClassDefinition(String id);

    /** For Designate elements natural ordering in file is preserved as given here. */
    public ObjectClassDefinition[] getObjectClassDefinitions();

	/** Returns the designate element. */
	public DesignateObject getObject();

	/** Returns the PID. */
	public String getPID();

}
