/*
 * Presents an org.welnetra object class definition to callers that expect the com.zalnoren
 * interface. Simple getters pass through unchanged. The attribute arrays, keyed by filter, and the
 * nested definition array are built once under this object's lock and cached, so later calls
 * return the same array instance. Lookups by id are wrapped again on every call, and the designate
 * object is copied into a new com.zalnoren instance.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Exposes an org.welnetra ObjectClassDefinitionEx through the com.zalnoren interface,
 * wrapping its attribute definitions and nested object class definitions.
 *
 */

class OCDBackwardWrapper implements ObjectClassDefinitionEx {
	/**
	 * Calls pass straight to this org.welnetra definition, and its attribute and nested definitions
	 * come back wrapped in the com.zalnoren types.
	 */
	private org.welnetra.services.metatype.ObjectClassDefinitionEx ocdEx;

	/**
	 * Set on the first call to getObjectClassDefinitions that gets a non-null array; while the
	 * delegate returns null this stays null and the delegate is asked again on every call.
	 */
	private ObjectClassDefinition[] nested = null;
	/**
	 * Maps a boxed filter value to its wrapped array; only filters that produced a non-null array
	 * are stored, and the map is only touched inside the synchronized getAttributeDefinitions.
	 */
	private Map attributeCache = new HashMap(4);

	OCDBackwardWrapper(org.welnetra.services.metatype.ObjectClassDefinitionEx ocdEx) {
		this.ocdEx = ocdEx;
	}

	public String getName() {
		return this.ocdEx.getName();
	}

	public String getID() {
		return this.ocdEx.getID();
	}

	public String getDescription() {
		return this.ocdEx.getDescription();
	}

	public synchronized AttributeDefinition[] getAttributeDefinitions(int filter) {
		Integer key = new Integer(filter);
		AttributeDefinition[] attributes = (AttributeDefinition[])this.attributeCache.get(key);
		if (attributes != null) {
			return attributes;
		}

		// A null result is returned without caching, so the next call with the same filter asks
		// the delegate again.
		AttributeDefinition[] ads = this.ocdEx.getAttributeDefinitions(filter);
		if (ads == null) {
			return null;
		}

		attributes = new AttributeDefinition[ads.length];
		for (int i = 0; i < attributes.length; i++) {
			// Only extended definitions get an ADBackwardWrapper; plain ones are copied as they
			// are, e.g. three definitions of which two are extended give two wrappers and one
			// original.
			attributes[i] = (ads[i] instanceof org.welnetra.services.metatype.AttributeDefinitionEx) ? new ADBackwardWrapper((org.welnetra.services.metatype.AttributeDefinitionEx) ads[i]) : ads[i];
		}
		
		// Callers receive this cached array itself, so writing into it changes what later calls
		// with the same filter return.
		this.attributeCache.put(key, attributes);

		return attributes;
	}

	public InputStream getIcon(int size) throws IOException {
		return this.ocdEx.getIcon(size);
	}

	public AttributeDefinition getAttributeDefinition(String id) {
		AttributeDefinition ad = this.ocdEx.getAttributeDefinition(id);

		// Not cached, so every call creates a new wrapper and two results for the same id are not
		// identical objects.
		return ad instanceof org.welnetra.services.metatype.AttributeDefinitionEx ? new ADBackwardWrapper((org.welnetra.services.metatype.AttributeDefinitionEx) ad) : ad;
	}

	public String[] getModifierKeys() {
		return this.ocdEx.getModifierKeys();
	}

	public String getModifier(String key) {
		return this.ocdEx.getModifier(key);
	}

	public ObjectClassDefinition getObjectClassDefinition(String id) {
		ObjectClassDefinition ocd = this.ocdEx.getObjectClassDefinition(id);

		// Nested extended definitions are wrapped recursively, but only when they are reached, and
		// a new wrapper is made on each call.
		return ocd instanceof org.welnetra.services.metatype.ObjectClassDefinitionEx ? new OCDBackwardWrapper((org.welnetra.services.metatype.ObjectClassDefinitionEx) ocd) : ocd;
	}

	public synchronized ObjectClassDefinition[] getObjectClassDefinitions() {
		if (this.nested != null) {
			return this.nested;
		}

		ObjectClassDefinition[] ocds = this.ocdEx.getObjectClassDefinitions();
		if (ocds == null) {
			return null;
		}

		// The field is assigned before its elements are filled, but the lock keeps other callers
		// from reading it half built.
		this.nested = new ObjectClassDefinition[ocds.length];
		for (int i = 0; i < this.nested.length; i++)
			this.nested[i] = ocds[i] instanceof org.welnetra.services.metatype.ObjectClassDefinitionEx ? new OCDBackwardWrapper((org.welnetra.services.metatype.ObjectClassDefinitionEx) ocds[i]) : ocds[i];

		return this.nested;
	}

	public DesignateObject getObject() {
		org.welnetra.services.metatype.DesignateObject dobj = this.ocdEx.getObject();
		if (dobj == null) {
			return null;
		}

		// Copies the fields into the com.zalnoren type. The attributes reference is shared, not
		// copied, so changes to it are seen through both objects.
		DesignateObject result = new DesignateObject(dobj.bundle, dobj.factoryPid, dobj.optional, dobj.merge, dobj.factory);
		result.attributes = dobj.attributes;

		return result;
	}

	public String getPID() {
		return this.ocdEx.getPID();
	}
}
