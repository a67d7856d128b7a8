package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Represents the SyncML anchor type.
 * 
 * 
 */
public final class Anchor implements Element {
	
	/** 
	 * Contains an opaque marker that represent the time when the last successful synchronization 
	 * session was initiated. This MUST be set to the opaque marker that was received in to the 
	 * Next field by the client as part of the previous session. If no synchronization sessions have 
	 * been initiated, this MUST be left empty.
	 */
	private final String last;
	/**
	 * Contains an opaque marker that represents the time when the current synchronization session 
	 * was initiated. This MUST be set to a different value each time a synchronization is initiated.
	 */
	private final String next;

	/**
	 * Either marker may be null. A null marker is left out when printing.
	 */
	public Anchor(String last, String next){
		this.last = last;
		this.next = next;
	}
	
	public String getLast(){
		return last;
	}
	
	public String getNext(){
		return next;
	}

	public String toString() {
		return PrintUtils.print("Anchor", printFields(new StringBuffer()));
	}

	StringBuffer printFields(StringBuffer buf) {
		if(last != null) {
			PrintUtils.printField("Last", last, buf);
		}
		if(next != null) {
			PrintUtils.printField("Next", next, buf);
		}
		return buf;
	}
}
