/*
 * Translates a MeasureType into the StorageItemType used for storage, in a helper class that
 * cannot be instantiated. DOUBLE and INTEGER both map to NUMERICAL, and JSON maps to STRING. Any
 * type without a case returns null after a debug log.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.items.StorageItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageSetTypeMapper {
	private StorageSetTypeMapper() {
		
	}
	
	static Logger LOGGER = LoggerFactory.getLogger(StorageSetTypeMapper.class);
	
	public static StorageItemType map(MeasureType measureType) {
		StorageItemType storageItemType = null;
		
		// A null measureType throws NullPointerException at the switch.
		switch (measureType) {
		case BOOLEAN:
			storageItemType = StorageItemType.BOOLEAN;
			break;
		case DOUBLE:
			storageItemType = StorageItemType.NUMERICAL;
			break;
		case INDEXES:
			storageItemType = StorageItemType.MULTINUMERICAL;
			break;
		case INTEGER:
			storageItemType = StorageItemType.NUMERICAL;
			break;
		case JSON:
			storageItemType = StorageItemType.STRING;
			break;
		case MAP:
			storageItemType = StorageItemType.MAP;
			break;
		default:
			LOGGER.debug("No matching corresponding to {0}.", measureType);
			break;
		}
		
		return storageItemType;
	}
}
