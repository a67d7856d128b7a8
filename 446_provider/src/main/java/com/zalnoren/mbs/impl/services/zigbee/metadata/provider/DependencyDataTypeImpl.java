/*
 * Resolves the data type of a command parameter from the already-parsed value of another
 * parameter. getDataType takes the dependency parameter from the entry description and requires it
 * to be an entry of parameter type 3 or 4 with a non-container data type. It then looks up that
 * parameter's parsed value in the supplied map and returns it as an int type code, throwing
 * ZigBeeException at each failed check.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyDataType;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;

import java.util.Map;

/**
 * Represents the internal implementation of DependencyDataType
 * 
 */
public class DependencyDataTypeImpl extends DependencyDescriptionImpl implements DependencyDataType {

    /**
     * Constructs the Dependency
     * 
     * @param command
     *            the command that defines the dependency
     */
    DependencyDataTypeImpl(CommandDescriptionImpl command) {
        super(0, command);
    }

    /**
     * dependencyValues is keyed by parameter description objects; the returned number is used as a
     * data type code.
     */
    public int getDataType(Map dependencyValues) throws ZigBeeException {
        // Check the dependencies.
        DependencyEntryDescription depEntry = getDependencyEntryDescription();
        ParameterDescriptionImpl depParameter = (ParameterDescriptionImpl) depEntry.getDependencyParameter();
        if (depParameter == null) {
            throw new ZigBeeException("Can't find dependency parameter \"" + depEntry.getName() + "\" in command-id=\""
                    + command.getIdentifier() + "\".");
        }

        // Check is dep-parameter ENTRY type.
        if (depParameter.getParameterType() != 3
                && depParameter.getParameterType() != 4) {
            // Only parameter types 3 and 4 are accepted as sources; any other type raises.
            throw new ZigBeeException("Dependency parameter \"" + depParameter.getName() + "\" in command-id=\""
                    + command.getIdentifier() + "\" can't be from container type.");
        }

        // Check is entry of simple data type. If so will be implicitly casted into int.
        ParameterEntryDescriptionImpl entryParameter = (ParameterEntryDescriptionImpl) depParameter;
        // Entries whose data type is a container cannot supply a single number and are rejected.
        if (DataTypes.isContainerType(entryParameter.getDataType())) {
            throw new ZigBeeException("Dependency parameter \"" + depParameter.getName() + "\" in command-id=\""
                    + command.getIdentifier() + "\" can't be from container type.");
        }

        // Implicitly casted objects.
        Object parsedValue = dependencyValues.get(entryParameter);
        // A missing key yields null, which also fails this check and raises.
        if (!(parsedValue instanceof Number)) {
            throw new ZigBeeException("Dependency parameter \"" + entryParameter.getName() + "\" in command-id=\""
                    + command.getIdentifier() + "\" must be a number.");
        }
        // intValue narrows wider numeric values to an int type code.
        return ((Number) parsedValue).intValue();
    }
}
