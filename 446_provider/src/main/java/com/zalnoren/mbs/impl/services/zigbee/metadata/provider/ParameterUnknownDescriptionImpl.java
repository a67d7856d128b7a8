package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

/**
 * A command parameter is unknown when it doesn't match any of the defined parameter types. In this
 * case no name and size are available (and defined respectively)
 *
 */
public class ParameterUnknownDescriptionImpl extends ParameterDescriptionImpl {

    /** 
     * Constructs and instance of <code>ParameterUnknownDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     */
    ParameterUnknownDescriptionImpl(CommandDescriptionImpl command) {
        // Used for parameters that match no known type; it adds no fields and writes only what the
        // superclass writes.
        super(command);
    }

    /**
     * Constructs and instance of <code>ParameterUnknownDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     * @param name The name of the parameter.
     */
    ParameterUnknownDescriptionImpl(CommandDescriptionImpl command, String name) {
        super(command, name);
    }

    /** 
     * {@inheritDoc}
     */
    public int getParameterType() {
        // 0 is the type code for unknown parameters; list items of this type are not rejected by
        // setParameterItem.
        return 0;
    }
}
