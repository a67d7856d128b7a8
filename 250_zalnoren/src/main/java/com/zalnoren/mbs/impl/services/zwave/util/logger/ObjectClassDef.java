/*
 * Describes a ManagedLogger's configuration to the OSGi metatype service as a list of boolean
 * attributes. There is one attribute per debug property name the logger holds, plus a master
 * enable switch and a console-dump switch. Each call builds fresh definitions whose names are read
 * from the logger when asked for.
 */
package com.zalnoren.mbs.impl.services.zwave.util.logger;

import com.zalnoren.mbs.services.zwave.util.logger.ManagedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

class ObjectClassDef implements ObjectClassDefinition {

	private final ManagedLogger managedLogger;

	ObjectClassDef(ManagedLogger managedLogger) {
		this.managedLogger = managedLogger;
	}

	/**
	 * Single-valued boolean attribute for the debug property at index j. Its name and ID are the
	 * same string, and its default is false.
	 */
	private class AttrDef implements AttributeDefinition {
		private final int j;

		/**
		 * NOTE: THIS CONSTRUCTOR SHOULD BE USED EXCLUSIVELY FOR SUBCLASSING/OVERRIDING
		 * Default constructor for override/subclassing.
		 */
		protected AttrDef() {
			this.j = 0;
		}

		private AttrDef(int j) {
			this.j = j;
		}

		public String getName() {
			return managedLogger.dbgPropsNames[j];
		}

		public String getID() {
			return managedLogger.dbgPropsNames[j];
		}

		public String getDescription() {
			return null;
		}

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
		 * An empty string reports the value as valid, so every value passes.
		 */
		public String validate(String value) {
			return "";
		}

		public String[] getDefaultValue() {
			return new String[]{"false"};
		}
	}

	private class AttrDefEx extends AttrDef {

		/**
		 * Public and mutable so that getAttributeDefinitions can replace the placeholder id after
		 * sorting.
		 */
		public String id;
		private final String desc;
		private final String name;

		public AttrDefEx(String id, String desc, String name) {
			this.id = id;
			this.desc = desc;
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getID() {
			return id;
		}

		public String getDescription() {
			return desc;
		}
	}

	public String getName() {
		return managedLogger.getHUMAN_FRIENDLY_NAME();
	}

	public String getID() {
		return managedLogger.getPID();
	}

	public String getDescription() {
		return null;
	}

	/**
	 * The filter argument is ignored, so every call returns the same set.
	 */
	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		synchronized (managedLogger.propChange) {
			// Leaves room for every debug property plus the two switches. For example, with 3
			// properties, slots 0-2 hold AttrDefs and slots 3-4 hold the switches.
			AttributeDefinition[] defs = new AttributeDefinition[managedLogger.dbgPropsCount + 2];
			for (int i = 0; i < managedLogger.dbgPropsCount; i++) {
				final int j = i;
				defs[i] = new AttrDef(j);
			}
			defs[defs.length - 2] = new AttrDefEx("1",
					"Enables the debugging. To enable debug at all you need to have this and one or more of the others set to true"
					, "Enable debug.");
			defs[defs.length - 1] = new AttrDefEx("2", "Print all debug.", "Enable debug to be printed in the console");
			// Sorting by ID moves the placeholder ids "1" and "2" to the front when every property
			// name compares greater than "2". The casts below rely on that order, then swap in the
			// real switch ids.
			Arrays.sort(defs, new Comparator() {

				public int compare(Object o1, Object o2) {
					AttributeDefinition a1 = (AttributeDefinition) o1;
					AttributeDefinition a2 = (AttributeDefinition) o2;
					return a1.getID().compareTo(a2.getID());
				}
			});

			((AttrDefEx) defs[0]).id = managedLogger.ENABLE_DEBUG;
			((AttrDefEx) defs[1]).id = managedLogger.ENABLE_DEBUG_DUMP;

			return defs;
		}
	}

	public InputStream getIcon(int size) throws IOException {
		return null;
	}
}
