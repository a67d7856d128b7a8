/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.welvera.domovea.mapping.exception;

public class MappingV1FactoryException extends Exception {

	private static final long serialVersionUID = -961845859468363069L;

	public MappingV1FactoryException(Exception e) {
		super(e);
	}

}
