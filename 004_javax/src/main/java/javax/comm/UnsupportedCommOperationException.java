package javax.comm;

/**
 * Port that lacks a needed capability.
 * This UnsupportedCommOperationException wrapper simply wraps a
 * SunUnsupportedCommOperationException, taking over its message and
 * stack trace.
 */

public class UnsupportedCommOperationException
		    extends Exception {

    private SunUnsupportedCommOperationException exception = null;


    UnsupportedCommOperationException(
	SunUnsupportedCommOperationException exception ) {
	// Takes over the message of the Sun wrapper, which already holds the original gnu message.
	super( exception.getMessage() );
	this.exception = exception;
    }


    /**
     * Passes the call on, so the stack trace ends up being the one from the gnu exception.
     */
    public StackTraceElement[] getStackTrace() {
	return exception.getStackTrace();
    }
}
