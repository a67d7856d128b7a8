/*
 * Label, description, property name and a default of 4 for the number of threads that read
 * products on the bus during discovery.
 */
package com.welvera.easy.installation.constants;

public class RelearningManagerConstants {

	public static final String DISCOVERY_THREAD_COUNT_LABEL = "discovery thread count";
	public static final String DISCOVERY_THREAD_COUNT_DESC = "Count of threads reading products on bus during discovery.";
	public static final String DISCOVERY_THREAD_COUNT_NAME = "discoveryThreadCount";
	public static final int DISCOVERY_THREAD_COUNT = 4;

	private RelearningManagerConstants() {
		// nothing to do
	}

}
