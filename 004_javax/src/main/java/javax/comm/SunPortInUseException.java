/*
 * Carries a gnu.io port-in-use exception's message and returns that exception's stack from
 * getStackTrace, so the trace shows where gnu.io threw.
 */
package javax.comm;

public class SunPortInUseException extends Exception {

	private gnu.io.PortInUseException exception = null;

	SunPortInUseException(gnu.io.PortInUseException exception) {

		super(exception.getMessage());

		this.exception = exception;
	}

	@Override
	public StackTraceElement[] getStackTrace() {

		return exception.getStackTrace();
	}
}
