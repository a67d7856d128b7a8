package com.hg.osgi.fwk.database.storage.items;

/**
 * Enumerated type information for configuring and populating a StorageSet.
 * Indeed, a StorageSet must store the same samples, the same type of data,
 * just like a column in a RDBMS.
 */
public enum StorageItemType {

	/**
	 * The int codes are matched by getEnum; changing one makes values that were stored under the
	 * old code map to a different type or to null.
	 */
	BOOLEAN(	0),
	STRING(		1),
	NUMERICAL(	2),
	MULTINUMERICAL(3),
	MAP(		4);
	
	private int intValue;

	private StorageItemType(int _intValue) {
		this.intValue = _intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public static StorageItemType getEnum(int value) {
		for(StorageItemType sampleKind : StorageItemType.values()) {
			if(sampleKind.getIntValue() == value)
				return sampleKind;
		}
		
		// Returns null, not an exception, for an unknown code; callers must check for it.
		return null;
	}

}
