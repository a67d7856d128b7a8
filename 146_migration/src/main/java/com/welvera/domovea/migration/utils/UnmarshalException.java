/*
 * Checked exception whose cause is the I/O or JAXB failure raised while unmarshalling.
 */
package com.welvera.domovea.migration.utils;

public class UnmarshalException extends Exception {
	
	private static final long serialVersionUID = 7192132340119937921L;

	public UnmarshalException(Throwable cause) {
		super(cause);
	}
}
