/*
 * Stand-in for part of the javax.comm API (Java Communications API), which no registry serves. Only the
 * members that the project's own javax.comm wrappers (004_javax) and drivers use are declared.
 */
package javax.comm;

/**
 * A driver for communication ports, loaded by class name and initialized once.
 */
public interface CommDriver {

	/**
	 * Makes the driver's ports known.
	 */
	void initialize();
}
