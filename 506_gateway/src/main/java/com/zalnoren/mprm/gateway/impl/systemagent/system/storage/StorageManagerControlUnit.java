package com.zalnoren.mprm.gateway.impl.systemagent.system.storage;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * Fixed root unit with ID "Storage Info", the parent of every storage control unit. It has no
 * actions or state variables.
 */
public class StorageManagerControlUnit implements ManagedControlUnit {

	public static final String CU_ID = "Storage Info";
	public static final String CU_TYPE = "storageinforoot";

	public void setControlUnitCallback(CUAdminCallback cuAdminCallback) {
	}

	public String getId() {
		// Fixed id; StorageCUFactory.getParents returns it as the parent of every storage.
		return CU_ID;
	}

	public String getType() {
		return CU_TYPE;
	}

	public Object invokeAction(String actionID, Object args) throws Exception {
		return null;
	}

	public Object queryStateVariable(String varID) {
		// Null for every state variable.
		return null;
	}
}
