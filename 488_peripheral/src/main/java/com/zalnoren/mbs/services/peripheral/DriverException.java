/*
 * Checked exception that carries an int driver error code, such as one of the inherited
 * DriverErrorCodes constants, along with the usual message and cause.
 */
package com.zalnoren.mbs.services.peripheral;

public class DriverException extends Exception implements DriverErrorCodes
{

	private static final long serialVersionUID = 625204368748519155L;
	int errCode = 0;
	/**
	 * No constructor sets this, so getElementUID returns the empty string unless code in the same
	 * package assigns the field.
	 */
	String elementUID = "";

	public DriverException(int errCode)
	{
		this.errCode = errCode;
	}

	public DriverException(int errCode, String detailMessage)
	{
		super(detailMessage);
		this.errCode = errCode;
	}

	public DriverException(int errCode, Throwable throwable)
	{
		super(throwable);
		this.errCode = errCode;
	}

	public DriverException(int errCode, String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		this.errCode = errCode;
	}

	public int getCode()
	{
		return this.errCode;
	}

	public String getElementUID()
	{
		return this.elementUID;
	}
}
