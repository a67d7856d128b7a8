package com.hg.osgi.fwk.database.measure.enums;

/**
 * Kind of data a measure stores (the measure data type of its configuration, by name).
 */
public enum MeasureType {
	/**
	 * Each type has its own item class, e.g. BOOLEAN items are BoolMeasureItem.
	 */
	BOOLEAN,
	DOUBLE,
	INDEXES,
	INTEGER,
	JSON,
	MAP
}
