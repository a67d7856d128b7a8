/*
 * Checked exception carrying an int code from the constants below and a cause kept in its own
 * field instead of being passed to Exception. getCause returns that field. The printStackTrace
 * overloads print the cause after the exception's own trace only when the static check finds that
 * Throwable declares no getCause. Otherwise standard printing, which calls the overridden
 * getCause, already shows it.
 */
package com.zalnoren.mbs.services.hdm;

import java.io.PrintStream;
import java.io.PrintWriter;

public class HomeDeviceException extends Exception {

	public static final int OPERATION_NOT_SUPPORTED = 1;
	
	public static final int UNKNOWN = 2;
	
	public static final int TIMEOUT = 3;
	
	public static final int HOME_DEVICE_REMOVED = 4;
	
	public static final int COMMUNICATION_ERROR = 5;
	
	public static final int HOME_DEVICE_NOT_INITIALIZED = 7;
	
	public static final int DEVICE_CLASS_OBJECT_REMOVED = 10;
	
	private int code;
	private Throwable cause;
	
	public HomeDeviceException(final String message, final int code, final Throwable cause) {
		super(message);
		this.code = code;
		this.cause = cause;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Check for Java 1.4, whose Throwable prints the cause itself.
	 */
	private static boolean isJava14 = false;

	static {
		try {
			// On success the flag is set; if NoSuchMethodException is thrown, it is swallowed and
			// the flag stays false.
			Throwable.class.getDeclaredMethod( "getCause", (Class[])null ); //$NON-NLS-1$
			isJava14 = true;
		} catch (Throwable t) {}
	}
	
	public Throwable getCause() {
		return cause;
	}
	
	public void printStackTrace() {
		printStackTrace( System.err );
	}
	
	/**
	 * Prints the stack trace of all the nested Throwable objects.
	 */
	public void printStackTrace( final PrintStream s ) {
		if( cause != null && !isJava14 ) {
			// Locking the stream keeps both traces together when other threads print to it.
			synchronized( s ) {
				super.printStackTrace( s );
				cause.printStackTrace( s );
			}
		} else {
			super.printStackTrace( s );
		}
	}
	
	/**
	 * Prints the stack trace of all the nested Throwable objects.
	 */
	public void printStackTrace( final PrintWriter s ) {
		if( cause != null && !isJava14 ) {
			synchronized( s ) {
				super.printStackTrace( s );
				cause.printStackTrace( s );
			}
		} else {
			super.printStackTrace( s );
		}
	}
	
}
