package com.zalnoren.mbs.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Interface which extends the ZalnoRen OCD specification.
 */
public interface ObjectClassDefinitionEx extends ObjectClassDefinition {
      
    /**
     * ObjectClass/@super The pid of the ObjectClassDefinition from which this
     * one inherits.
     */
    public static final String SUPER = "super";
    
    /**
     * Specifies to obtain the input modifiers.
     * 
     * @see #getModifierKeys()
     * @see #getModifier(String)
     */
    public static final int INPUT = 0x3;
    
    /**
     * Specifies to obtain the output modifiers.
     * 
     * @see #getModifierKeys()
     * @see #getModifier(String)
     */
    public static final int OUTPUT = 0x4;
    
    /**
     * Returns the {@link ObjectClassDefinition} for the supplied ocd.
     * 
     * @param pid the object class definition id
     * @return the ocd from the id or null if not exists
     */
    public ObjectClassDefinition getObjectClassDefinition(String pid);
    
    /**
     * Returns the ocd childs from the supplied ocd.
     * 
     * @return the child ocds
     */
    public ObjectClassDefinition[] getObjectClassDefinitions();
    
    /**
     * Returns the designate data for the supplied ocd.
     * 
     * @return a designate reference for this ocd or null if there is no designate for this ocd
     */
    public DesignateObject getObject();
    
    /**
     * Return the pid of the <code>OCD</code>. This is needed when looking for either
     * factory or non factory <code>OCD</code>s.
     * @return the pid of the <code>OCD</code>
     */
    public String getPID();
    
    /**
     * Returns the {@link AttributeDefinition} for the supplied id.
     * 
     * @param id the attribute definition id
     * @return the <code>AttributeDefinition</code> or null if not exists
     */
    public AttributeDefinition getAttributeDefinition(String id);
    
    /**
     * Returns an available modifiers ids.
     * @return an array with the modifier ids or zero length array if there isn't any
     */
    public String[] getModifierKeys();    
    
    /**
     * Returns a modifier value for the supplied modifier id.
     * @param id the modifier id
     * @return a modifier value or null if there isn't
     */
    public String getModifier(String id);
}
