/*
 * Describes the boolean switches shown for a bundle's logging configuration, one per class or one
 * per tag depending on isPerTag, with the name and PID taken from the LogBundleInfo. The attribute
 * lists come from LogBundleInfoUtil, after which the first two entries get the bundle's debug and
 * debug-dump keys as ids. AttrDef is a plain boolean attribute whose id equals its name. AttrDefEx
 * adds a separate, writable id and a description.
 */
package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Meta object class definition.
 * Object instance of current class will be created by {@link LoggerMetaTypePovider} class.
 */
class ObjectClassDef implements ObjectClassDefinition {
	private final LogBundleInfo bli;
	private final boolean isPerTag;

	ObjectClassDef(LogBundleInfo lbi, boolean isPerTag) {
		this.bli = lbi;
		this.isPerTag = isPerTag;
	}

	public static class AttrDef implements AttributeDefinition {
		final protected String name;

		AttrDef(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getID() {
			return name;
		}

		public String getDescription() {
			return null;
		}

		/**
		 * Cardinality 0 marks a single value, not an array or vector.
		 */
		public int getCardinality() {
			return 0;
		}

		public int getType() {
			return AttributeDefinition.BOOLEAN;
		}

		public String[] getOptionValues() {
			return null;
		}

		public String[] getOptionLabels() {
			return null;
		}

		/**
		 * An empty string tells the metatype service that the value is valid, so every input is
		 * accepted.
		 */
		public String validate(String value) {
			return "";
		}

		public String[] getDefaultValue() {
			return new String[] { "false" };
		}
	}

	public static class AttrDefEx extends AttrDef {
		/**
		 * Public and mutable so the attribute builders below can replace it after creation.
		 */
		public String id;
		final private String desc;

		public AttrDefEx(String id, String desc, String name) {
			super(name);
			this.id = id;
			this.desc = desc;
		}

		public String getName() {
			return name;
		}

		public String getID() {
			return id;
		}

		public String getDescription() {
			return desc;
		}
	}

	public String getName() {
		if (isPerTag) {
			return bli.tagsConfigHumanFriendlyName;
		}
		return bli.classesConfigHumanFriendlyName;
	}

	public String getID() {
		if (isPerTag) {
			return bli.pidPerTag;
		}
		return bli.pidPerClass;
	}

	public String getDescription() {
		return null;
	}

	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		if (isPerTag) {
			return getPerTagAttributes(filter);
		}
		return getPerClassAttributes(filter);
	}

	private AttributeDefinition[] getPerTagAttributes(int filter) {
		// Every attribute is reported as required, so a request for optional ones gets null, and
		// REQUIRED and ALL get the same list.
		if (filter == ObjectClassDefinition.OPTIONAL) {
			return null;
		}
		AttributeDefinition[] defs = null;
		ArrayList<AttributeDefinition> definitions = LogBundleInfoUtil.getTagsAttributeDef(bli.tags);
		defs = new AttributeDefinition[definitions.size()];
		// After conversion, the first two entries, which must be AttrDefEx, get the bundle's
		// ENABLE_DEBUG and ENABLE_DEBUG_DUMP keys as their ids.
		defs = definitions.toArray(defs);
		((AttrDefEx) defs[0]).id = bli.ENABLE_DEBUG;
		((AttrDefEx) defs[1]).id = bli.ENABLE_DEBUG_DUMP;
		return defs;
	}

	private AttributeDefinition[] getPerClassAttributes(int filter) {
		if (filter == ObjectClassDefinition.OPTIONAL) {
			return null;
		}
		AttributeDefinition[] defs = null;
		ArrayList<AttributeDefinition> definitions = LogBundleInfoUtil.getClassAttributeDef(bli.meta);
		defs = new AttributeDefinition[definitions.size()];
		// Same as the per-tag case, but built from the class metadata map.
		defs = definitions.toArray(defs);
		((AttrDefEx) defs[0]).id = bli.ENABLE_DEBUG;
		((AttrDefEx) defs[1]).id = bli.ENABLE_DEBUG_DUMP;
		return defs;
	}

	public InputStream getIcon(int size) throws IOException {
		return null;
	}
}
