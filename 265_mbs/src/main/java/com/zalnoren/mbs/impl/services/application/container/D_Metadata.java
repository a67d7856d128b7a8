/*
 * Subclasses Metadata and its nested types so that each overridden call is wrapped in Pin calls
 * and otherwise handed unchanged to the superclass implementation. The factory overrides
 * (newContainerSpecificMetadata, newApplicationMetadataImpl, newApplicationContextImpl,
 * newMetadataServiceListener) return the D_ variants, so objects obtained through those factories
 * carry the same tracing. Each traced method follows one pattern: Pin.enter with a class label and
 * method name, then the super call, then Pin.leave on normal return. On a RuntimeException or
 * Error it calls Pin.enter with the throwable and then Pin.leave before rethrowing the same
 * object. No fields are added, so results and thrown exceptions match those of the untraced
 * classes.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.mbs.services.application.container.ApplicationMetadata;

import java.util.Dictionary;
import java.util.Map;

import org.osgi.application.ApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Debugger wrapper for Metadata class.
 * Every call is traced through Pin; a thrown exception is reported
 * to Pin before it is rethrown.
 */
class D_Metadata extends Metadata {

	/**
	 * Static nested class, so it holds no reference to an enclosing D_Metadata; its parent
	 * Metadata reaches it only through the constructor argument.
	 */
	static protected class D_ContainerSpecificMetadata extends ContainerSpecificMetadata {
		
	    /**
	     * Inner, non-static class: each instance is bound to the D_ContainerSpecificMetadata that
	     * created it, which is why newApplicationContextImpl, an instance method, is the place
	     * that builds it.
	     */
	    protected class D_ApplicationContextImpl extends ApplicationContextImpl {
			
			protected D_ApplicationContextImpl(
					ContainerSpecificMetadata parent, 
					Object instance, 
					String instanceID,
					Map arguments) {
				// Only forwards the arguments; construction itself is not traced.
				super(parent, instance, instanceID, arguments);
			}

			public void destroy(){
				Pin.enter("D_ApplicationContextImpl", "destroy");
				try {
					super.destroy();
				}catch(RuntimeException e){
					// Pin.leave must be called here because the Pin.leave after the try block is
					// skipped whenever the super call throws.
					Pin.enter(e);
					Pin.leave();
					// The caught object itself is rethrown, so callers see the same type and stack
					// trace; as a RuntimeException it needs no throws clause.
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					// RuntimeException and Error together cover the unchecked throwables, and this
					// method declares no checked exception, so nothing escapes without passing
					// through Pin.
					throw e;
				}
				// Reached only when super.destroy returned normally.
				Pin.leave();
			}

		
			//APP INTERFACE
			public Map getStartupParameters() {
				// Traces of this method carry the label getStartupArguments rather than the Java
				// method name, so anyone searching trace output must use that label.
				Pin.enter("D_ApplicationContextImpl", "getStartupArguments");
				// r is assigned only inside the try; the compiler accepts the later return because
				// every catch path ends in a throw.
				Map r;
				try {
					r = super.getStartupParameters();
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
				return r;
			}

			/**
			 * Whatever the superclass returns for the reference name is returned as is, with no
			 * check added here.
			 */
			public Object locateService(String referenceName) {
				Pin.enter("D_ApplicationContextImpl", "locateService");
				Object r;
				try {
					r = super.locateService(referenceName);
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
				return r;
			}

			/**
			 * The array from the superclass is handed back without being copied here.
			 */
			public Object[] locateServices(String referenceName) {
				Pin.enter("D_ApplicationContextImpl", "locateServices");
				Object[] r;
				try {
					r = super.locateServices(referenceName);
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
				return r;
			}

			/**
			 * Both registerService overloads use the same Pin label, so traces do not tell
			 * single-name registration from multi-name registration.
			 */
			public ServiceRegistration registerService(String clazz,
					Object service, Dictionary properties) {
				Pin.enter("D_ApplicationContextImpl", "registerService");
				ServiceRegistration r;
				try {
					r = super.registerService(clazz, service, properties);
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
				return r;
			}

			/**
			 * Array form of registerService; the classes array is passed through untouched.
			 */
			public ServiceRegistration registerService(String[] classes,
					Object service, Dictionary properties) {
				Pin.enter("D_ApplicationContextImpl", "registerService");
				ServiceRegistration r;
				try {
					r = super.registerService(classes, service, properties);
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
				return r;
			}
			
			//SERVICE LISTENER
			protected void serviceEvent(ServiceEvent ev, AppServiceReferenceImpl ref) {
				// Any exception from super.serviceEvent is recorded and then propagates to
				// whichever caller delivered the event.
				Pin.enter("D_ApplicationContextImpl", "serviceEvent");
				try {
					super.serviceEvent(ev, ref);
				}catch(RuntimeException e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}catch(Error e){
					Pin.enter(e);
					Pin.leave();
					throw e;
				}
				Pin.leave();
			}
			
		}
	    /**
	     * Empty subclass that adds no tracing, so calls on objects of this type run the inherited
	     * code directly; its only effect is that newApplicationMetadataImpl yields a D_ type.
	     */
	    protected class D_ApplicationMetadataImpl extends ContainerSpecificMetadata.ApplicationMetadataImpl {
	    }
	    
		/**
		 * Factory override: the construction is traced even though the resulting object's own
		 * methods are not.
		 */
		protected ContainerSpecificMetadata.ApplicationMetadataImpl newApplicationMetadataImpl(){
			Pin.enter("D_ContainerSpecificMetadata", "newApplicationMetadataImpl");
			ContainerSpecificMetadata.ApplicationMetadataImpl r;
			try {
				// Created as an inner instance whose enclosing object is this
				// D_ContainerSpecificMetadata.
				r = new D_ApplicationMetadataImpl();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}
		
		/**
		 * The parent argument is forwarded to the constructor, while the enclosing instance of the
		 * new context is always this; the two differ if a caller passes some other parent.
		 */
		protected ApplicationContextImpl newApplicationContextImpl(ContainerSpecificMetadata parent, Object instance, String instanceId, Map arguments) {
			Pin.enter("D_ContainerSpecificMetadata", "newApplicationContextImpl");
			ApplicationContextImpl r;
			try {
				r = new D_ApplicationContextImpl(parent, instance, instanceId, arguments);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}
		
		/**
		 * Constructor is not traced; parent and container go straight to
		 * ContainerSpecificMetadata.
		 */
		protected D_ContainerSpecificMetadata(Metadata parent,  ApplicationContainer container) {      
            super(parent, container);
        } 

		public ApplicationContext createInstance(Object appInstance,
				String instanceID, Map startupArguments) {
			Pin.enter("D_ContainerSpecificMetadata", "createInstance");
			ApplicationContext r;
			try {
				// If the superclass builds the context through newApplicationContextImpl, the
				// returned ApplicationContext is a D_ApplicationContextImpl and its calls are
				// traced as well.
				r = super.createInstance(appInstance, instanceID, startupArguments);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		/**
		 * The instance is passed through unchanged; any failure while deleting it is recorded and
		 * rethrown.
		 */
		public void deleteInstance(Object appInstance) {
			Pin.enter("D_ContainerSpecificMetadata", "deleteInstance");
			try {
				super.deleteInstance(appInstance);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}

		/**
		 * Package-private, unlike most overrides here. Its Pin label is the binary name
		 * D_Metadata$D_ContainerSpecificMetadata rather than the short form used elsewhere, so a
		 * trace filter on the short label misses it.
		 */
		Bundle getBundle(){
			Pin.enter("D_Metadata$D_ContainerSpecificMetadata", "getBundle");
			Bundle r;
			try {
				r = super.getBundle();
			}catch(RuntimeException rte){
				Pin.enter(rte);
				Pin.leave();
				throw rte;
			}catch(Error er){
				Pin.enter(er);
				Pin.leave();
				throw er;
			}
			Pin.leave();
			return r;
		}

		/**
		 * Overload comparing against explicit fields. It shares the label equals with
		 * equals(Object), so only the surrounding trace tells the two apart.
		 */
		protected boolean equals(ContainerSpecificMetadata obj,
				AppServiceReferenceImpl[] referances, String className, Bundle bundle) {
			Pin.enter("D_ContainerSpecificMetadata", "equals");
			boolean r;
			try {
				r = super.equals(obj, referances, className, bundle);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		/**
		 * Because equals and hashCode are both traced, each lookup of these objects in a
		 * hash-based collection produces Pin calls.
		 */
		public boolean equals(Object obj) {
			Pin.enter("D_ContainerSpecificMetadata", "equals");
			boolean r;
			try {
				r = super.equals(obj);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		/**
		 * Delegates with no Pin calls at all, so this method never shows up in traces.
		 */
		public boolean isBundleActive() {
			return super.isBundleActive();
		}

		/**
		 * A synchronized modifier is not inherited by an override, so it is repeated here; the
		 * lock on this object is held across both Pin calls and the super call.
		 */
		protected synchronized ApplicationMetadata getApplicationMetadata() {
			Pin.enter("D_ContainerSpecificMetadata", "getApplicationMetadata");
			ApplicationMetadata r;
			try {
				r = super.getApplicationMetadata();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}
		
		/**
		 * Returns whatever the superclass reports as self; this wrapper does not substitute
		 * itself.
		 */
		protected ContainerSpecificMetadata getSelf() {
			Pin.enter("D_ContainerSpecificMetadata", "getSelf");
			ContainerSpecificMetadata r;
			try {
				r = super.getSelf();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		
		/**
		 * Traced under hashCode, distinct from the getHashCode label that D_Metadata uses.
		 */
		public int hashCode() {
			Pin.enter("D_ContainerSpecificMetadata", "hashCode");
			int r;
			try {
				r = super.hashCode();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}
		
		/**
		 * The flag is forwarded unchanged; the wrapper adds no check of its own.
		 */
		protected void killall(boolean all) {
			Pin.enter("D_ContainerSpecificMetadata", "killall");
			try {
				super.killall(all);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}
		
		public void norifyInstancese(ServiceEvent ev, AppServiceReferenceImpl ref) {
			Pin.enter("D_ContainerSpecificMetadata", "norifyInstancese");
			try {
				super.norifyInstancese(ev, ref);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}
		
		/**
		 * The boolean from the superclass is returned unchanged; only the call and any throwable
		 * are recorded.
		 */
		protected boolean startable() {
			Pin.enter("D_ContainerSpecificMetadata", "startable");
			boolean r;
			try {
				r = super.startable();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}
		
		/**
		 * Unregistration failures are recorded and rethrown, so callers still see them.
		 */
		protected void unregister() {
			Pin.enter("D_ContainerSpecificMetadata", "unregister");
			try {
				super.unregister();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}

	}
	
	/**
	 * Inner class of D_Metadata, so each listener is tied to the D_Metadata whose
	 * newMetadataServiceListener created it.
	 */
	protected class D_MetadataServiceListener extends Metadata.MetadataServiceListener {

		protected boolean haveCandidate(AppServiceReferenceImpl ref) {
			Pin.enter("D_MetadataServiceListener", "haveCandidate");
			boolean r;
			try {
				r = super.haveCandidate(ref);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		protected boolean canBeStarted() {
			Pin.enter("D_MetadataServiceListener", "canBeStarted");
			boolean r;
			try {
				r = super.canBeStarted();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		/**
		 * The filter string is returned exactly as the superclass builds it.
		 */
		protected String createFilter() {
			Pin.enter("D_MetadataServiceListener", "createFilter");
			String r;
			try {
				r = super.createFilter();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
			return r;
		}

		/**
		 * The only traced method here that declares a checked exception. InvalidSyntaxException
		 * gets its own catch so it is recorded and rethrown like the unchecked ones, and the
		 * throws clause keeps the superclass signature.
		 */
		protected void register() throws InvalidSyntaxException {
			Pin.enter("D_MetadataServiceListener", "register");
			try {
				super.register();
			}catch(InvalidSyntaxException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}

		/**
		 * Throwables raised while handling the event are recorded and then rethrown to whoever
		 * delivered it.
		 */
		public void serviceChanged(ServiceEvent ev) {
			Pin.enter("D_MetadataServiceListener", "serviceChanged");
			try {
				super.serviceChanged(ev);
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}
		
		/**
		 * Separate from D_ContainerSpecificMetadata.unregister; the two are told apart in traces
		 * by their class labels.
		 */
		protected void unregister() {
			Pin.enter("D_MetadataServiceListener", "unregister");
			try {
				super.unregister();
			}catch(RuntimeException e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}catch(Error e){
				Pin.enter(e);
				Pin.leave();
				throw e;
			}
			Pin.leave();
		}

	}
	
	/**
	 * Returns the traced D_ContainerSpecificMetadata. Because that class is static, the parent has
	 * to be passed in explicitly rather than taken from this.
	 */
	protected ContainerSpecificMetadata newContainerSpecificMetadata(Metadata parent, ApplicationContainer container){
		Pin.enter("D_Metadata", "newContainerSpecificMetadata");
		ContainerSpecificMetadata result;
		try {
			result = new D_ContainerSpecificMetadata(parent, container);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}
	

	
    /**
     * If the superclass obtains its container-specific object through
     * newContainerSpecificMetadata, the exported result is a D_ContainerSpecificMetadata.
     */
    protected ContainerSpecificMetadata export(ApplicationContainer container) {
		Pin.enter("D_Metadata", "export");
		ContainerSpecificMetadata result;
		try {
			result = super.export(container);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}
    
	protected Metadata.MetadataServiceListener newMetadataServiceListener(){
		Pin.enter("D_Metadata", "newMetadataServiceListener");
		Metadata.MetadataServiceListener r;
		try {
			// Created as an inner instance of this D_Metadata.
			r = new D_MetadataServiceListener();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;
	}
	
	/**
	 * Package-private and untraced; all four arguments go straight to Metadata.
	 */
	D_Metadata(String className, AppServiceReferenceImpl[] refs,
			Bundle bundle, OAT oat) {
		super(className, refs, bundle, oat);
	}

	protected void destroy() {
		Pin.enter("D_Metadata", "destroy");
		try {
			super.destroy();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
	}

	/**
	 * Overload for Metadata arguments, sharing the equals label with equals(Object).
	 */
	protected boolean equals(Metadata obj) {
		Pin.enter("D_Metadata", "equals");
		boolean result;
		try {
			result = super.equals(obj);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}

	public boolean equals(Object obj) {
		Pin.enter("D_Metadata", "equals");
		boolean result;
		try {
			result = super.equals(obj);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}

	/**
	 * The BundleContext from the superclass is returned unchanged.
	 */
	protected BundleContext getApplicationBC() {
		Pin.enter("D_Metadata", "getApplicationBC");
		BundleContext result;
		try {
			result = super.getApplicationBC();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}

	/**
	 * Traced under its own label, separate from hashCode.
	 */
	protected int getHashCode() {
		Pin.enter("D_Metadata", "getHashCode");
		int result;
		try {
			result = super.getHashCode();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return result;
	}

	/**
	 * The spelling Referance must match the superclass method for this to override it.
	 */
	protected ServiceReference getServiceReferance(String referenceName) {
		Pin.enter("D_Metadata", "getServiceReferance");
		ServiceReference r;
		try {
			r = super.getServiceReferance(referenceName);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;
	}

	/**
	 * The array is returned as received from the superclass.
	 */
	protected ServiceReference[] getServiceReferances(String referenceName) {
		Pin.enter("D_Metadata", "getServiceReferances");
		ServiceReference[] r;
		try {
			r = super.getServiceReferances(referenceName);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;
	}

	/**
	 * Answers the superclass check for the container; the wrapper only records the call.
	 */
	protected boolean has(ApplicationContainer container) {
		Pin.enter("D_Metadata", "has");
		boolean r;
		try {
			r = super.has(container);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;
	}
	
	public int hashCode() {
		Pin.enter("D_Metadata", "hashCode");
		int r;
		try {
			r = super.hashCode();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;
	}

	/**
	 * Same name as the superclass method, which an override requires; the event and reference are
	 * forwarded unchanged.
	 */
	protected void norifyInstancese(ServiceEvent ev, AppServiceReferenceImpl ref) {
		Pin.enter("D_Metadata", "norifyInstancese");
		try {
			super.norifyInstancese(ev, ref);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
	}

	/**
	 * The registered flag is forwarded unchanged to the superclass notification.
	 */
	protected void notifyContainers(boolean registered) {
		Pin.enter("D_Metadata", "notifyContainers");
		try {
			super.notifyContainers(registered);
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
	}

	/**
	 * The success flag from the superclass is returned as is.
	 */
	protected boolean register() {
		Pin.enter("D_Metadata", "register");
		boolean r;
		try {
			r = super.register();
		}catch(RuntimeException e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}catch(Error e){
			Pin.enter(e);
			Pin.leave();
			throw e;
		}
		Pin.leave();
		return r;

	}

	/**
	 * Uses rte and er as catch names, but the handling matches the other methods.
	 */
	protected boolean removeContainer(ApplicationContainer container) {
		Pin.enter("D_Metadata", "removeContainer");
		boolean r;
		try {
			r = super.removeContainer(container);
		}catch(RuntimeException rte){
			Pin.enter(rte);
			Pin.leave();
			throw rte;
		}catch(Error er){
			Pin.enter(er);
			Pin.leave();
			throw er;
		}
		Pin.leave();
		return r;
	}

	/**
	 * Result of the superclass check, returned unchanged after tracing.
	 */
	protected boolean hasMoreContainers() {
		Pin.enter("D_Metadata", "hasMoreContainers");
		boolean r;
		try {
			r = super.hasMoreContainers();
		}catch(RuntimeException rte){
			Pin.enter(rte);
			Pin.leave();
			throw rte;
		}catch(Error er){
			Pin.enter(er);
			Pin.leave();
			throw er;
		}
		Pin.leave();
		return r;
	}		

}
