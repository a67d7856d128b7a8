/*
 * Builds the history admin functional item when this OSGi component activates, registers it with
 * the functional item admin, and unregisters it when the component deactivates. Creation and
 * unregistration both run inside AccessController.doPrivileged, so permission checks made during
 * that work stop at this code's own protection domain and do not reach its callers.
 */
package com.zalnoren.mbs.impl.services.history.core;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.history.spi.HistoryAdminSpi;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component
public class HistoryAdminComponent {

	private FunctionalItemAdminSpi			fiAdminSpi;
	private HistoryAdminSpi					historyAdminSpi;
	private AbstractFunctionalItem			historyAdmin;

	@Reference
	public void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
		this.fiAdminSpi = fiAdminSpi;
	}

	/**
	 * With the greedy option, Declarative Services rebinds this static reference when a
	 * better-ranked HistoryAdminSpi appears, which reactivates the component with a new
	 * HistoryAdminImpl.
	 */
	@Reference(policyOption = ReferencePolicyOption.GREEDY)
	public void setHistoryAdminSpi(HistoryAdminSpi historyAdminSpi) {
		this.historyAdminSpi = historyAdminSpi;
	}

	@Activate
	public void activate(final BundleContext bc) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			public Void run() {
				// Both references are already bound before activate runs, so the SPI and the
				// functional item admin passed here are not null.
				historyAdmin = new HistoryAdminImpl(bc, historyAdminSpi);
				historyAdmin.register(bc, fiAdminSpi);
				return null;
			}
		});
	}

	@Deactivate
	public void deactivate() {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			public Void run() {
				// Relies on activate having set historyAdmin; deactivate is only called after a
				// successful activate.
				historyAdmin.unregister();
				return null;
			}
		});
	}
}
