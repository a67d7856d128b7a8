/*
 * Lets a javax.comm ownership listener be registered with gnu.io. Each gnu.io callback is passed
 * to the wrapped listener. Equality is judged against the wrapped listener, so the wrapper can be
 * found again when removal is asked for with the original object.
 */
package gnu.io.wrapper;

import gnu.io.CommPortOwnershipListener;

public class GnuCommPortOwnershipListener implements CommPortOwnershipListener {

	private javax.comm.CommPortOwnershipListener commportownershiplistener = null;

	public GnuCommPortOwnershipListener(
		javax.comm.CommPortOwnershipListener commportownershiplistener) {

		this.commportownershiplistener = commportownershiplistener;
	}

	public void ownershipChange(int type) {

		// Each of the three known types is re-sent as the javax.comm constant. Any other value is
		// dropped without calling the listener.
		switch (type) {
			case javax.comm.CommPortOwnershipListener.PORT_OWNED :
				commportownershiplistener.ownershipChange(
					javax.comm.CommPortOwnershipListener.PORT_OWNED);
				break;
			case javax.comm.CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED :
				commportownershiplistener.ownershipChange(
					javax.comm.CommPortOwnershipListener
						.PORT_OWNERSHIP_REQUESTED);
				break;
			case javax.comm.CommPortOwnershipListener.PORT_UNOWNED :
				commportownershiplistener.ownershipChange(
					javax.comm.CommPortOwnershipListener.PORT_UNOWNED);
				break;
			default :
				break;
		}
	}

	@Override
	public boolean equals(Object o) {

		if (o == null)
			return false;
		if (o == this)
			return true;
		// Compares the wrapped listener with o, so wrapper.equals(original) is true;
		// SunCommPortIdentifier.removePortOwnershipListener depends on this to find the wrapper.
		if (o instanceof javax.comm.CommPortOwnershipListener) {
			return commportownershiplistener.equals(o);
		} else
			return false;
	}
}
