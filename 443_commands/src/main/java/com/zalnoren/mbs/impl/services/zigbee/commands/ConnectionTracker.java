package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.impl.services.zigbee.commands.sets.CoordinatorConnectionCommandSet;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks ZigBee connections published as services.
 */
public class ConnectionTracker extends ServiceTracker {

	/**
	 * The context of this bundle.
	 */
	private final BundleContext bc;

	/**
	 * Callback implementation.
	 */
	private CoordinatorConnectionCommandSet ccc;

	/**
	 * Creates an instance of this connection tracker.
	 * @param bc context of this bundle
	 */
	public ConnectionTracker(BundleContext bc) {
		// A null customizer makes the tracker call the overridden methods of this class.
		super(bc, CoordinatorConnection.class.getName(), null);
		this.bc = bc;
	}

	/**
	 * Sets the callback object.
	 * @param ccc new callback implementation
	 */
	public void setCallback(CoordinatorConnectionCommandSet ccc) {
		this.ccc = ccc;
		/*
		 * Get currently available ZigBee connection services.
		 */
		Object[] services = getServices();
		if (services != null) {
			/*
			 * Try selecting the first one that will be received.
			 */
			ccc.selectCC((CoordinatorConnection)services[0]);
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTracker#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		CoordinatorConnection cc = (CoordinatorConnection) this.bc.getService(reference);
		// Before a callback is set, services are only tracked, never selected.
		if (this.ccc != null && this.ccc.getActiveCoordinatorConnection() == null) {
			/*
			 * If none of the handled ZigBee connections is selected, then try
			 * selecting this one.
			 */
			this.ccc.selectCC(cc);
		}
		return cc;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTracker#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		// Releases the service taken by getService in addingService.
		this.bc.ungetService(reference);
		// Reference comparison: only removing the selected connection causes a reselect.
		if (this.ccc != null && this.ccc.getActiveCoordinatorConnection() == service) {
			/*
			 * If the selected connection is lost, then try to select another one.
			 */
			this.ccc.reselect();
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTracker#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		// A change in service properties reselects the same connection so it is used with its new
		// properties.
		if (this.ccc != null && this.ccc.getActiveCoordinatorConnection() == service) {
			this.ccc.deselect();
			this.ccc.selectCC((CoordinatorConnection)service);
		}
	}
}
