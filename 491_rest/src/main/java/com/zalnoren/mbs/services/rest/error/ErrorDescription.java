package com.zalnoren.mbs.services.rest.error;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The representation of an error answered by a REST resource: the HTTP status, the error code,
 * what went wrong and how to fix it, the exception behind it, and for a composite error the
 * errors it is made of.
 *
 * @see ErrorDescriptionFields
 * @see ErrorDescriptionUtils
 */
@XmlType(name = "error")
@XmlRootElement(name = "error")
public class ErrorDescription {

	private int status;
	private int code;
	private String source;
	private String description;
	private String hint;
	private ExceptionDescription exception;
	/**
	 * Nested errors of a composite error. Each one may hold errors of its own.
	 */
	private Collection<ErrorDescription> errors;

	/**
	 * Required, but as ints status and code default to 0 and are always written, whether set or
	 * not.
	 */
	@XmlElement(name = ErrorDescriptionFields.STATUS, required = true)
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@XmlElement(name = ErrorDescriptionFields.CODE, required = true)
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@XmlElement(name = ErrorDescriptionFields.SOURCE, required = false)
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@XmlElement(name = ErrorDescriptionFields.DESCRIPTION, required = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = ErrorDescriptionFields.HINT, required = false)
	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Optional; it is not written when no exception lies behind the error.
	 */
	@XmlElement(name = ErrorDescriptionFields.EXCEPTION, required = false)
	public ExceptionDescription getException() {
		return exception;
	}

	public void setException(ExceptionDescription exception) {
		this.exception = exception;
	}

	@XmlElement(name = ErrorDescriptionFields.ERRORS, required = false)
	public Collection<ErrorDescription> getErrors() {
		return errors;
	}

	public void setErrors(Collection<ErrorDescription> errors) {
		this.errors = errors;
	}
}
