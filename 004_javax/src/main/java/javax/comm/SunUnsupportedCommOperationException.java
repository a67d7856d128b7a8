package javax.comm;

/**
 * Port that lacks a needed capability.
 * This UnsupportedCommOperationException wrapper simply wraps another
 * UnsupportedCommOperationException implementation, forwarding all method
 * calls to it.  <p>
 *
 * XXX: See UnsupportedCommOperationException class comments!
 */

public class SunUnsupportedCommOperationException
		    extends Exception {

    private gnu.io.UnsupportedCommOperationException exception = null;


    SunUnsupportedCommOperationException(
	gnu.io.UnsupportedCommOperationException exception ) {
	// The message is copied from the wrapped exception when it is built, and a null argument fails
	// here with a NullPointerException.
	super( exception.getMessage() );
	this.exception = exception;
    }


    /**
     * Reports where the gnu exception was raised, not where this wrapper was created.
     */
    public StackTraceElement[] getStackTrace() {
	return exception.getStackTrace();
    }
}
