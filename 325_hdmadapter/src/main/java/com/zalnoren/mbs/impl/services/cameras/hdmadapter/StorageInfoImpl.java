/*
 * Wraps a back-end RecordStorageInfo as a home-device StorageInfo, returning its description, PID
 * and type unchanged on each call.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.StorageInfo;

public final class StorageInfoImpl
	implements StorageInfo {

	/**
	 * Read on every call; no value is copied.
	 */
	private RecordStorageInfo storageInfo;

	public StorageInfoImpl(RecordStorageInfo storageInfo) {
		this.storageInfo = storageInfo;
	}

	/**
	 * @see StorageInfo#getDescription()
	 */
	public String getDescription() {
		return storageInfo.getDescription();
	}

	/**
	 * @see StorageInfo#getPID()
	 */
	public String getPID() {
		return storageInfo.getPID();
	}

	/**
	 * @see StorageInfo#getType()
	 */
	public String getType() {
		return storageInfo.getType();
	}

}
