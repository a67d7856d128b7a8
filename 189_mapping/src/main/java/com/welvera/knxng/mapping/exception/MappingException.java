/*
 * Checked exception for failures while mapping an installation, carrying a message and optionally
 * the causing exception.
 */
package com.welvera.knxng.mapping.exception;

public class MappingException extends Exception
{
	private static final long serialVersionUID = -2011054625718498832L;
	public MappingException(String message)
	{
		super(message);
	}
	public MappingException(String message, Exception cause)
	{
		super(message, cause);
	}
}
