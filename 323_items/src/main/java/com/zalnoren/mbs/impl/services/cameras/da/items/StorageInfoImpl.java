/*
 * Read-only view of a RecordStorageInfo that passes the PID, type and description straight through
 * from the wrapped object.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.da.items.StorageInfo;

public class StorageInfoImpl implements StorageInfo{
	/**
	 * Set once in the constructor and never replaced.
	 */
	private RecordStorageInfo storageInfo;

	public StorageInfoImpl (RecordStorageInfo storageInfo) {
		this.storageInfo = storageInfo;
	}

	public String getPID () {
		return storageInfo.getPID ();
	}

	public String getType () {
		return storageInfo.getType ();
	}

	public String getDescription () {
		return storageInfo.getDescription ();
	}
}
