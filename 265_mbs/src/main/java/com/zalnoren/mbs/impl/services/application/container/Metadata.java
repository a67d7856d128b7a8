/*
 * Keeps one application's class name, bundle and declared service references, and tracks whether
 * every reference of type 0 or 2 currently has a matching service in the registry. register()
 * installs a nested listener whose filter is built from the references' interfaces and targets. On
 * each event the listener updates the affected references, forwards the event to every
 * per-container metadata, and, when overall startability flips, runs an OAT job for each container
 * and waits for it. Per-container metadata is created lazily by export() and kept in
 * container_to_metadata, whose monitor also guards iteration. removeContainer() and destroy() tear
 * that state down.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Metadata {
	/** @memorizedPointer */
	protected String fClassName;

	/** @activePointer */
	protected AppServiceReferenceImpl[] fReferances;

	/** @memorizedPointer */
	protected Hashtable f_name_to_referance;
	
	/** @memorizedPointer */
	protected Hashtable referances_to_osgiref;
	
	/** @activePointer */
	protected Hashtable container_to_metadata;	

	/** @memorizedPointer */
	protected Bundle fBundle;

	/** @memorizedPointer */
	protected OAT fOAT;

	/** @activePointer */
	protected MetadataServiceListener fServiceListener;

	/**
	 * used for internal comparation of the metadatas this in normal conditions
	 * must be stored in the metadata abstraction used to cache the apps.xml data
	 */
	private final String fDigset;

	/**
	 * This table is used to speed up the process of serviceChange() notification
	 * events
	 */
	protected Hashtable f_interface_to_referance;

	/**
	 * Read once per instance: debug output is on when the global flag is set or the named
	 * framework property is true.
	 */
	private boolean fDebug = Activator.fAllDebug
			|| PropertyUtils.getBoolean(Activator.fBc,
					"mbs.oat.debug.Metadata");

	/**
	 * Cached at construction so hashCode() still works after destroy() has nulled fBundle.
	 */
	private final int fBundleHash;

	public boolean bundleIsActive = true;

	static long idCounter = 0L;

	protected class MetadataServiceListener implements ServiceListener {

		/**
		 * Last result of canBeStarted(), so containers are only notified when the value actually
		 * changes.
		 */
		boolean isStartable = false;
    
		/**
		 * Set by the first register() so a second call neither re-adds the listener nor recomputes
		 * the flags.
		 */
		private boolean fRegitered;

		private boolean fDebug = Activator.fAllDebug
				|| PropertyUtils.getBoolean(Activator.fBc,
						"mbs.oat.debug.MetadataServiceListener");

		/**
		 * References of any type other than 0 or 2 are ignored, and the loop stops at the first
		 * one without a candidate. An empty reference array yields true.
		 */
		protected boolean canBeStarted() {
			boolean result = true;
			for (int i = 0; result && (i < fReferances.length); i++) {
				if ((fReferances[i].type == 0)||(fReferances[i].type == 2) ) {
					result &= (fReferances[i].haveCandidate);
					if (fDebug)
						Pin.println(NLS.fmt("{0} haveCandidate {1} ",
								fReferances[i].getName(), ""
										+ fReferances[i].haveCandidate));
				}
			}
			if (fDebug)
				Pin.println("" + result);
			return result;
		}
      

		public void serviceChanged(ServiceEvent ev) {
			if (fDebug)
				Pin.println(NLS.fmt("EVENT {0}", ev));
			ServiceReference sr = ev.getServiceReference();
			if (sr != null) {
				String[] types = (String[]) sr
						.getProperty(Constants.OBJECTCLASS);
				if (types != null && types.length > 0) {
					for (int i = 0; i < types.length; i++) {
						if (fDebug)
							Pin.println(NLS.fmt("checking type \r\n\t{0}",
									types[i]));
						// The interface table only acts as a quick check; the inner loop still
						// scans all references, so several references sharing one interface are
						// all updated.
						if (f_interface_to_referance.get(types[i]) != null)
						for (int j = 0; j < fReferances.length; j++) {
						AppServiceReferenceImpl ref = fReferances[j];
						if (types[i].equals(ref.getInterface())) {
							// Locking the reference keeps its flag update and the instance
							// notifications for it together, so another event cannot interleave
							// for the same reference.
							synchronized (ref) {
								// While an UNREGISTERING event is delivered the departing service
								// is still in the registry, so a plain lookup would still find it;
								// haveOtherCandidate excludes it explicitly.
								ref.haveCandidate = (ev.getType() == ServiceEvent.UNREGISTERING)
										? haveOtherCandidate(ref, sr)
										: haveCandidate(ref);
							if (fDebug)
								Pin.println(NLS.fmt("REF\r\n\t{0}\r\nref.haveCandidate = {1}",
										ref, "" + ref.haveCandidate));
							norifyInstancese(ev, ref);
							}
						}
						}
					}
					// Recomputed after any event that carries object classes, but containers hear
					// about it only on a transition, e.g. false to true when the last missing
					// type-0 service appears.
					boolean tmp = canBeStarted();
					if (tmp != isStartable) {
						isStartable = tmp;
						notifyContainers(tmp);
					}
				}
			}
		}

		/**
		 * @param ref
		 * @return true in case the referenced service is available else false
		 * @invisible
		 */
		protected boolean haveCandidate(AppServiceReferenceImpl ref) {
			// Queries through Activator.fBc, not the application's own context. A malformed target
			// filter is swallowed and reported as no candidate.
			Object sr = null;
			if (ref.getTarget() == null) {
				sr = Activator.fBc.getServiceReference(ref.getInterface());
			} else {
				try {
					sr = Activator.fBc.getServiceReferences(ref.getInterface(),
							ref.getTarget());
				} catch (InvalidSyntaxException e) {
				}
			}
			return (sr != null);
		}

		/**
		 * Returns true as soon as any matching reference other than the departing one is found. A
		 * null target is passed as a null filter, which matches every service of the interface.
		 */
		private boolean haveOtherCandidate(AppServiceReferenceImpl ref, ServiceReference gone) {
			try {
				ServiceReference[] srs = Activator.fBc.getServiceReferences(
						ref.getInterface(), ref.getTarget());
				for (int i = 0; srs != null && i < srs.length; i++) {
					if (!srs[i].equals(gone))
						return true;
				}
			} catch (InvalidSyntaxException e) {
			}
			return false;
		}

		/**
		 * The flags are computed before the listener is added, and the starting state is cached
		 * without notifying containers; only later changes trigger notifyContainers.
		 */
		protected void register() throws InvalidSyntaxException {
			if (!fRegitered) {
				fRegitered = true;
				for (int i = 0; i < fReferances.length; i++) {
					fReferances[i].haveCandidate = haveCandidate(fReferances[i]);
					if (fDebug)
						Pin.println(NLS.fmt("{0} haveCandidate {1} ",
								fReferances[i].getName(), ""
										+ fReferances[i].haveCandidate));
				}
				if (fDebug)
					Pin.println(NLS
							.fmt(
									"{0}\r\n{1}\r\ngenerated filter:\r\n{2}",
									fClassName, fBundle,
											createFilter()));
				Activator.fBc.addServiceListener(this, createFilter());
				isStartable = canBeStarted();
			} else if (fDebug) {
				Pin
						.println(NLS.fmt(
								"Atempt to register the same listener \r\n{0}\r\n{1}\r\n",
								fClassName, fBundle));
			}
		}

		protected void unregister() {
			Activator.fBc.removeServiceListener(this);
		}

		/**
		 * Builds an OR over the references, e.g. A without target and B with target (x=1) gives
		 * (|(objectClass=A)(&(objectClass=B)(x=1))). A single untargeted reference gives just
		 * (objectClass=A). The target is appended verbatim, so it must itself be a parenthesised
		 * filter.
		 */
		protected String createFilter() {
			StringBuffer filter = new StringBuffer(20);
			if (fReferances.length > 1) {
				filter.append("(|");
			}

			for (int i = 0; i < fReferances.length; i++) {
				if (fReferances[i].getTarget() != null) {
					filter.append('(');
					filter.append('&');
				}
				filter.append('(');
				filter.append(Constants.OBJECTCLASS);
				filter.append('=');
				filter.append(fReferances[i].getInterface());
				filter.append(')');
				if (fReferances[i].getTarget() != null) {
					filter.append(fReferances[i].getTarget());
					filter.append(')');
				}
			}

			if (fReferances.length > 1) {
				filter.append(")");
			}

			return filter.toString();
		}
	}

	public boolean equals(Object obj) {
		return (obj == this)
				|| (((obj != null) && (obj instanceof Metadata)) && this
						.equals((Metadata) obj));
	}

	/**
	 * Compares by identity. Both class names were interned in the constructor, so equal names
	 * match; the bundle must be the same object.
	 */
	protected boolean equals(Metadata obj) {
		return ((obj.fBundle == this.fBundle) && (obj.fClassName == this.fClassName));
	}

	/**
	 * Equal instances share the class name and the bundle, so they also share both hash inputs.
	 * Example: a name hash of binary 1110 and a bundle hash of 0100 give 1110 AND 1011 = 1010.
	 */
	public int hashCode() {
		if (fDebug) {
			Pin.println(NLS.fmt("digset {0}", fDigset));
			Pin.println(NLS.fmt("bundle {0}", fBundle));
			Pin.println(NLS.fmt("hashcode {0}", ""
					+ (fDigset.hashCode() & (~fBundleHash))));
		}
		return fDigset.hashCode() & (~fBundleHash);
	}
	
	protected int getHashCode() {
		return hashCode();
	}

	/**
	 * Shared empty array and table used when no references are declared, so later code can use the
	 * length and call get() without null checks.
	 */
	private final static AppServiceReferenceImpl[] static_refs = new AppServiceReferenceImpl[0];
	private final static Hashtable static_hashtable = new Hashtable(0);
  /**
   * Return the application-scope bundle context for the associated bundle.
   * @return The application-scope context for the associated bundle
   * @invisible
   */
	protected BundleContext getApplicationBC() {
    // The context belongs to the application bundle, so lookups made through it follow that
    // bundle's view of the registry. Both failures throw instead of returning null.
    if (fOAT.fFrameworkAccess==null) throw new RuntimeException("FrameworkAccess service is not available unable to continue operations");
    BundleContext abc = fOAT.fFrameworkAccess.getBundleContext(fBundle);
    if (abc==null) throw new IllegalStateException("Unable to aquire the BundleContext of the "+
      "Application bundle! This means that the bundle is in STOPPED or UNINSTALLED state");
		return abc;
	}

  /**
   * create Metadata associated with the specified class.
   * 
   * @param className
   *            the class name of the appliaction in respect the apps.xml
   * @param refs
   *            the service references for this application
   * @param bundle
   *            the bundle
   * @param oat
   *            the oat used to create the Metadata
   * @invisible
   */
  protected Metadata(String className, AppServiceReferenceImpl[] refs,
      Bundle bundle, OAT oat) {
    if ((className == null) || (bundle == null)) {
      throw new IllegalArgumentException(
          "class name and bundle must not be null");
    }
    container_to_metadata = new Hashtable(3);

		// Interning lets equals(Metadata) compare names with ==.
		fClassName = className.intern();

		fDigset = fClassName ;

		// Both tables map to the same reference objects; a duplicate name or interface keeps only
		// the last reference in that table.
		if (refs != null) {
		  fReferances = refs;
		  f_name_to_referance = new Hashtable(fReferances.length + 1);
		  f_interface_to_referance = new Hashtable(fReferances.length + 1);
		  for (int i = 0; i < fReferances.length; i++) {
        f_name_to_referance.put(fReferances[i].getName(), fReferances[i]);
        f_interface_to_referance.put(fReferances[i].getInterface(),
            fReferances[i]);
      }
		} else {
			fReferances = static_refs;
			f_name_to_referance =  static_hashtable ;
			f_interface_to_referance =  static_hashtable;
		}
		fBundle = bundle;
    fBundleHash = bundle.hashCode();
		fOAT = oat;

		// Only in debug mode, but getApplicationBC() may then throw out of the constructor if the
		// bundle context is unavailable.
		if (fDebug) {
			Pin.println(NLS.fmt("Application BundleContext = {0}", getApplicationBC()));
		}
	}

	/**
	 * Copies the per-container entries under the lock and calls them after releasing it, so
	 * callbacks do not hold the table's monitor.
	 */
	protected void norifyInstancese(ServiceEvent ev, AppServiceReferenceImpl ref) {
		Vector v = new Vector(container_to_metadata.size());
		synchronized (container_to_metadata) {
			Enumeration en = container_to_metadata.elements();
			while (en.hasMoreElements()) {
				v.addElement(en.nextElement());
			}
		}
		for(int i = 0 ; i < v.size() ; i++ ){
			ContainerSpecificMetadata meta = (ContainerSpecificMetadata) v.elementAt(i) ;
			meta.norifyInstancese(ev,ref);
		}
	}  

  /**
   * The table lock is held while each container's job is queued and awaited, so export and removal
   * block until every container is notified. A failure for one container is logged and the loop
   * moves on to the next.
   */
  protected void notifyContainers(boolean registered) {
    synchronized (container_to_metadata) {
      Enumeration en = container_to_metadata.keys();
      while (en.hasMoreElements()) {
        ApplicationContainer c = (ApplicationContainer) en.nextElement();
        ContainerSpecificMetadata meta = (ContainerSpecificMetadata) container_to_metadata
          .get(c);
        try {
          OatJob job = fOAT.getJob();
          job.notifyDependentServices(c, meta.getApplicationMetadata(),
            registered);
          fOAT.actionQ.addJobAndWait(job, job.getTimeOut());
          job.waitToFinish();
        } catch (Throwable e) {
          //log the exception
          Activator.fLog.error("Possible problem with a container ",e);
        }        
      }
    }
  }
  
	/**
	 * Returns null for an undeclared name, for a malformed target filter, or when nothing matches,
	 * unlike getServiceReferance, which throws for an unknown name.
	 */
	protected ServiceReference[] getServiceReferances(String referenceName) {
    ServiceReference[] result = null ;
    AppServiceReferenceImpl appref = (AppServiceReferenceImpl) f_name_to_referance
    .get(referenceName);
    if ( appref != null ) {
      try {
        result = getApplicationBC().getServiceReferences(
                          appref.getInterface(),
                          appref.getTarget());
      } catch (InvalidSyntaxException e) {
      }
    }
		
		return result;
	}
  
  /**
	 * used by the OAT to find the specified service bound to the specified
	 * name.
	 * expected the assumption that getServiceReferences() & getServiceReference() may give different 
	 * results
	 * 
	 * @param referenceName
	 * @return the received reference
	 * @invisible
	 */
	protected ServiceReference getServiceReferance(String referenceName) {
		AppServiceReferenceImpl appref = (AppServiceReferenceImpl) f_name_to_referance
				.get(referenceName);
    if (appref == null) {
      throw new IllegalArgumentException(NLS.fmt(
          "Service referance with name: {0} is not declared in the apps.xml for {1}", referenceName, fClassName));
    }

    if (fDebug) {
			Pin.println(NLS.fmt("referenceName = {0}", referenceName));
			Pin.println(NLS.fmt("appref {0}", appref));
		}
		ServiceReference result = null;
		try {
			if (fDebug) {
				Pin
						.println(NLS
								.fmt(
										"will try to get services referances: ObjectClass = {0} filter = {1}",
										appref.getInterface(), appref
												.getTarget()));
			}

			ServiceReference[] refs = getApplicationBC()
					.getServiceReferences(
                              appref.getInterface(),
							appref.getTarget());

			if (fDebug) {
				for (int i = 0; (refs != null) && (i < refs.length); i++) {
          Pin.println(NLS.fmt("found referance : {0}", refs[i]));
				}
        
			}
			// A missing ranking counts as 0. Example: (ranking 5, id 12), (5, 7), (3, 2) picks id
			// 7.
			if(refs != null && refs.length > 0 ){
				// choose the highest ranking; on equal ranking the lowest service id
				result = refs[0];
				for (int i = 1; i < refs.length; i++) {
					Number tmp = null;
					int curentRanking = ((tmp = (Number) result
							.getProperty(Constants.SERVICE_RANKING)) != null ? tmp
							.intValue()
							: 0);
					int tmpRanking = ((tmp = (Number) refs[i]
							.getProperty(Constants.SERVICE_RANKING)) != null ? tmp
							.intValue()
							: 0);
					if (tmpRanking > curentRanking
							|| (tmpRanking == curentRanking && ((Number) refs[i]
									.getProperty(Constants.SERVICE_ID))
									.intValue() < ((Number) result
									.getProperty(Constants.SERVICE_ID))
									.intValue())) {
						result = refs[i];
					}
				}
			}
		} catch (InvalidSyntaxException e) {
		}
		return result;
	}

	/**
	 * Returns true only when this removal left no containers; a null container always gives false.
	 * The size is read after the lock is released.
	 */
	protected boolean removeContainer(ApplicationContainer container) {
		if (container != null) {
			synchronized (container_to_metadata) {
				ContainerSpecificMetadata csmeta = (ContainerSpecificMetadata) container_to_metadata
						.remove(container);
				if (csmeta != null)
					csmeta.unregister();
			}
			return container_to_metadata.size() == 0;
		}
		return false;
	}

	protected boolean hasMoreContainers() {
		return container_to_metadata.size() > 0;
	}

	protected void destroy() {
    // After the first call the table is null, so later calls do nothing. The listener is removed
    // first so that no events arrive while containers are torn down.
    if (container_to_metadata!=null) synchronized (container_to_metadata) {
			if (fServiceListener != null) {
				fServiceListener.unregister();
				fServiceListener = null;
			}
			
      Enumeration en = container_to_metadata.keys();
      while(en.hasMoreElements()) {
				ContainerSpecificMetadata csmeta = (ContainerSpecificMetadata) container_to_metadata
				.remove(en.nextElement());
        // Each container's instances are killed before its metadata is unregistered.
        csmeta.killall(false);
				csmeta.unregister();
			}

			f_interface_to_referance.clear();
			f_name_to_referance.clear();
			fBundle = null;
			fClassName = null;
			fOAT = null;
			fReferances = null;

			container_to_metadata.clear();
			container_to_metadata = null ;
		}
	}

	protected boolean has(ApplicationContainer container) {
		return container_to_metadata.get(container) != null;
	}

	/**
	 * Creation happens under the table lock, so concurrent calls for the same container receive
	 * one shared instance.
	 */
	protected ContainerSpecificMetadata export(ApplicationContainer container) {
		synchronized (container_to_metadata) {
			ContainerSpecificMetadata result = (ContainerSpecificMetadata) container_to_metadata
					.get(container);
			if (result == null) {
				result = newContainerSpecificMetadata(container);
				container_to_metadata.put(container, result);
			} else {
				Pin
						.println(NLS.fmt(
								"[meg]Metadata::export() - FOUND!!!! {0}",
								result));
			}
			return result;
		}

	}

	/**
	 * Register Metadata's internal listener in the servise registry
	 * 
	 * @return true if successful false in case that this metadata is not
	 *         anticipated for registry
	 *         
	 * @invisible
	 */
	protected boolean register() {
		// Returns true whenever references exist, even if adding the listener failed with a filter
		// syntax error (that error is only logged). With no references no listener is created.
		if (fReferances != null && fReferances.length > 0) {
			fServiceListener = newMetadataServiceListener();
			try {
				fServiceListener.register();
			} catch (InvalidSyntaxException e) {
				Activator.fLog
						.error("Unable to register the service listener", e);
        if (fDebug) Pin.println("Unable to register the service listener");
			}
      return true;
		}
    
    if (fDebug) Pin.println("this application have no defined referances");
    
    return false;
	}

	/**
	 * 
	 * @invisible for overriding.
	 * @return
	 */
	protected MetadataServiceListener newMetadataServiceListener(){
		return new MetadataServiceListener() ;
	}
	
	/**
	 * Creates the container specific metadata for the given container.
	 * @invisible.
	 * @param container
	 * @return
	 */
	protected ContainerSpecificMetadata newContainerSpecificMetadata(ApplicationContainer container){
		return new ContainerSpecificMetadata(this, container) ;
	}
}
