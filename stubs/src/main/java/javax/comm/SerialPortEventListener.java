/*
 * Stand-in for part of the javax.comm API (Java Communications API), which no registry serves. Only the
 * members that the project's own javax.comm wrappers (004_javax) and drivers use are declared.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events of a serial port.
 */
public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
