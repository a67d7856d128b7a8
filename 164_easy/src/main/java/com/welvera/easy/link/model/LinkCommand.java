/*
 * Add and delete commands, mapped to integer codes 0 and 1.
 */
package com.welvera.easy.link.model;

public enum LinkCommand {
	ADD(0), DELETE(1);
	
	private int intValue;
	
	LinkCommand(int intValue){
		this.intValue = intValue;
	}
	public int getIntValue(){
		return intValue;
	}
}
