/*
 * Gives one application instance its runtime context: the startup arguments, service lookup by
 * reference names declared in the parent metadata, service registration, and per-reference service
 * listeners. Lookups go through the framework access layer on behalf of a FakeBundle. Each
 * obtained service is cached in two mirrored maps (reference to service and service to reference),
 * so repeated lookups and property queries find the same object. serviceEvent is driven from
 * outside: it notifies listeners one job at a time on the action queue, may request that the
 * application be stopped, and ungets services that are unregistering. After destroy clears
 * fActive, most public methods throw IllegalStateException through checkActive.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.osgi.application.ApplicationContext;
import org.osgi.application.ApplicationServiceEvent;
import org.osgi.application.ApplicationServiceListener;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Package-private implementation of the OSGi ApplicationContext. All mutable state belongs to one
 * application instance and lives until destroy.
 */
class ApplicationContextImpl implements ApplicationContext {
	
	/**
	 * arguments in the application description
	 */
	private Map fStartupArguments;
	
	/**
	 * service request, received their services.
	 * service referance (ServiceReferane <-> Service)
	 */
	private Hashtable servicereferance_to_service;
		
	/**
	 * instance of the application
	 */
	Object fInstance;
	/**
	 * start: true, stop:false
	 */
	boolean fActive = true;
	
	/**
	 * Evaluated once when the class loads, so changing the property later has no effect on debug
	 * output.
	 */
	private static final boolean fDebug = Activator.fAllDebug || PropertyUtils.getBoolean(Activator.fBc, "mbs.oat.debug.ApplicationContextImpl"); //$NON-NLS-1$
	
	/**
	 * keep registered services 
	 */
	private Vector registrations = new Vector(5);

	/**
	 * true if we are in removeApplication
	 */
	boolean fInRemove = false;
	
	//parent metadata associated
	//with this app context
	private ContainerSpecificMetadata parentCSMetadata;
	/**
	 * referance holds listeners for one service
	 * Vector(ApplicationServiceListener)
	 */
	//referance name <-> vector of service event listeners
	private Hashtable f_ref_name_to_listeners;
	
	/**
	 * fake bundle used to get services on behalf of the application
	 */
	private FakeBundle fFakeBundle;
	
	/**
	 * map service to servicereferance
	 */
	private Hashtable service_to_servicereferance;
	
	/**
	 * Returned by getInstanceId without an active check, so it stays readable after destroy.
	 */
	private String instanceId;
	
	/**
	 * fActive starts as true, so this checkActive call never throws. The three maps are sized by
	 * the number of declared references.
	 */
	protected ApplicationContextImpl(ContainerSpecificMetadata parentCSMetadata, Object instance, String instanceID, Map arguments) {
	    this.instanceId = instanceID;
	    this.parentCSMetadata = parentCSMetadata;
	    checkActive();
		this.fInstance = instance;
		fStartupArguments = arguments;
		servicereferance_to_service = new Hashtable(parentCSMetadata.fParentMetadata.fReferances.length);
		service_to_servicereferance = new Hashtable(parentCSMetadata.fParentMetadata.fReferances.length);
		f_ref_name_to_listeners = new Hashtable(parentCSMetadata.fParentMetadata.fReferances.length);
		// Every getService and ungetService call made through the framework access layer uses this
		// bundle. destroy releases it only after the cached services have been ungot.
		fFakeBundle = new FakeBundle(parentCSMetadata.getBundle(), this);
		
	}

	

	/**
	 * if instance is !active throw
	 * IllegalStateException.
	 * 
	 * @throws IllegalStateException 
	 */
	private void checkActive() {
		// fActive is only ever cleared in destroy and is never set back to true, so a destroyed
		// context rejects calls permanently.
		if (!fActive) {
			throw new IllegalStateException("This the application has been stopped"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the map passed to the constructor as is, not a copy.
	 */
	public java.util.Map getStartupParameters() {
		checkActive();
		return fStartupArguments;
	}
	
	public org.osgi.framework.ServiceRegistration registerService(java.lang.String[] classes, java.lang.Object service, java.util.Dictionary properties) {
		checkActive();
		if (classes == null) {
			throw new java.lang.NullPointerException("The classes ARGUMENT is null"); //$NON-NLS-1$
		} 
		if (service == null) {
			throw new IllegalArgumentException("The service object is null");					 //$NON-NLS-1$
		}
		// The registration is made through the application's bundle context and recorded in
		// registrations so that destroy can unregister it. If the caller unregisters it earlier,
		// the entry stays in the vector, and destroy ignores the resulting exception.
		ServiceRegistration r = parentCSMetadata.fParentMetadata.getApplicationBC().registerService(classes, service, properties);
		if (fDebug) {
			Pin.println(NLS.fmt("{0}::registerService - adding registration {1}", ""+hashCode(),r));  //$NON-NLS-1$
		}
		registrations.addElement(r);
		return r;
	}
	
	public org.osgi.framework.ServiceRegistration registerService(java.lang.String clazz, java.lang.Object service, java.util.Dictionary properties) {
		checkActive();
		if (clazz == null) {
			throw new java.lang.NullPointerException("The class argument is null"); //$NON-NLS-1$
		} 
		if (service == null) {
			throw new IllegalArgumentException("The service object is null");					 //$NON-NLS-1$
		}
		ServiceRegistration r = parentCSMetadata.fParentMetadata.getApplicationBC().registerService(clazz, service, properties);
		if (fDebug) {
			Pin.println(NLS.fmt("{0}::registerService - adding registration {1}", ""+hashCode(),r)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		registrations.addElement(r);
		return r;
	}
	
	/**
	 * Replaces the listener's previous subscriptions. For example, a listener registered for "a"
	 * and "b" and then added for "c" afterwards hears only about "c".
	 */
	public void addServiceListener(ApplicationServiceListener listener, java.lang.String referenceName) throws IllegalArgumentException {
		checkActive();
		if (listener == null || referenceName == null) {
			throw new java.lang.NullPointerException("The ApplicationServiceListener or the reference name is null"); //$NON-NLS-1$
		}		
		//check if it's declared in the apps.xml
		if (parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceName) == null) {
			throw new IllegalArgumentException(NLS.fmt("This application has not registed referance with name: {0}", referenceName)); //$NON-NLS-1$
		}
		//remove that listener for all reference names
		doRemoveServiceListener(listener);
		
		//add that referance name	
		doAddListener(listener, referenceName);
	}

	/**
	 * Does not check for duplicates; Vector.add appends even if the listener is already present.
	 * The public callers remove the listener first, but a name repeated within one array still
	 * adds it twice.
	 */
	protected void doAddListener(ApplicationServiceListener listener, java.lang.String referenceName) {
		synchronized (f_ref_name_to_listeners) {
			Vector listeners = (Vector)f_ref_name_to_listeners.get(referenceName);
			if (listeners == null) {
				listeners = new Vector(3);
				f_ref_name_to_listeners.put(referenceName, listeners);
			}
			listeners.add(listener);
		}//synchronized 
	}

	/**
	 * Every name is validated before any listener is removed, so one bad name leaves the existing
	 * subscriptions unchanged. An empty array is rejected at the else branch. With {"a","a"}, the
	 * listener is added twice to the "a" vector and is called twice per event.
	 */
	public void addServiceListener(ApplicationServiceListener listener, java.lang.String[] referenceNames) throws IllegalArgumentException {
		checkActive();
		if (listener == null || referenceNames == null) {
			throw new java.lang.NullPointerException("The ApplicationServiceListener or the reference name is null"); //$NON-NLS-1$
		}
		if (referenceNames.length > 0) {
			//check if they are all registered
			for (int i = 0; i < referenceNames.length; i++) {
				if (referenceNames[i] == null) {
					throw new IllegalArgumentException(NLS.fmt("Reference name at index {0} is null", i+"")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceNames[i]) == null) {
					throw new IllegalArgumentException(NLS.fmt("This application has not registed referance with name: {0}", referenceNames[i])); //$NON-NLS-1$
				}
			}
			
			//remove that listener for all reference names
			doRemoveServiceListener(listener);
			for (int i = 0; i < referenceNames.length; i++) {
				doAddListener(listener, referenceNames[i]);
			}
		} else {
			throw new java.lang.IllegalArgumentException("referenceNames must not be null and must contain at least one element"); //$NON-NLS-1$
		}
	}	
	
	/**
	 * Walks the declared references, not the map keys, so only names from the metadata are
	 * cleaned. Vector.remove drops one occurrence per reference.
	 */
	private void doRemoveServiceListener(ApplicationServiceListener listener) {
		synchronized (f_ref_name_to_listeners) {
			for (int i = 0; i < parentCSMetadata.fParentMetadata.fReferances.length; i++) {
				AppServiceReferenceImpl ref = parentCSMetadata.fParentMetadata.fReferances[i]; 
				Vector listeners = (Vector)f_ref_name_to_listeners.get(ref.getName());
				if (listeners != null) {
					listeners.remove(listener);
				}	
			}
		}//synchronized 	
	}
	
	public void removeServiceListener(ApplicationServiceListener listener) {
		checkActive();
		doRemoveServiceListener(listener);
	}
	
	public java.lang.String getInstanceId() {
		return instanceId;
	}//getInstanceId
	
	public java.lang.String getApplicationId() {
		return parentCSMetadata.getApplicationId();
	}	
	
	public java.lang.Object locateService(java.lang.String referenceName) {
		checkActive();
		if (referenceName == null) {
			throw new NullPointerException("Reference name is null!");  //$NON-NLS-1$
		}
		if (parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceName) == null) {
			throw new IllegalArgumentException(NLS.fmt("This application has not registed referance with name: {0}", referenceName)); //$NON-NLS-1$
		}
		if (fDebug) {
			Pin.println(NLS.fmt("referenceName = {0}", referenceName));  //$NON-NLS-1$
		}	
		// Returns null when nothing matches, and getService then returns null, so callers get null
		// rather than an exception.
		ServiceReference sr = getServiceReferance(referenceName);
		if (fDebug) {
			Pin.println(NLS.fmt("service referance is {0}", sr));  //$NON-NLS-1$
		}	
		return getService(sr);
	}//locateService
	
	/**
	 * Picks a single reference among the current matches for the declared interface and target. It
	 * returns null if none match, and throws if the name is not declared.
	 */
	protected ServiceReference getServiceReferance(java.lang.String referenceName) {			
		AppServiceReferenceImpl appref = (AppServiceReferenceImpl)parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceName);			
		if (appref == null) {
			throw new IllegalArgumentException(NLS.fmt("Service referance with name: {0} is not declared in the apps.xml for {1}", referenceName, parentCSMetadata.fParentMetadata.fClassName));				 //$NON-NLS-1$
		}
		if (fDebug) {
			Pin.println(NLS.fmt("referenceName = {0}", referenceName));  //$NON-NLS-1$
			Pin.println(NLS.fmt("appref {0}", appref));  //$NON-NLS-1$
		}		

		ServiceReference result = null;
		//1. try to get referances
		if (fDebug) {
			Pin.println(NLS.fmt("will try to get services referances: ObjectClass = {0} filter = {1}", appref.getInterface(), appref.getTarget()));  //$NON-NLS-1$
		}
		//2. choose a referance				
		ServiceReference [] refs = getServiceReferences(referenceName);
		if (fDebug) {
			for (int i = 0; (refs != null) && i < refs.length; i++) {
				Pin.println(NLS.fmt("found referance : {0}", refs[i]));  //$NON-NLS-1$
			}			
		}
		if (refs != null && refs.length > 0) {
			result	= refs[0];				
			// Example: the matches are (ranking 5, id 12), (ranking 5, id 7) and (no ranking, id
			// 3). The second wins by its lower id at equal ranking. The third counts as ranking 0
			// and loses, so the result is id 7.
			for (int i = 1; i < refs.length; i++) {
				//choose a referance: highest ranking, then lowest service id
				Number n = null;					
				int curentRanking  = ((n = (Number)result.getProperty(Constants.SERVICE_RANKING)) != null)?n.intValue():0;
				int tmpRanking = ((n = (Number)refs[i].getProperty(Constants.SERVICE_RANKING)) != null) ? n.intValue() : 0;
				// Service ids are compared through intValue, so ids beyond the int range would
				// wrap and order wrongly.
				if (tmpRanking > curentRanking || (tmpRanking == curentRanking && ((Number)refs[i].getProperty(Constants.SERVICE_ID)).intValue() < ((Number)result.getProperty(Constants.SERVICE_ID)).intValue())) {
					result = refs[i];
				}									
			}
		}//if
		return result;
	}//getServiceReferance
	
	/**
	 * Returns null if the name is undeclared, if nothing matches, or if the target filter is
	 * rejected, because InvalidSyntaxException is swallowed.
	 */
	protected ServiceReference[] getServiceReferences(java.lang.String referenceName) {			
		ServiceReference [] result = null;
		AppServiceReferenceImpl ref = (AppServiceReferenceImpl) parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceName);
		
		if (ref != null) {
			try {
				result = parentCSMetadata.fParentMetadata.fOAT.fFrameworkAccess.getServiceReferences(ref.getInterface(), ref.getTarget(), fFakeBundle);
			} catch (InvalidSyntaxException is) {					
			}
		}
		return result;
	}//getServiceReferences
	
	/**
	 * Checks the cache first and otherwise obtains the service through the fake bundle. Both maps
	 * are updated together under the lock on servicereferance_to_service, which keeps them
	 * mirrored. A null service is not cached, so the next call asks the framework again.
	 */
	protected java.lang.Object getService(org.osgi.framework.ServiceReference sr) {
		Object result = null;
		if (sr != null) {
			synchronized (servicereferance_to_service) {
				result = servicereferance_to_service.get(sr);
				if (result == null) {
					result = parentCSMetadata.fParentMetadata.fOAT.fFrameworkAccess.getService(sr, fFakeBundle);
					if (result != null) {
						servicereferance_to_service.put(sr, result);
						service_to_servicereferance.put(result, sr);
					}
				}	
			}//synchronized 
		}			
		return result;
	}//getService
	

	/**
	 * Returns null, not an empty array, when nothing matches. An element is null when the
	 * framework yields no service for that reference.
	 */
	public java.lang.Object[] locateServices(java.lang.String referenceName) {
		checkActive();
		if (referenceName == null) {
			throw new NullPointerException("Reference name is null!"); //$NON-NLS-1$
		}
		if (parentCSMetadata.fParentMetadata.f_name_to_referance.get(referenceName) == null) {
			throw new IllegalArgumentException(NLS.fmt("This application has not registed referance with name: {0}", referenceName));				 //$NON-NLS-1$
		}		
		Object [] result = null;
		ServiceReference[] sr = getServiceReferences(referenceName);
		if (sr != null && sr.length > 0) {
			result = new Object[sr.length];
			//for each referance get the actual service
			synchronized (servicereferance_to_service) {
				for (int i = 0; i < sr.length; i++) {
					result[i] = getService(sr[i]);
				}
			}//synchronized
		}//if
		return result;
	}//locateServices

	
	/**
	 * Only objects currently cached by locateService or locateServices are accepted; any other
	 * object throws IllegalArgumentException. The result is a snapshot of the reference
	 * properties, or null if it has no keys.
	 */
	public java.util.Map getServiceProperties(java.lang.Object serviceObject) {
		Map result = null;
		checkActive();
		if (serviceObject != null) {			
			ServiceReference sr = (ServiceReference)service_to_servicereferance.get(serviceObject);
			if (sr != null) {
				String [] keys = sr.getPropertyKeys();
				if ((keys != null) && (keys.length > 0)) {
					result = new Hashtable();
					for (int i = 0; i < keys.length; i++) {
						result.put(keys[i], sr.getProperty(keys[i]));
					}//for
				}
			} else {
				throw new IllegalArgumentException("This is not a valid Service object!");				 //$NON-NLS-1$
			}
		} else {
			throw new NullPointerException("Null is not a valid Service object!"); //$NON-NLS-1$
		}
		return result;
	}//getServiceProperties
	
	//serviceEvent
	/**
	 * ServiceEvent
	 * post the service event on the action que. Thread action do notify all interested parties
	 * about the service event .
	 * @param ev 
	 */
	protected void serviceEvent(org.osgi.framework.ServiceEvent ev, AppServiceReferenceImpl ref) {
		//active?
		if (!fActive) {
			// Events arriving after destroy are dropped here. Without this check, listeners of a
			// stopped application would still be called.
			return;
		}
		//get the listeners
		Vector listeners;
		// The listener vector is copied under the lock so that listeners added or removed during
		// dispatch do not disturb the iteration.
		synchronized (f_ref_name_to_listeners) {
			listeners = (Vector)f_ref_name_to_listeners.get(ref.getName());
			if (listeners != null) {
				listeners = new Vector(listeners);
			}
		}
		//do notify the listeners
		if ((listeners != null) && (listeners.size() > 0)) {
			Object service;
			synchronized (servicereferance_to_service) {
				// The service is taken from the cache, so an event for a service the application
				// never obtained carries a null service object.
				service = servicereferance_to_service.get(ev.getServiceReference());
			}
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				ApplicationServiceListener listener = (ApplicationServiceListener)it.next();
				// Each listener gets its own job, and the method blocks until that job finishes
				// before moving to the next listener. Notification is therefore sequential, and a
				// slow listener delays the rest.
				OatJob job = parentCSMetadata.fParentMetadata.fOAT.getJob();
				ApplicationServiceEvent event = new ApplicationServiceEvent(ev.getType(), ev.getServiceReference(), service);
				job.invokeApplicationServiceListner(listener, event);
				parentCSMetadata.fParentMetadata.fOAT.actionQ.addJobAndWait(job, job.getTimeOut());
				job.waitToFinish();
			}
		}//listeners
		// This branch runs unless the event is UNREGISTERING for a service this context holds. For
		// ref.type 2 or 0, it queries the framework again and requests a stop when no service
		// matches any more.
		if (!haveService(ev.getServiceReference()) || !(ev.getType() == ServiceEvent.UNREGISTERING)) {
			if (ref.type == 2 || ref.type == 0) {
				try {
					ServiceReference[] refs = Activator.fBc.getServiceReferences(ref.getInterface(), ref.getTarget());
					if ((refs == null || refs.length == 0) && fActive) {
				 		// fInRemove is set before the stop request, so isInRemove already reports
				 		// true while the stop job runs.
				 		fInRemove = true;
						OatJob job = parentCSMetadata.fParentMetadata.fOAT.getJob();
						job.requestStopApplication(parentCSMetadata.fContainer, fInstance, parentCSMetadata);
						parentCSMetadata.fParentMetadata.fOAT.actionQ.addJobAndWait(job, job.getTimeOut());
						job.waitToFinish();				 	
					}
				} catch (InvalidSyntaxException is) {}
			}
			
		} else
		if (ev.getType() == ServiceEvent.UNREGISTERING) {
			// This branch handles unregistering of a held service: for ref.type 8 or 2, the stop
			// is requested directly, without re-querying the framework.
			if (ref.type == 8 || ref.type == 2) {
			 	if (fActive) {
			 		fInRemove = true;
			 		OatJob job = parentCSMetadata.fParentMetadata.fOAT.getJob();
					job.requestStopApplication(parentCSMetadata.fContainer, fInstance, parentCSMetadata);
					parentCSMetadata.fParentMetadata.fOAT.actionQ.addJobAndWait(job, job.getTimeOut());
					job.waitToFinish();
			 	} 					
			}
		}
			
		// The unget comes after notification and the stop decision because both of those use the
		// cached service and haveService.
		if (ev.getType() == ServiceEvent.UNREGISTERING) {
			//unget the service
			ungetService(ev.getServiceReference());
		}			
	}//serviceEvent
	
	/**
	 * if this referance has a service from this AC
	 * 
	 * @param ev
	 */
	private boolean haveService(org.osgi.framework.ServiceReference ev) {
		//just look up in the map
		return (servicereferance_to_service.get(ev) != null);		
	}//haveService
	
	/**
	 * do unget the service
	 * @param serviceReference
	 */
	private void ungetService(org.osgi.framework.ServiceReference serviceReference) {
		// The service is released through the same fake bundle it was obtained with, and then
		// dropped from both maps so they stay mirrored.
		parentCSMetadata.fParentMetadata.fOAT.fFrameworkAccess.ungetService(serviceReference,fFakeBundle);
		Object x = servicereferance_to_service.remove(serviceReference);
		if (x != null) {
			service_to_servicereferance.remove(x);
		}
	}//ungetService
	
	
	
	//destroy method.
	public void destroy() {		
		//ensure no more events delivered by the container
		//clean AC registrations
		if (fActive) {
			// fActive is cleared first, so that checkActive throws and serviceEvent returns early
			// while the cleanup below runs.
			fActive = false;
			fStartupArguments = null;
			fInstance = null;
		}
		
		//unregister the services
		if (fDebug) {
			Pin.println(NLS.fmt("\t{0}::destroy - {1}",hashCode() + "", registrations)); //$NON-NLS-1$  //$NON-NLS-2$
		}
		for (int i = 0; i < registrations.size(); i++) {
			ServiceRegistration sr = (ServiceRegistration) registrations.elementAt(i);
			if (fDebug) {
				Pin.println(NLS.fmt("\t(0)::destroy - unregister {1} ", hashCode() + "", sr )); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A failing unregister, for example one already unregistered by the application, is
			// ignored so the remaining registrations are still processed.
			try {
				sr.unregister();
			} catch (RuntimeException e) {
				//ignore					
			}				
		}			
		//unget the services
		synchronized (servicereferance_to_service) {			
			// Every cached service is ungot under the same lock that getService takes, so no new
			// entry can be added while the cache is drained.
			Enumeration en = servicereferance_to_service.keys();
			while (en.hasMoreElements()) {
				ungetService((org.osgi.framework.ServiceReference) en.nextElement());
			}//while
			service_to_servicereferance.clear();
			servicereferance_to_service.clear();
		}//synchronized
		//removeBundle
		fFakeBundle.destroy();
		registrations.removeAllElements();		
	}//destroy

	/**
	 * @return true if the application is being removed
	 */
	public boolean isInRemove() {
		// Set only by serviceEvent before it requests a stop; nothing in this class resets it.
		return fInRemove;
	}
}//ApplicationContextImpl
