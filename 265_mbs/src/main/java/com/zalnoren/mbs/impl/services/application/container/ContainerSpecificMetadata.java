/*
 * Holds the per-container state of one application described by a parent Metadata: the container,
 * a table from each application instance object to its ApplicationContextImpl, a lazily built
 * ApplicationMetadata view and an application id. createInstance adds a context to the table, and
 * deleteInstance removes and destroys it. norifyInstancese passes service events to the live
 * contexts. killall asks the container to stop every instance, then destroys what is left and
 * clears the table. unregister removes this object from the parent's container map and deactivates
 * the metadata view, after which that view's getters throw.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.mbs.services.application.container.ApplicationMetadata;
import com.zalnoren.mbs.services.application.container.ApplicationServiceReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.osgi.application.ApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;

class ContainerSpecificMetadata {
	/**
	 * Basic IMPL for ApplicationMetadata
	 *
	 */
	protected class ApplicationMetadataImpl implements ApplicationMetadata{

		/**
		 * Cleared by destoy; once false, every getter of this view throws IllegalStateException
		 * instead of reading the parent metadata.
		 */
		protected boolean fActive = true;
		
		private void checkActive()
		{
			if (!fActive)
				throw new IllegalStateException ("This the application has been stopped");
		}

		public final String getApplicationClass() {
			checkActive();
			return fParentMetadata.fClassName;
		}

		/**
		 * Copies the parent's reference array into a new array of the same length, so writes to
		 * the returned array do not reach the parent's.
		 */
		public final ApplicationServiceReference[] getServiceReferences() {
			checkActive();
			int i=fParentMetadata.fReferances.length;
			ApplicationServiceReference[] result= new ApplicationServiceReference[i];
			System.arraycopy(fParentMetadata.fReferances, 0,result,0,i);
			return result;
		}

		public final ClassLoader getApplicationClassLoader() {
			checkActive();
			return null;
		}

		public int hashCode() {
			return fParentMetadata.getHashCode();
		}


		/**
		 * The other view is compared against this view's parent class name, references and bundle,
		 * and against this view's container.
		 */
		public boolean equals(Object obj) {
			return (obj == this) || ((obj != this) && (obj instanceof ApplicationMetadataImpl) && ((ApplicationMetadataImpl)obj).equals(fParentMetadata.fClassName, fParentMetadata.fReferances, fParentMetadata.fBundle, fContainer));
		}

		/**
		 * compareMetadata metadata without taking care the casting
		 * @param classname - metadada
		 * @param ref - metadata
		 * @param bundle - metadata
		 * @param container - metadata
		 * @return true if this metadata is equals to the comparable
		 */
		protected boolean equals(java.lang.String classname, ApplicationServiceReference[] ref,
				Bundle bundle, ApplicationContainer container) {
			boolean result = false;
			// References match only when both arrays are non-null, of equal length and equal
			// element by element in order, so two views that both lack references are never equal.
			if ( (fParentMetadata.fReferances != null ) && (ref != null) && (fParentMetadata.fReferances.length == ref.length) )
			{
				result = true;
				for (int i=0; i<fParentMetadata.fReferances.length; i++)
					result = result && (fParentMetadata.fReferances[i].equals(ref[i]));
			}
			// Containers match when both are null, or when this container equals the other.
			result = result &&fParentMetadata.fClassName.equals(classname)&& fParentMetadata.fBundle.equals(bundle) &&  ((fContainer == null) && (container == null) || (fContainer != null) && (fContainer.equals(container)));
			return result;
		}


		/**
		 * Returns the enclosing object only to a caller passing the parent's fOAT object itself
		 * (compared by identity); any other context gets null.
		 */
		protected ContainerSpecificMetadata getMetadata(Object context) {
			ContainerSpecificMetadata result = null ;
			if (context == fParentMetadata.fOAT)
				result = getSelf();
			return result;
		}
		
		public void destoy()
		{
			fActive = false;
		}

	}

	protected ApplicationMetadataImpl newApplicationMetadataImpl ()
	{
		return new ApplicationMetadataImpl();
	}

	ApplicationContainer fContainer;
	/**
	 * Maps each application instance object to its ApplicationContextImpl; it is also the lock
	 * held while the map is changed or copied.
	 */
	Hashtable f_instance_to_context ;

	protected ApplicationContextImpl newApplicationContextImpl (Object instance, String instanceID, Map arguments)
	{
		return new ApplicationContextImpl(this,instance,instanceID,arguments);
	}

	private Integer fHashCode;
	/**
	 * Synchronized so that concurrent first callers share a single view object.
	 */
	protected synchronized ApplicationMetadata getApplicationMetadata() {
		if (fMetadata == null)
		{
			fMetadata = newApplicationMetadataImpl();
		}
		return fMetadata;
	}


	private ApplicationMetadataImpl fMetadata ;

	Metadata fParentMetadata;

	protected ContainerSpecificMetadata(Metadata parent,ApplicationContainer container) {
		fParentMetadata = parent;
		fContainer = container;
		// Fixes the cached hash while fContainer is still set; unregister later nulls fContainer,
		// which would otherwise change the value.
		hashCode();
		f_instance_to_context = new Hashtable(5);
	}

	protected ContainerSpecificMetadata getSelf ()
	{
		if (f_instance_to_context!=null)
			return this;
		else
			throw new IllegalStateException ("This instace is a zombie!");
	}


	public boolean equals(Object obj) {
		// Runs the four-argument check on the other object, passing this object's data.
		return (obj == this) || ((obj != this) && (obj instanceof ContainerSpecificMetadata) && ((ContainerSpecificMetadata)obj).equals(this,fParentMetadata.fReferances, fParentMetadata.fClassName, fParentMetadata.fBundle));
	}

	/**
	 * Compare without taking care about the casting
	 * @param obj - metadata
	 * @param referances - metadata
	 * @param className - metadata
	 * @param bundle - metadata
	 * @return boolean result does this metadata is equals to obj
	 */
	protected boolean equals(ContainerSpecificMetadata obj, AppServiceReferenceImpl[] referances, java.lang.String className, Bundle bundle) {
		boolean result = false;
		if ( (fParentMetadata.fReferances != null ) && (referances != null) && (fParentMetadata.fReferances.length == referances.length) )
		{
			result = true;
			for (int i=0; i<fParentMetadata.fReferances.length; i++)
				result = result && (fParentMetadata.fReferances[i].equals(referances[i]));
		}
		result = result &&fParentMetadata.fClassName.equals(className)&& fParentMetadata.fBundle.equals(bundle) &&  ((fContainer == null) && (obj.fContainer == null) || (fContainer != null) && (fContainer.equals(obj.fContainer)));
		return result;
	}


	public int hashCode() {
		int result = -1;
		if (fHashCode == null)
		{
			if ((fParentMetadata.fBundle != null) && (fParentMetadata.fClassName != null))
			{
				if (fContainer != null)	result = fContainer.hashCode();
				// With no container, result stays -1 (all bits set), so the AND leaves the hash of
				// bundle location plus class name unchanged; with a container hash of 12 (1100)
				// and a string hash of 10 (1010), the result is 8 (1000).
				result &= fParentMetadata.fBundle.getLocation().concat(fParentMetadata.fClassName).hashCode();
			}
			else result = super.hashCode();
			fHashCode = new Integer(result);
		}
		return fHashCode.intValue();
	}


	protected void killall(boolean b) {
		// Stores b as the parent's bundle state before any instance is stopped.
		fParentMetadata.bundleIsActive = b;
		if (f_instance_to_context != null)
		{
			Enumeration en;
			// Contexts are copied under the lock, and the stop requests are made after it is
			// released, so the container is called without holding the table's lock.
			Vector inst = new Vector(f_instance_to_context.size());
			int i;
			synchronized (f_instance_to_context)
			{
				en = f_instance_to_context.keys();
				while (en.hasMoreElements())
				{
					Object key = en.nextElement();
					inst.addElement(f_instance_to_context.get(key));
				}
			}
			for (i=0;i<inst.size();i++)
			{
				ApplicationContextImpl ac = (ApplicationContextImpl) inst.elementAt(i);
				try
				{
					// Marks the context as being removed, so norifyInstancese no longer sends it
					// events.
					ac.fInRemove = true;
					fContainer.requestStopApplication(ac.fInstance);
				}
				catch (Throwable e)
				{
					// A failure stopping one instance is logged and the loop moves on to the rest.
					Activator.fLog.error("Possible problem with a container ",e);
				}
			}
			inst.clear();
			synchronized (f_instance_to_context)
			{
				// Entries the container left in place are destroyed here and deleted from the
				// parent's fOAT by key before the table is cleared.
				if (f_instance_to_context.size() > 0)
				{
					en = f_instance_to_context.keys();
					while (en.hasMoreElements())
					{
						Object key = en.nextElement();
						ApplicationContextImpl ac = (ApplicationContextImpl)f_instance_to_context.get(key);
						if (ac!=null)
						{
							ac.fInRemove = true;
							deleteInstance(ac.fInstance);
						}
						fParentMetadata.fOAT.delInstance(key);
					}
				}
				f_instance_to_context.clear();
			}
		}
	}

	protected void unregister()
	{
        // Does nothing once the parent has no container map.
        if (fParentMetadata.container_to_metadata != null)
        {
			fParentMetadata.container_to_metadata.remove(fContainer);
			synchronized (f_instance_to_context)
			{
				f_instance_to_context.clear();
			}
			// the metadata object is created lazily and may not exist yet
			if (fMetadata != null) fMetadata.destoy();
			fMetadata = null;
			fContainer = null;
        }
    }

	public void norifyInstancese(ServiceEvent ev, AppServiceReferenceImpl ref) {
		ApplicationContextImpl ac;
		Enumeration en ;
		int i ;
		// Copies the contexts under the lock and delivers events after releasing it; only contexts
		// that are active and not being removed receive the event.
		Vector x = new Vector(f_instance_to_context.size());
		synchronized (f_instance_to_context)
		{
			en = f_instance_to_context.elements();
			while (en.hasMoreElements())
			{
				ac = (ApplicationContextImpl) en.nextElement();
				x.addElement(ac);
			}
		}
		for (i= 0; i < x.size(); i++)
		{
			ac = (ApplicationContextImpl)x.elementAt(i);
			if ((ac.fActive) && (!ac.fInRemove))
				 ac.serviceEvent(ev,ref);
		}
		x.removeAllElements();
	}

	public void deleteInstance(Object appInstance) {
		synchronized (f_instance_to_context)
		{
			// A null instance is ignored, and an instance not in the table is a no-op.
			if (appInstance != null)
			{
				ApplicationContextImpl ac= (ApplicationContextImpl)f_instance_to_context.remove(appInstance);
				if (ac != null) ac.destroy();
			}
		}
	}

	public ApplicationContext createInstance(Object appInstance, String instanceID, Map startupArguments) {
		ApplicationContextImpl ac;
		synchronized (f_instance_to_context)
		{
			ac =  newApplicationContextImpl(appInstance,instanceID,startupArguments);
			// A second call with the same instance replaces the earlier context in the table
			// without destroying it.
			f_instance_to_context.put(appInstance,ac);
		}
		return ac;
	}

	protected boolean startable() {
		// Startable when the parent has no service listener, or when its listener reports
		// canBeStarted.
		return (fParentMetadata.fServiceListener == null) || (fParentMetadata.fServiceListener.canBeStarted());
	}

	private java.lang.String appId;

	protected  void setApplicationId(java.lang.String appId) {
		this.appId = appId;
	}


	public java.lang.String getApplicationId() {
		return appId;
	}

	Bundle getBundle()
	{
		return fParentMetadata.fBundle;
	}

	public boolean isBundleActive()
	{
		return fParentMetadata.bundleIsActive;
	}

}
