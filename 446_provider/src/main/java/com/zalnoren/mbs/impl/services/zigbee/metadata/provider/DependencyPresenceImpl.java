/*
 * Decides whether a parameter is present, given values already parsed for other parameters of the
 * same command. Evaluation starts at the rule's single entry or at its operation tree, which is
 * walked recursively with short-circuiting AND and OR and a single-operand NOT. Each leaf looks up
 * the parameter it names and fetches its parsed value from the map, keyed by that parameter
 * description. It then compares that value with the entry's value string, which is a literal, a
 * bit field, or one of the keywords analog, discrete, simple or container.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyOperationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyPresence;

import java.util.Arrays;
import java.util.Map;

public class DependencyPresenceImpl
	extends DependencyDescriptionImpl
	implements DependencyPresence 
{
	DependencyPresenceImpl(CommandDescriptionImpl command)
	{
		// dependency type 1: presence
		super(1, command);
	}

	/**
	 * An entry takes precedence over logic, and a rule with neither throws.
	 */
	public boolean isPresent(Map dependencyValues)
		throws ZigBeeException
	{
		DependencyEntryDescription depEntry = getDependencyEntryDescription();
		if (depEntry != null)
			return isPresent(depEntry, dependencyValues);
		
		DependencyOperationDescriptionImpl depLogic =
			(DependencyOperationDescriptionImpl)getDependencyLogicDescription();
		if (depLogic != null)
			return isPresent(depLogic, dependencyValues);
		
		throw new ZigBeeException("Dependency must dependency-entry or logical " +
				"operators sections (AND, OR, NOT).");
	}
	
	private boolean isPresent(DependencyOperationDescription depLogic, Map dependencyValues)
		throws ZigBeeException
	{
		DependencyEntryDescription[] depEntries = depLogic.getDependencyEntryDescriptions();
		DependencyOperationDescription[] depLogics = depLogic.getDependencyLogicDescriptions();
		
		int opType = depLogic.getOperatorType();
		// Operator codes 2, 4 and 8 are AND, OR and NOT, and any other code throws. An AND with no
		// operands yields true, and an OR with no operands yields false.
		switch (opType)
		{
		case 2: // AND
			if (depEntries != null)
			{
				for (int i = 0; i < depEntries.length; i++)
				{
					if (!isPresent(depEntries[i], dependencyValues))
						return false;
				}
			}
			if (depLogics != null)
			{
				for (int i = 0; i < depLogics.length; i++)
				{
					if (!isPresent(depLogics[i], dependencyValues))
						return false;
				}
			}
			return true;
		case 4: // OR
			if (depEntries != null)
			{
				for (int i = 0; i < depEntries.length; i++)
				{
					if (isPresent(depEntries[i], dependencyValues))
						return true;
				}
			}
			if (depLogics != null)
			{
				for (int i = 0; i < depLogics.length; i++)
				{
					if (isPresent(depLogics[i], dependencyValues))
						return true;
				}
			}
			return false;
		case 8: // NOT
			// NOT uses only the first entry, or the first nested node when there are no entries;
			// further operands are ignored.
			if (depEntries != null && depEntries.length != 0)
				return !isPresent(depEntries[0], dependencyValues);
			else
				return !isPresent(depLogics[0], dependencyValues);
		default:
			throw new ZigBeeException("Unsupported logical operation!");
		}
	}
	
	private boolean isPresent(DependencyEntryDescription depEntry, Map dependencyValues)
		throws ZigBeeException
	{
		// Resolved lazily by name through the entry; a name the command does not know gives null
		// and ends here with an exception.
		ParameterDescriptionImpl depParameter = (ParameterDescriptionImpl)depEntry.getDependencyParameter();
		if (depParameter == null)
		{
			throw new ZigBeeException("Can't find dependency parameter \"" + depEntry.getName() +
				"\" in command-id=\"" + command.getIdentifier() + "\".");
		}
		String dependencyValue = depEntry.getValue();
		if (dependencyValue == null)
		{
			throw new ZigBeeException("The value of dependency-entry is required for dependency type \"presence\"");
		}
		// parameter type 5: bytes
		if (depParameter.getParameterType() == 5)
		{
			// The value string is hex-decoded and compared element by element, so a missing map
			// value never matches a non-null decoded array.
			byte[] parsedValue = (byte[]) dependencyValues.get(depParameter);
			byte[] desiredValue = DataTypes.hexStringToBytes(dependencyValue);
			
			return Arrays.equals(desiredValue, parsedValue);
		}

		// parameter types 3 and 4 are handled as parameter entries
		if (depParameter.getParameterType() != 3 && depParameter.getParameterType() != 4)
		{
			throw new ZigBeeException("Dependency parameter \"" +
				depParameter.getName() + "\" in command-id=\"" + command.getIdentifier()
				+ "\" can't be from container type.");
		}

		// Only parameter types 3 and 4 reach this cast. Container data types are rejected next, so
		// every comparison below works on a scalar value.
		ParameterEntryDescriptionImpl entryParameter = (ParameterEntryDescriptionImpl) depParameter;
		if (DataTypes.isContainerType(entryParameter.getDataType()))
		{
			throw new ZigBeeException("Dependency parameter \"" + depParameter.getName() +
                    "\" in command-id=\"" + command.getIdentifier() + "\" can't be from container type.");
		}
		Object parsedValue = dependencyValues.get(entryParameter);
		
		// The keywords analog and discrete treat the parsed number as a data type code. Discrete
		// passes when DataTypes.isDescreteDataType holds for it, and analog passes when it does
		// not.
		boolean isAnalogDep = "analog".equals(dependencyValue);
		boolean isDiscreteDep = "discrete".equals(dependencyValue);
		if (isAnalogDep || isDiscreteDep)
		{
			if (!(parsedValue instanceof Number))
			{
				throw new ZigBeeException("Dependency parameter \"" + entryParameter.getName() + "\" in command-id=\"" + command.getIdentifier() +
						"\" must be a number.");
			}
			boolean isDescreteDataType = DataTypes.isDescreteDataType(((Number)parsedValue).intValue());
			return isDiscreteDep ? isDescreteDataType : !isDescreteDataType;
		}
		
		// Same scheme for simple and container, using DataTypes.isContainerType on the parsed
		// number.
		boolean isSimpleTypeDep = "simple".equals(dependencyValue);
		boolean isContainerTypeDep = "container".equals(dependencyValue);
		if (isSimpleTypeDep || isContainerTypeDep)
		{
			if (!(parsedValue instanceof Number))
			{
				throw new ZigBeeException("Dependency parameter \"" + entryParameter.getName() + "\" in command-id=\"" + command.getIdentifier() +
						"\" must be a number.");
			}
			boolean isContainerType = DataTypes.isContainerType(((Number)parsedValue).intValue());
			return isContainerTypeDep ? isContainerType : !isContainerType;
		}
		
		// Any other value string is a literal, converted to the parameter's data type before
		// comparing.
		Object desiredValue = DataTypes.stringToType(dependencyValue, entryParameter.getDataType());
		
		int[] bitsPositions = depEntry.getBitsPositions();
		if (bitsPositions == null || bitsPositions.length == 0)
		{
			// Plain equals, so the converted object must be of the same class as the map value;
			// for example, an Integer never equals a Long.
			return desiredValue.equals(parsedValue);
		}
		else
		{
			if ((parsedValue instanceof Number) && (desiredValue instanceof Number))
			{
				Number numberValue = (Number)parsedValue;
				long longValue = numberValue.longValue();
				// two positions select a bit range, otherwise a single bit
				if (bitsPositions.length == 2)
				{
					// For positions 2 and 4 and a value of 22 (binary 10110): shifting right by 2
					// gives 5, and masking with (1 << 3) - 1 = 7 leaves 5. Any other length uses
					// only the first position and keeps one bit.
					longValue >>= bitsPositions[0];
					longValue &= ((1 << (bitsPositions[1] - bitsPositions[0] + 1)) - 1);
				}
				else
				{
					longValue >>= bitsPositions[0];
					longValue &= 1;
				}
				return longValue == ((Number)desiredValue).longValue();
			}
			else
			{
				throw new ZigBeeException("Dependency parameter \"" + entryParameter.getName() +
					"\" in command-id=\"" + command.getIdentifier() + "\" must be a number.");
			}
		}
	}
}
