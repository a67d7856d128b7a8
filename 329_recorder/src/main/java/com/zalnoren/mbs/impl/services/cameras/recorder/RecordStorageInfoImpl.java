/*
 * Holds a record storage's PID, type and description, set only by the constructor and returned
 * unchanged by the getters; recordings use the PID to build their record IDs and copy PID and type
 * into their properties.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;

/**
 * Implementation of the {@link RecordStorageInfo} interface.
 * 
 */
final class RecordStorageInfoImpl implements RecordStorageInfo {
	
	private String pid;
	private String type;
	private String description;

	/**
	 * Arguments are stored as given, with no null checks, so a null passed here is what the
	 * matching getter returns.
	 */
	public RecordStorageInfoImpl(String pid, String type, String description) {
		this.pid = pid;
		this.type = type;
		this.description = description;
	}
	
	/**
	 * @see RecordStorageInfo#getPID()
	 */
	public String getPID() {
		return pid;
	}

	/**
	 * @see RecordStorageInfo#getType()
	 */
	public String getType() {
		return type;
	}

	/**
	 * @see RecordStorageInfo#getDescription()
	 */
	public String getDescription() {
		return description;
	} 
}
