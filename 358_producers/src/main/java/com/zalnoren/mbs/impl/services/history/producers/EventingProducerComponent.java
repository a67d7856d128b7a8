/*
 * Ties the history producers to the OSGi component lifecycle: once both references are injected,
 * activation builds a general producer and an item producer, each registering itself as a
 * configuration listener in its constructor, and deactivation unregisters both along with their
 * event handlers.
 */
package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Component for starting and stopping the general and the fim specific eventing producers.
 */
@Component
public final class EventingProducerComponent {
	private HistoryAdmin historyAdmin;
	private FunctionalItemHelper fiHelper;
	
	private GeneralEventingProducer eventingProducer;
	private ItemEventingProducer fimProducer;

	@Reference
	public void setHistoryAdmin(HistoryAdmin historyAdmin) {
		this.historyAdmin = historyAdmin;
	}
	
	@Reference
	public void setFunctionalItemHelper(FunctionalItemHelper fiHelper) {
		this.fiHelper = fiHelper;
	}

	@Activate
	public void activate(final BundleContext bc) {
		// The constructors register services through the bundle context, so they run under this
		// component's own permissions.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				eventingProducer = new GeneralEventingProducer(bc, historyAdmin, fiHelper);
				fimProducer = new ItemEventingProducer(bc, historyAdmin, fiHelper);
				return null;
			}
		});
	}

	@Deactivate
	public void deactivate() {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				// Both fields are set only in activate, so deactivation relies on activation
				// having completed.
				eventingProducer.unregister();
				fimProducer.unregister();
				return null;
			}
		});
	}

}
