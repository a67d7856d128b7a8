/*
 * Holds one RF record size constant, 0x18 (24 decimal).
 */
package com.welvera.easy.product.constants;

public class RfProductConstants {

	public static final int RF_RECORD_SIZE = 0x18;
	
	private RfProductConstants() {
		//hide constructor
	}
}
