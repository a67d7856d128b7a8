/*
 * Stand-in for the exception class of the SQLite Java wrapper (package SQLite), which no registry
 * serves; the stand-in classes of this package throw it for failures of the SQLite engine.
 */
package SQLite;

/**
 * A failure reported by the SQLite engine.
 */
public class Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	public Exception(String message) {
		super(message);
	}
}
