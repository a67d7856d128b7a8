/*
 * Checked wrapper for a cause, declared by every MappingService method except createDeviceInfoV1.
 */
package com.welvera.domovea.mapping.exception;

public class MappingUnmarshalException extends Exception {

	private static final long serialVersionUID = 921187878281383451L;

	public MappingUnmarshalException(Exception e) {
		super(e);
	}

}
