/*
 * Tracks HttpServiceRuntime services and, for each one, registers an HttpHelper per id in its
 * osgi.http.service.id property, copying its name property when present. The tracker stores those
 * registrations as the tracked object, so removedService unregisters exactly them and then
 * releases the runtime. The owner drives open and close.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.services.http.HttpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.runtime.HttpServiceRuntime;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HttpHelpersFactory implements ServiceTrackerCustomizer<HttpServiceRuntime, Collection<ServiceRegistration<HttpHelper>>>{
	private static final String NAME_SERVICE_PROPERTY = "name";
	private final BundleContext bc;
	private final ServiceTracker<HttpServiceRuntime, Collection<ServiceRegistration<HttpHelper>>> httpServiceTracker;
	
	public  HttpHelpersFactory(final BundleContext bc){
		this.bc = bc;
		this.httpServiceTracker = new ServiceTracker<>(bc, HttpServiceRuntime.class, this);
	}
	
	public void open(){
		this.httpServiceTracker.open();
	}
	
	public void close(){
		this.httpServiceTracker.close();
	}

	@Override
	public Collection<ServiceRegistration<HttpHelper>> addingService(
			ServiceReference<HttpServiceRuntime> reference) {
		// Pairs with the ungetService call in removedService.
		HttpServiceRuntime httpServiceRuntime = this.bc.getService(reference);
		@SuppressWarnings("unchecked")
		Collection<Long> serviceIDs = (Collection<Long>) reference.getProperty("osgi.http.service.id");
		Collection<ServiceRegistration<HttpHelper>> registrations = new ArrayList<>();
		// One helper per listed id: ids [3, 7] give two helper registrations sharing one runtime,
		// each tagged with its own id.
		for (Long serviceID : serviceIDs) {
			Dictionary<String, Object> properties = new Hashtable<String, Object>();
			properties.put("osgi.http.service.id", serviceID);//by spec this is Long
			String name = (String) reference.getProperty(NAME_SERVICE_PROPERTY);
			if(name != null) {
				properties.put(NAME_SERVICE_PROPERTY, name);
			}
			ServiceRegistration<HttpHelper> registration = this.bc.registerService(HttpHelper.class,
					new HttpHelperImpl(this.bc, httpServiceRuntime), properties);
			registrations.add(registration);
		}

		return registrations;
	}

	@Override
	public void modifiedService(ServiceReference<HttpServiceRuntime> reference,
			Collection<ServiceRegistration<HttpHelper>> httpHelperRegistrations) {}

	@Override
	public void removedService(ServiceReference<HttpServiceRuntime> reference,
			Collection<ServiceRegistration<HttpHelper>> httpHelperRegistrations) {
		for(ServiceRegistration<HttpHelper> registration : httpHelperRegistrations){
			registration.unregister();
		}
		this.bc.ungetService(reference);
	}
}
