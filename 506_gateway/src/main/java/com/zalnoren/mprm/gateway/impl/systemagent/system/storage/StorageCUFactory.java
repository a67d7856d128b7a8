/*
 * Presents each file system root of this machine as a read-only control unit whose id is the
 * root's path, all under the one parent unit passed in. Units are not cached: each lookup scans
 * File.listRoots() again, so a root that goes away stops resolving. State queries go through
 * getControlUnit to a new StorageControlUnit, which reads the sizes from the File when they are
 * asked for.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.storage;

import java.io.File;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * The storage control units: one a file system root of this machine, its id the root's path, with
 * the state variables storage.path, total.space, free.space and usable.space (bytes, as Long).
 * Storages are read-only: no actions, no creation or destruction.
 */
public class StorageCUFactory implements ControlUnitFactory {

	public static final String CU_TYPE = "storageinfo";

	private final StorageManagerControlUnit parentCU;

	public StorageCUFactory(StorageManagerControlUnit parentCU) {
		this.parentCU = parentCU;
	}

	public void setControlUnitCallback(CUAdminCallback adminCallback) {
	}

	public ControlUnit getControlUnit(String controlUnitID) {
		// An id that is not the path of a current root gives null here; queryStateVariable turns
		// that null into an IllegalArgumentException.
		File root = root(controlUnitID);
		return root == null ? null : new StorageControlUnit(root);
	}

	public String[] getControlUnits(String parentControlUnitType, String parentControlUnitID) {
		// All storages share the one parent, so every root is listed whatever parent type and id
		// are asked for.
		return listControlUnits();
	}

	public String[] listControlUnits() {
		// For example, with roots C:\ and D:\ the ids are "C:\" and "D:\".
		File[] roots = File.listRoots();
		String[] ids = new String[roots.length];
		for (int i = 0; i < roots.length; i++) {
			ids[i] = roots[i].getPath();
		}
		return ids;
	}

	public String[] findControlUnits(String finderID, Object arguments) throws Exception {
		// The finder id and arguments are ignored, so any search returns every root.
		return listControlUnits();
	}

	public String[] getParents(String childControlUnitID, String parentControlUnitType) {
		// The answer is the same single parent for any child id or parent type.
		return new String[] { parentCU.getId() };
	}

	public Object queryStateVariable(String controlUnitID, String stateVariableID) {
		ControlUnit cu = getControlUnit(controlUnitID);
		if (cu == null) throw new IllegalArgumentException("Unknown storage: " + controlUnitID);
		return cu.queryStateVariable(stateVariableID);
	}

	public Object invokeAction(String controlUnitID, String actionID, Object arguments) throws Exception {
		throw new UnsupportedOperationException("Storages have no actions");
	}

	public String createControlUnit(String constructorID, Object arguments) throws Exception {
		throw new UnsupportedOperationException("Storages can't be created");
	}

	public void destroyControlUnit(String controlUnitID) throws Exception {
		throw new UnsupportedOperationException("Storages can't be destroyed");
	}

	private static File root(String id) {
		File[] roots = File.listRoots();
		// Matching is exact string equality with getPath(), so case and separators must be the
		// same as in the listed id.
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].getPath().equals(id)) return roots[i];
		}
		return null;
	}

	/** One storage: a file system root. */
	static class StorageControlUnit implements ControlUnit {

		private final File root;

		StorageControlUnit(File root) {
			this.root = root;
		}

		public String getId() {
			return root.getPath();
		}

		public String getType() {
			return CU_TYPE;
		}

		public Object queryStateVariable(String varID) {
			// Variable ids match ignoring case. Each size is read from the root on every query and
			// returned as a Long number of bytes.
			if ("storage.path".equalsIgnoreCase(varID)) return root.getPath();
			if ("total.space".equalsIgnoreCase(varID)) return new Long(root.getTotalSpace());
			if ("free.space".equalsIgnoreCase(varID)) return new Long(root.getFreeSpace());
			if ("usable.space".equalsIgnoreCase(varID)) return new Long(root.getUsableSpace());
			// An unknown variable id throws rather than returning null.
			throw new IllegalArgumentException("Unknown state variable: " + varID);
		}

		public Object invokeAction(String actionID, Object argument) throws Exception {
			return null;
		}
	}
}
