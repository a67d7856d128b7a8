/*
 * JAXB bean describing an exception inside an error response. Each getter's @XmlElement names the
 * element its field is written under. The cause field holds a further ExceptionDescription, so a
 * chain of causes is written as nested elements.
 */
package com.zalnoren.mbs.services.rest.error;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The exception behind an {@link ErrorDescription}: its class name, message, code, stack trace
 * and the description of its cause.
 */
@XmlType(name = "exception")
public class ExceptionDescription {

	private String name;
	private String message;
	/**
	 * Primitive, so a code that was never set reads as 0 rather than being absent.
	 */
	private int code;
	private String stacktrace;
	/**
	 * The nesting of causes ends where this is null.
	 */
	private ExceptionDescription cause;

	@XmlElement(name = ErrorDescriptionFields.EXCEPTION_NAME, required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = ErrorDescriptionFields.EXCEPTION_MESSAGE, required = false)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Uses the same CODE constant as ErrorDescription's own code, so both write their code under
	 * one element name.
	 */
	@XmlElement(name = ErrorDescriptionFields.CODE, required = false)
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@XmlElement(name = ErrorDescriptionFields.EXCEPTION_STACKTRACE, required = false)
	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	@XmlElement(name = ErrorDescriptionFields.EXCEPTION_CAUSE, required = false)
	public ExceptionDescription getCause() {
		return cause;
	}

	public void setCause(ExceptionDescription cause) {
		this.cause = cause;
	}
}
