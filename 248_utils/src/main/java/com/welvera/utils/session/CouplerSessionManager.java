/*
 * Contract with two open overloads, taking an Object or a String, and a close.
 */
package com.welvera.utils.session;

public interface CouplerSessionManager {

	public void open(Object uuid);

	public void open(String operation);
	
	public void close();

}
