/*
 * Presents a com.zalnoren object class definition through the org.welnetra interface, the reverse
 * direction of OCDBackwardWrapper. Simple getters pass through unchanged. Arrays of attribute and
 * nested definitions are rewritten in place, with each extended element replaced by an ADExWrapper
 * or OCDWrapper. Nested definitions are only wrapped when a caller reaches them, and the designate
 * object is wrapped, not copied.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;

import java.io.IOException;
import java.io.InputStream;

import org.welnetra.services.metatype.DesignateObject;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/*
 * All methods defined in the ObjectClassDefinition and ObjectClassDefinitionEx
 * interfaces need to be implemented here
 */

class OCDWrapper implements ObjectClassDefinitionEx {
	/**
	 * Turns a com.zalnoren definition into the org.welnetra interface. Nothing is cached, so every call
	 * wraps the results again.
	 */
	private com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx ocdEx;

	OCDWrapper(com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx ocdEx) {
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

	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		AttributeDefinition[] ads = this.ocdEx.getAttributeDefinitions(filter);
		if (ads == null) {
			return null;
		}
		for (int i = 0; i < ads.length; i++) {
			if (ads[i] instanceof AttributeDefinitionEx) {
				// Writes into the array the delegate returned rather than into a copy, so if the
				// delegate hands out an array it keeps, that array now holds the wrappers. Plain
				// definitions stay as they are.
				ads[i] = new ADExWrapper((AttributeDefinitionEx) ads[i]);
			}
		}
		return ads;
	}

	public InputStream getIcon(int size) throws IOException {
		return this.ocdEx.getIcon(size);
	}

	public AttributeDefinition getAttributeDefinition(String id) {
		AttributeDefinition ad = this.ocdEx.getAttributeDefinition(id);

		return ad instanceof AttributeDefinitionEx
				? new ADExWrapper((AttributeDefinitionEx) ad) : ad;
	}

	public String[] getModifierKeys() {
		return this.ocdEx.getModifierKeys();
	}

	public String getModifier(String key) {
		return this.ocdEx.getModifier(key);
	}

	public ObjectClassDefinition getObjectClassDefinition(String id) {
		ObjectClassDefinition ocd = this.ocdEx.getObjectClassDefinition(id);

		// Only extended definitions are wrapped; a plain ObjectClassDefinition or null is returned
		// unchanged.
		return ocd instanceof com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx
				? new OCDWrapper(
						(com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) ocd)
				: ocd;
	}

	public ObjectClassDefinition[] getObjectClassDefinitions() {
		ObjectClassDefinition[] ocds = this.ocdEx.getObjectClassDefinitions();
		if (ocds == null) {
			return null;
		}
		for (int i = 0; i < ocds.length; i++) {
			if (ocds[i] instanceof com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) {
				// The array is rewritten in place here as well. Each wrapper delegates to its own
				// definition, so deeper levels are converted only when they are asked for.
				ocds[i] = new OCDWrapper(
						(com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) ocds[i]);
			}
		}
		return ocds;
	}

	public DesignateObject getObject() {
		com.zalnoren.mbs.services.metatype.DesignateObject dobj = this.ocdEx.getObject();

		// A null from the delegate stays null. Otherwise the object is wrapped rather than having
		// its fields copied, which is how the backward direction handles it.
		return dobj != null ? new DObjWrapper(dobj) : null;
	}

	public String getPID() {
		return this.ocdEx.getPID();
	}
}
