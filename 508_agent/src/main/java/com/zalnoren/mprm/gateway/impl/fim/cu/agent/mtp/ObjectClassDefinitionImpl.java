/*
 * Holds the metatype description of one PID: a growable list of attributes, optional input and
 * output parameter lists, optional child definitions and an icon path. After construction, the
 * protected setters and setProperty append generated attributes (parent types, super type, a
 * placeholder carrying properties) to the attribute list, so later reads include them.
 * getAttributeDefinitions chooses among the three lists by filter code, getAttributeDefinition
 * searches only the attribute list, and getObjectClassDefinition searches only the direct
 * children. getID and getPID both return the same pid.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.DesignateObject;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class ObjectClassDefinitionImpl implements ObjectClassDefinitionEx {

	private static final String ACTION_INVISIBLE_PROPERTY = "action.invisible";
	private static final String MODIFIER_LOAD = "load";

	private final String pid;
	private final String name;
	private final String description;
	private final List<AttributeDefinition> attributeDefinitions;
	private final List<ObjectClassDefinitionImpl> objectClassDefinitions;
	private List<AttributeDefinition> inputDefinitions;
	private List<AttributeDefinition> outputDefinitions;
	private String iconPath;

	public ObjectClassDefinitionImpl(String pid, String name, String description, AttributeDefinitionEx[] attributeDefinitions, ObjectClassDefinitionImpl[] objectClassDefinitions) {
		this.pid = pid;
		this.name = name;
		this.description = description;
		// The copy into an ArrayList is needed because setParentTypes, setSuperType and
		// setProperty add to this list, and a bare Arrays.asList view is fixed-size and would
		// throw UnsupportedOperationException; null becomes an empty list, so filter 1 returns an
		// empty array, not null.
		this.attributeDefinitions = attributeDefinitions != null ? new ArrayList<AttributeDefinition>(Arrays.asList(attributeDefinitions)) : new ArrayList<AttributeDefinition>();
		// Null is kept as null here, and both child lookups check for it.
		this.objectClassDefinitions = objectClassDefinitions != null ? Arrays.asList(objectClassDefinitions) : null;
	}

	protected void setInputParameters(AttributeDefinition[] definitions) {
		// Passing null clears the inputs, so filter 3 then returns null and ALL skips them.
		this.inputDefinitions = definitions != null ? Arrays.asList(definitions) : null;
	}

	protected void setOutputParameters(AttributeDefinition[] definitions) {
		this.outputDefinitions = definitions != null ? Arrays.asList(definitions) : null;
	}

	/**
	 * parentTypes must not be null. Cardinality MAX_VALUE allows any number of values, and the
	 * copy keeps later changes to the caller's array out of the default. A second call adds
	 * another entry with the same ID, and getAttributeDefinition finds only the first.
	 */
	protected AttributeDefinitionImpl setParentTypes(String[] parentTypes) {
		AttributeDefinitionImpl parentTypeDefinition = new AttributeDefinitionImpl("mbs.control.parent.type", "mbs.control.parent.type", AttributeDefinition.STRING);
		parentTypeDefinition.setCardinality(Integer.MAX_VALUE);
		String[] copy = new String[parentTypes.length];
		System.arraycopy(parentTypes, 0, copy, 0, parentTypes.length);
		parentTypeDefinition.setDefaultValue(copy);
		attributeDefinitions.add(parentTypeDefinition);
		return parentTypeDefinition;
	}

	/**
	 * Cardinality 1 holds exactly the one type, and the version goes on the attribute as a
	 * property, not on the class.
	 */
	protected AttributeDefinitionImpl setSuperType(String type, String version) {
		AttributeDefinitionImpl superTypeDefinition = new AttributeDefinitionImpl("Super Type", "super", AttributeDefinition.STRING);
		superTypeDefinition.setCardinality(1);
		superTypeDefinition.setDefaultValue(new String[] { type });
		superTypeDefinition.setProperty("mbs.control.version", version);
		attributeDefinitions.add(superTypeDefinition);
		return superTypeDefinition;
	}

	public void setProperty(String name, String value) {
		// Properties are kept on a placeholder "nop" attribute definition,
		// created on first use.
		AttributeDefinitionImpl nopDefinition = (AttributeDefinitionImpl) getAttributeDefinition("nop");
		if (nopDefinition == null) {
			nopDefinition = new AttributeDefinitionImpl("NOP", "nop", AttributeDefinition.STRING);
			attributeDefinitions.add(nopDefinition);
		}
		nopDefinition.setProperty(name, value);
	}

	public void makeInvisible() {
		// Marks the first input parameter, or if there are none, the first output parameter. For
		// example, with an empty input list and outputs [a, b], only a gets action.invisible=true;
		// with neither list, nothing is marked.
		AttributeDefinitionImpl def = (AttributeDefinitionImpl) (this.inputDefinitions != null && !this.inputDefinitions.isEmpty() ? this.inputDefinitions.get(0) : (this.outputDefinitions != null && !this.outputDefinitions.isEmpty() ? this.outputDefinitions
				.get(0) : null));
		if (def != null) {
			def.setProperty(ACTION_INVISIBLE_PROPERTY, Boolean.TRUE.toString());
		}
	}

	public void setIcon(String path) {
		this.iconPath = path;
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return pid;
	}

	public String getDescription() {
		return description;
	}

	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		// 3 selects input parameters, 4 output parameters, 1 the attributes
		if (filter == 3) {
			return attributeDefinitionsToArray(this.inputDefinitions);
		}
		if (filter == 4) {
			return attributeDefinitionsToArray(this.outputDefinitions);
		}
		if (filter == 1) {
			return attributeDefinitionsToArray(this.attributeDefinitions);
		}
		// ALL is the ObjectClassDefinition constant; any other code, including OSGi's OPTIONAL
		// (2), returns null.
		if (filter == ALL) {
			// A fresh list, filled with inputs, then outputs, then attributes, leaves the stored
			// lists untouched; null lists are skipped.
			List<AttributeDefinition> all = new ArrayList<AttributeDefinition>();
			addDefinitions(all, this.inputDefinitions);
			addDefinitions(all, this.outputDefinitions);
			addDefinitions(all, this.attributeDefinitions);
			return attributeDefinitionsToArray(all);
		}
		return null;
	}

	/**
	 * size is ignored. Class.getResourceAsStream resolves the path relative to this class's
	 * package unless it starts with "/", returns null if nothing is found, and leaves closing the
	 * stream to the caller.
	 */
	public InputStream getIcon(int size) throws IOException {
		if (this.iconPath != null) {
			InputStream icon = getClass().getResourceAsStream(iconPath);
			return icon;
		}
		return null;
	}

	// ObjectClassDefinitionEx

	public AttributeDefinition getAttributeDefinition(String id) {
		for (AttributeDefinition ad : attributeDefinitions) {
			// The first match wins, and every attribute must have a non-null ID or this throws
			// NullPointerException.
			if (ad.getID().equals(id)) {
				return ad;
			}
		}
		return null;
	}

	public String[] getModifierKeys() {
		return new String[] { MODIFIER_LOAD };
	}

	public String getModifier(String key) {
		if (MODIFIER_LOAD.equals(key)) {
			// Only "load" has a value, always "true"; any other key returns null.
			return Boolean.TRUE.toString();
		}
		return null;
	}

	public ObjectClassDefinition getObjectClassDefinition(String id) {
		if (objectClassDefinitions == null) {
			return null;
		}
		// Only direct children are searched, not their own children.
		for (ObjectClassDefinition ocd : objectClassDefinitions) {
			if (ocd.getID().equals(id)) {
				return ocd;
			}
		}
		return null;
	}

	public ObjectClassDefinition[] getObjectClassDefinitions() {
		return objectClassDefinitions != null ? objectClassDefinitions.toArray(new ObjectClassDefinition[objectClassDefinitions.size()]) : null;
	}

	public DesignateObject getObject() {
		return null;
	}

	public String getPID() {
		return pid;
	}

	// ***** Internal *****
	
	private static void addDefinitions(List target, List source) {
		if (source != null) {
			target.addAll(source);
		}
	}

	public String toString() {
		return "ObjectClassDefinitionImpl [pid=" + pid + ", name=" + name + ", description=" + description + ", attributeDefinitions=" + attributeDefinitions + ", objectClassDefinitions="
				+ objectClassDefinitions + ", inputDefinitions=" + inputDefinitions + ", outputDefinitions=" + outputDefinitions + ", iconPath=" + iconPath + "]";
	}

	private AttributeDefinition[] attributeDefinitionsToArray(List<AttributeDefinition> attributeDefinitions) {
		// A null list yields a null array, not an empty one, so callers must tell "unset" apart
		// from "empty".
		return attributeDefinitions != null ? attributeDefinitions.toArray(new AttributeDefinition[attributeDefinitions.size()]) : null;
	}
}
