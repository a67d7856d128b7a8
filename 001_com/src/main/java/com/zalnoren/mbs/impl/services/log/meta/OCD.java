package com.zalnoren.mbs.impl.services.log.meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Implementation of the {@link ObjectClassDefinition}
 */
public final class OCD implements ObjectClassDefinition {

    /** stores the id of this definition */
    private final String id;

    /** stores the name of this definition */
    private final String name;

    /** stores the description of this definition */
    private final String description;

	/** stores the {@link org.osgi.service.metatype.AttributeDefinition} for this definition */
	private List<AttributeDefinition> requiredDefinitions, optionalDefinitions;

	/**
	 * Creates an OCD object with specified arguments.
	 * @param id the object class definition id
	 * @param name the object class definition name
	 * @param description the object class definition description
	 */
	public OCD(final String id, final String name, final String description) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Adds the specified attribute definition to this object.
	 * @param def the attribute definition to add to this configuration definition
	 * @param required whether the added attribute definition is required or optional
	 */
	public void addAttributeDefinition(final AttributeDefinition def, final boolean required){
		// Lists are created lazily on first add, so either list may stay null;
		// getAttributeDefinitions treats a null list as empty.
		if(required){
			if(null == requiredDefinitions){
				requiredDefinitions = new LinkedList<AttributeDefinition>();
			}
			// Duplicates and null definitions are kept as given, in insertion order.
			requiredDefinitions.add(def);
		}else{
			if(null == optionalDefinitions){
				optionalDefinitions = new LinkedList<AttributeDefinition>();
			}
			optionalDefinitions.add(def);

		}
	}

	/**
	 * Returns the name of this configuration definition.
	 * @return name of this configuration definition
	 * */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the id of this configuration definition.
	 * @return id of this configuration definition
	 */
	public final String getID() {
		return id;
	}

	/**
	 * Returns the description of this configuration definition.
	 * @return the description of this configuration definition
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Returns the specified icon.
	 * @param size the size of this icon. Currently the argument is ignored.
	 * @return {@code null}.
	 */
	public final InputStream getIcon(final int size) throws IOException {
		// No icon is provided for any size.
		return null;
	}

	/**
	 * Returns the attribute definitions selected by the filter, required ones first.
	 * @param filter {@link ObjectClassDefinition#REQUIRED}, {@link ObjectClassDefinition#OPTIONAL} or both
	 * @return the selected definitions or {@code null} if there are none
	 * @see org.osgi.service.metatype.ObjectClassDefinition#getAttributeDefinitions(int)
	 */
	public AttributeDefinition[] getAttributeDefinitions(final int filter) {
		// The filter is a bit mask, so ALL (REQUIRED | OPTIONAL) selects both lists; a filter with
		// neither bit set selects nothing.
		final boolean hasRequiredDefs = requiredDefinitions != null && (filter & ObjectClassDefinition.REQUIRED) > 0;
		final boolean hasOptionalDefs = optionalDefinitions != null && (filter & ObjectClassDefinition.OPTIONAL) > 0;
		final int len = (hasRequiredDefs ? requiredDefinitions.size() : 0) + (hasOptionalDefs ? optionalDefinitions.size() : 0);

		// An empty selection yields null rather than an empty array.
		if(len == 0){
			return null;
		}

		// Required definitions fill the front of the array and optional ones follow, e.g. 2
		// required and 3 optional give indexes 0-1 and 2-4.
		final AttributeDefinition[] result = new AttributeDefinition[len];
		int index = 0;
		if(hasRequiredDefs){
			for (AttributeDefinition def : requiredDefinitions){
				result[index++] = def;
			}
		}
		if(hasOptionalDefs){
			for (AttributeDefinition def : optionalDefinitions){
				result[index++] = def;
			}
		}

		return result;
	}

}
