/*
 * Holds one key constant, queue, for naming a queue entry.
 */
package com.welvera.txa100.requestresponse.common.constants;

public class QueueConstants {

	private QueueConstants() {}
	
	public static final String QUEUE = "queue";
	
}
