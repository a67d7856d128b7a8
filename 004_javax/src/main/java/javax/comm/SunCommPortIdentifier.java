/*
 * Implements the javax.comm identifier on top of gnu.io.CommPortIdentifier. Static lookups ask
 * gnu.io for identifiers and wrap each in a new SunCommPortIdentifier, then in a public
 * CommPortIdentifier. Opening a port wraps the gnu.io port in SunSerialPort or SunParallelPort.
 * Each gnu.io exception is wrapped in a Sun exception and then in the public one. Ownership
 * listeners are wrapped in GnuCommPortOwnershipListener, and the wrappers are kept in a
 * per-instance vector so that removal can find them.
 */
package javax.comm;

import gnu.io.wrapper.GnuCommPortOwnershipListener;

import java.io.FileDescriptor;
import java.util.Enumeration;
import java.util.Vector;

public class SunCommPortIdentifier {

	private gnu.io.CommPortIdentifier gnuCommPortIdentifier = null;
	/**
	 * Holds the wrappers registered with gnu.io through this instance. Removal searches only this
	 * vector, so a listener added through another identifier object for the same port is not found
	 * here.
	 */
	private Vector listeners = null;

	SunCommPortIdentifier(gnu.io.CommPortIdentifier gnuCommPortIdentifier) {

		this.gnuCommPortIdentifier = gnuCommPortIdentifier;
		this.listeners = new Vector();
	}

	/**
	 * The vector is filled once from gnu.io, so the returned enumeration is a snapshot of the
	 * ports present at the time of the call.
	 */
	public static Enumeration getPortIdentifiers() {

		gnu.io.CommPortIdentifier gnuCommPortIdentifier = null;
		SunCommPortIdentifier sunCommPortIdentifier = null;
		Vector results = new Vector();
		Enumeration e = gnu.io.CommPortIdentifier.getPortIdentifiers();

		while (e.hasMoreElements()) {

			gnuCommPortIdentifier = (gnu.io.CommPortIdentifier) e.nextElement();
			sunCommPortIdentifier =
				new SunCommPortIdentifier(gnuCommPortIdentifier);
			results.addElement(new CommPortIdentifier(sunCommPortIdentifier));
		}

		return results.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name)
		throws NoSuchPortException {

		try {
			gnu.io.CommPortIdentifier gnuCommPortIdentifier =
				gnu.io.CommPortIdentifier.getPortIdentifier(name);
			SunCommPortIdentifier sunCommPortIdentifier =
				new SunCommPortIdentifier(gnuCommPortIdentifier);

			return new CommPortIdentifier(sunCommPortIdentifier);
		} catch (gnu.io.NoSuchPortException e) {

			SunNoSuchPortException sunNoSuchPortException =
				new SunNoSuchPortException(e);

			throw new NoSuchPortException(sunNoSuchPortException);
		}
	}

	/**
	 * Only SunSerialPort and SunParallelPort are unwrapped to their gnu.io port; for any other
	 * CommPort, o stays null and that null is passed to gnu.io.
	 */
	public static CommPortIdentifier getPortIdentifier(CommPort port)
		throws NoSuchPortException {

		try {

			Object o = null;

			if (port instanceof SunSerialPort) {

				o = ((SunSerialPort) port).getGnuPort();

			} else if (port instanceof SunParallelPort) {

				o = ((SunParallelPort) port).getGnuPort();

			}

			gnu.io.CommPortIdentifier gnuCommPortIdentifier =
				gnu.io.CommPortIdentifier.getPortIdentifier(
					(gnu.io.CommPort) o);
			SunCommPortIdentifier sunCommPortIdentifier =
				new SunCommPortIdentifier(gnuCommPortIdentifier);

			return new CommPortIdentifier(sunCommPortIdentifier);
		} catch (gnu.io.NoSuchPortException e) {

			SunNoSuchPortException sunNoSuchPortException =
				new SunNoSuchPortException(e);
			throw new NoSuchPortException(sunNoSuchPortException);

		}
	}

	/**
	 * Adding port names is not supported; every call throws.
	 */
	public static void addPortName(
		String name,
		int portType,
		CommDriver driver) {

		throw new UnsupportedOperationException();
	}

	public String getName() {

		return this.gnuCommPortIdentifier.getName();
	}

	/**
	 * Maps gnu.io types to the public constants; for example, gnu.io PORT_SERIAL returns
	 * CommPortIdentifier.PORT_SERIAL (1). Any other gnu.io type throws IllegalArgumentException
	 * naming the value.
	 */
	public int getPortType() {

		int type = this.gnuCommPortIdentifier.getPortType();

		switch (type) {
			case gnu.io.CommPortIdentifier.PORT_SERIAL :
				return CommPortIdentifier.PORT_SERIAL;
			case gnu.io.CommPortIdentifier.PORT_PARALLEL :
				return CommPortIdentifier.PORT_PARALLEL;
			default :
				throw new IllegalArgumentException(
					"UNSUPPORTED gnu.io comm port type: " + type);
		}

	}

	/**
	 * The name and timeout are passed to gnu.io unchanged.
	 */
	public synchronized CommPort open(String name, int timeout)
		throws PortInUseException {

		try {
			gnu.io.CommPort gnuCommPort =
				this.gnuCommPortIdentifier.open(name, timeout);
			CommPort result = null;

			// A gnu.io port that is neither serial nor parallel leaves result null, and null is
			// returned.
			if (gnuCommPort instanceof gnu.io.SerialPort) {
				result = new SunSerialPort((gnu.io.SerialPort) gnuCommPort);
			} else if (gnuCommPort instanceof gnu.io.ParallelPort) {
				result = new SunParallelPort((gnu.io.ParallelPort) gnuCommPort);
			}

			return result;
		} catch (gnu.io.PortInUseException e) {

			// The gnu.io exception is wrapped twice, so the public exception keeps its message and
			// reports its stack trace.
			SunPortInUseException sunPortInUseException =
				new SunPortInUseException(e);
			throw new PortInUseException(sunPortInUseException);
		}
	}

	/**
	 * Same wrapping of the result as open(String, int); here failures arrive as gnu.io
	 * UnsupportedCommOperationException and are rethrown as the javax.comm one.
	 */
	public CommPort open(FileDescriptor filedescriptor)
		throws UnsupportedCommOperationException {

		try {
			gnu.io.CommPort gnuCommPort =
				this.gnuCommPortIdentifier.open(filedescriptor);
			CommPort result = null;

			if (gnuCommPort instanceof gnu.io.SerialPort) {
				result = new SunSerialPort((gnu.io.SerialPort) gnuCommPort);
			} else if (gnuCommPort instanceof gnu.io.ParallelPort) {
				result = new SunParallelPort((gnu.io.ParallelPort) gnuCommPort);
			}

			return result;
		} catch (gnu.io.UnsupportedCommOperationException e) {

			SunUnsupportedCommOperationException
				sunUnsupportedCommOperationException;
			
			sunUnsupportedCommOperationException = new SunUnsupportedCommOperationException(e);
			
			throw new UnsupportedCommOperationException(sunUnsupportedCommOperationException);
		}
	}

	public String getCurrentOwner() {

		return this.gnuCommPortIdentifier.getCurrentOwner();
	}

	public boolean isCurrentlyOwned() {

		return this.gnuCommPortIdentifier.isCurrentlyOwned();
	}

	/**
	 * The wrapper is stored before it is registered with gnu.io. Adding the same listener twice
	 * creates two wrappers and two registrations.
	 */
	public void addPortOwnershipListener(
		CommPortOwnershipListener commportownershiplistener) {

		GnuCommPortOwnershipListener gnuCommPortOwnershipListener =
			new GnuCommPortOwnershipListener(commportownershiplistener);
		this.listeners.addElement(gnuCommPortOwnershipListener);
		this.gnuCommPortIdentifier.addPortOwnershipListener(
			gnuCommPortOwnershipListener);
	}

	public void removePortOwnershipListener(
		CommPortOwnershipListener commportownershiplistener) {

		GnuCommPortOwnershipListener gnuCommPortOwnershipListener = null;

		// Walks the vector in insertion order and uses the wrapper's equals, which compares the
		// wrapped listener with the argument. Only the first match is removed and unregistered, so
		// a listener added twice needs two calls.
		for (int index = 0; index < this.listeners.size(); index++) {

			gnuCommPortOwnershipListener =
				(GnuCommPortOwnershipListener) this.listeners.elementAt(index);

			if (gnuCommPortOwnershipListener.equals(commportownershiplistener)) {

				// Removing the wrapper from the vector and from gnu.io together keeps both lists
				// in step.
				this.listeners.removeElementAt(index);
				this.gnuCommPortIdentifier.removePortOwnershipListener(
					gnuCommPortOwnershipListener);

				break;
			}
		} // for all listeners
	} // removePortOwnershipListener
} // class
