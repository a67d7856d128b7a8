package com.zalnoren.mbs.impl.services.slf4j.enhancer.transaction;

import com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.MDC;

/**
 * OSGi compliant service activator in order to register enhancer as a service.
 */
public class Activator implements BundleActivator, LogEntryEnhancer {

	//perform transactions
	private TransactionManager transactionManager;
	
	//transaction service reference
	private ServiceReference ref; 
	
	//enhancer service registration
	private ServiceRegistration reg;
	
	//system MDC property storing the current transaction
	private static final String MDC_TRANSACTION = "transaction";
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception {
		
		//consult the transaction manager
		this.ref = context.getServiceReference(
				TransactionManager.class.getName());
		// With no transaction manager present at start, the enhancer is never registered; a
		// manager arriving later is not picked up.
		if(null != this.ref) {
			this.transactionManager = (TransactionManager)context.getService(this.ref);
		}
		
		//register the service if available
		if(null != this.transactionManager) {
			this.reg = context.registerService(
					LogEntryEnhancer.class.getName(), this, null);
		}
		
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

		if(null != this.reg) {
			this.reg.unregister();
			this.reg = null;
		}
		
		// The reference is released after the enhancer is unregistered so no enhance call can hit
		// a released manager.
		if(null != this.ref) {
			context.ungetService(this.ref);
			this.ref = null;
		}
		
		this.transactionManager = null;
	}

	/**
	 * @see com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer#enhance()
	 */
	public void enhance() {
		
		// enhance is only reachable while registered, which only happens when transactionManager
		// is non-null, so no null check is needed here.
		final TransactionContext transaction = this.transactionManager.getTransaction();
		
		// put the currently active transaction into the MDC of the logging
		// framework
		if (null != transaction) {
			MDC.put(MDC_TRANSACTION, transaction.toString());			
		} else {
			// Removing the key when there is no transaction stops a value set earlier on the same
			// thread from leaking into later entries.
			MDC.remove(MDC_TRANSACTION);
		}
	}
}
