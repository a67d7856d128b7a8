/*
 * Storage locations with their string codes, plus a lookup from a code string.
 */
package com.hg.osgi.fwk.management.resources.enums;

import com.hg.osgi.fwk.management.resources.constants.StorageTypeConstants;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Resources location : file system or drive
 * 
 */
public enum StorageType {
	FILESYSTEM(StorageTypeConstants.FILESYSTEM), DRIVE(StorageTypeConstants.DRIVE);

	private String type;

	@CoverageIgnore(reason = "trivial")
	private StorageType(String type) {
		this.type = type;
	}

	/**
	 * Null or exactly "FILESYSTEM" gives FILESYSTEM. Every other string, including "filesystem" or
	 * an unknown code, falls through to DRIVE.
	 */
	public static StorageType getStorageType(String contentType) {
		if (contentType == null || StorageTypeConstants.FILESYSTEM.equals(contentType)) {
			return FILESYSTEM;
		}
		return DRIVE;
	}

	public String getType() {
		return type;
	}
}
