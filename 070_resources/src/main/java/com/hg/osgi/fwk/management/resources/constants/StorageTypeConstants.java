/*
 * Storage location codes backing the StorageType enum values and the storage type property
 * choices.
 */
package com.hg.osgi.fwk.management.resources.constants;

public class StorageTypeConstants {

	public static final String FILESYSTEM = "FILESYSTEM";
	public static final String DRIVE = "DRIVE";

	private StorageTypeConstants() {
	}
}
