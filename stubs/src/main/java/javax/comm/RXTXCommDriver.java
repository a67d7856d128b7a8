/*
 * Stand-in for the javax.comm driver class of the RXTX serial library (javax.comm.RXTXCommDriver), which no
 * registry serves. 332_comm loads it by name on Linux. In this program the serial ports are found through
 * gnu.io by 004_javax's javax.comm wrappers (SunCommPortIdentifier), whose CommPortIdentifier.addPortName
 * takes no registrations, so this driver has no ports of its own to make known.
 */
package javax.comm;

/**
 * The RXTX javax.comm driver: its ports come from gnu.io, not from this driver.
 */
public class RXTXCommDriver implements CommDriver {

	/**
	 * Nothing to register: the javax.comm wrappers list the gnu.io ports themselves.
	 */
	public void initialize() {
	}
}
