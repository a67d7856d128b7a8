/*
 * Public port-in-use exception that carries the message of a SunPortInUseException and reports its
 * stack trace, which that class takes from the gnu.io exception.
 */
package javax.comm;

public class PortInUseException extends Exception {

	private SunPortInUseException sunPortInUseExcetion = null;
	
	PortInUseException(SunPortInUseException sunException) {

		super(sunException.getMessage());

		this.sunPortInUseExcetion = sunException;
	}
	
	@Override
	public StackTraceElement[] getStackTrace() {

		return this.sunPortInUseExcetion.getStackTrace();
	}
}
