/*
 * Stand-in for part of the javax.comm API (Java Communications API), which no registry serves. Only the
 * members that the project's own javax.comm wrappers (004_javax) and drivers use are declared.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Told when the ownership of a port changes.
 */
public interface CommPortOwnershipListener extends EventListener {

	int PORT_OWNED = 1;
	int PORT_UNOWNED = 2;
	int PORT_OWNERSHIP_REQUESTED = 3;

	/**
	 * @param type one of the constants above
	 */
	void ownershipChange(int type);
}
