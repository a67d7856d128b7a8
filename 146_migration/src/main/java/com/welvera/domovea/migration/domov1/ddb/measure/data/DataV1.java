package com.welvera.domovea.migration.domov1.ddb.measure.data;

/**
 * Common accessors for measure data elements.
 */
public interface DataV1<T extends Number> {

	/**
	 * @return the id
	 */
	int getId();

	/**
	 * @return the dataType
	 */
	String getDataType();
}
