package org.welnetra.services.metatype;

/**
 * Attribute that references an AttributeDefinition and contains the actual value.
 */
public class Attribute {

    /** ID of the AttributeDefinition. */
    public String adref;

    /** Actual value. */
    public Object content;
}
