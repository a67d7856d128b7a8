/*
 * OSGi component that provides MDNSAdmin on top of a JmmDNS instance obtained at activation. Each
 * fully qualified service type it meets is recorded once in registeredTypes and gets this object
 * attached as a jmDNS listener; types come from registration, browsing, resolving or an
 * EventHandler's reg.type.domain property. The jmDNS callbacks fill typeToInstances, which maps
 * each type to its instance names and cached JmdnsServiceInstance objects, and post ADDED,
 * RESOLVED and REMOVED events when an EventAdmin is bound. Privileged jmDNS calls go through
 * SecurityUtil, which calls back into dispatchPrivileged with an action code.
 */
package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.mbs.services.mdns.MDNSAdmin;
import com.zalnoren.mbs.services.mdns.MDNSException;
import com.zalnoren.mbs.services.mdns.ServiceDescriptor;
import com.zalnoren.mbs.services.mdns.ServiceInstance;
import com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = MDNSAdmin.class)
public class MDNSAdminComponent implements MDNSAdmin, ServiceListener, PrivilegedDispatcher {
	/**
	 * Shared by all privileged calls, each of which re-enters dispatchPrivileged with one of the
	 * action codes below.
	 */
	private static final SecurityUtil SECURITY = new SecurityUtil(false);
	protected static final int PRIVILEGED_GET_INSTANCE = 1;
	protected static final int PRIVILEGED_CLOSE = 2;
	protected static final int PRIVILEGED_ADD_LISTENER = 3;
	protected static final int PRIVILEGED_LIST = 4;

	/**
	 * Timeout handed to jmDNS list by the one-shot browse, which ignores the returned array.
	 */
	public static final Long NON_BLOCKING_BROWSE_SIMULATION_TIMEOUT = new Long(100);
	/**
	 * Returned for every empty result, so all such callers receive this same instance.
	 */
	private static final List<ServiceInstance> EMPTY_LIST = new ArrayList<ServiceInstance>(0);
	private static final Logger LOGGER = LoggerFactory.getLogger(MDNSAdmin.class);

	private EventAdmin eventAdmin;
	private JmmDNS jmmdns;
	private final List<String> registeredTypes;
	/**
	 * Maps a lower-cased fully qualified type to its instance names and cached instances. The
	 * outer map is guarded by its own lock and each inner map by its own.
	 */
	private final Map<String, Map<String, ServiceInstance>> typeToInstances = new HashMap<String, Map<String, ServiceInstance>>();
	/**
	 * Set by deactivate so that register refuses new registrations while shutdown runs.
	 */
	private boolean unregistrationStarted;

	public MDNSAdminComponent() {
		// A synchronized list, so the lone remove in addListenerFor needs no explicit lock, while
		// check-then-add and iteration still lock it explicitly.
		registeredTypes = Collections.synchronizedList(new ArrayList<String>());
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Clears the field only if the departing service is the bound one, so a replacement that was
	 * bound first is kept.
	 */
	void unsetEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, service = EventHandler.class, target = "(reg.type.domain=*)", policy = ReferencePolicy.DYNAMIC)
	void addEventHandler(ServiceReference<EventHandler> reference) {
		Object typeObject = reference.getProperty("reg.type.domain");
		LOGGER.debug("EventHandler with registered type: {}.", typeObject);
		if (typeObject instanceof String) {
			registerEventHandler((String) typeObject);
		} else if (typeObject instanceof String[]) {
			for (String type : (String[]) typeObject) {
				registerEventHandler(type);
			}
		} else {
			LOGGER.warn("Ignoring type {}.", typeObject);
		}
	}

	/**
	 * Listeners and cached entries for the handler's types stay in place, and only a debug line is
	 * written.
	 */
	void removeEventHandler(ServiceReference<EventHandler> reference) {
		LOGGER.debug("EventHandler unregistered with type: {}.",
			reference.getProperty("reg.type.domain"));
	}

	private void registerEventHandler(String serviceType) {
		addType(serviceType, "local."); // just local domain is supported
	}

	@Activate
	public void activate() throws Exception {
		this.unregistrationStarted = false;
		// Obtains the JmmDNS through PRIVILEGED_GET_INSTANCE; every other method uses this field,
		// so activation must come first.
		this.jmmdns = (JmmDNS) SECURITY.doPrivileged(this, PRIVILEGED_GET_INSTANCE, null);
	}

	@Deactivate
	public void deactivate() {
		this.unregistrationStarted = true;
		// Order matters: services are unregistered while jmDNS is still open, then the cache is
		// dropped, then listeners are removed and jmDNS is closed.
		unregisterAllServices();
		clearCachedServiceInstances();
		close();

		ServiceInstanceRegistry.waitForServicesUnregistrations();

	}

	@Override
	public ServiceInstanceRegistration register(ServiceInstance serviceInstance) throws MDNSException {
		// Fails fast once deactivate has begun.
		if (this.unregistrationStarted) {
			throw new MDNSException(
				"The mdns admin is being unregistered right now. Can not create new service instance registration.");
		}

		// Ensures a listener exists for the instance's type and domain before the instance is
		// announced.
		addType(serviceInstance.getServiceDescriptor().getType(), serviceInstance.getDomain());

		JmdnsServiceInstance serviceInstanceImpl = new JmdnsServiceInstance(serviceInstance);

		ServiceInstanceRegistrationImpl registration = new ServiceInstanceRegistrationImpl(jmmdns, serviceInstanceImpl);
		// Added to the registry before the network registration is made.
		ServiceInstanceRegistry.registerService(registration);
		registration.register();
		return registration;
	}

	/**
	 * Lists the services instances of the specified type, in the specified domain.
	 *
	 * @param type the type of instances to list. I.e. {@code _http._tcp.local.}
	 */
	@Override
	public List<ServiceInstance> list(String type, String domain) {
		// Normalises and lower-cases both inputs, e.g. type _http._tcp with domain local gives
		// _http._tcp.local.
		String fullyQualifiedType = getFullyQualifiedType(type, domain);
		// For a type not seen before, the cache has no entry yet, so the first call returns the
		// shared empty list; entries arrive later through the listener callbacks.
		addType(fullyQualifiedType);

		Map<String, ServiceInstance> nameToInstances = null;
		synchronized (typeToInstances) {
			nameToInstances = (Map) typeToInstances.get(fullyQualifiedType.toLowerCase());
		}

		if (nameToInstances == null) {
			return EMPTY_LIST;
		}
		synchronized (nameToInstances) {
			// Copied under the inner map's lock so callers can iterate without racing the listener
			// callbacks.
			return new ArrayList<ServiceInstance>(nameToInstances.values());
		}
	}

	/*
	 * Implementation note: This method uses list() method implemented by jMDNS, which,
	 * does not wait for any response from the network but instead responses to the query are collected,
	 * when they are received asynchronously and the add/removed services are notified to the listeners.
	 */
	@Override
	public void browse(String type, String domain) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);
		// The returned array is discarded, so results reach callers only through the cache and the
		// posted events.
		browse(fullyQualifiedType, NON_BLOCKING_BROWSE_SIMULATION_TIMEOUT);
	}

	@Override
	public List<ServiceInstance> browse(String type, String domain, long timeout) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);

		ServiceInfo[] services = browse(fullyQualifiedType, Long.valueOf(timeout));

		// The name is passed as null; for entries that carry a ServiceInfo, the name is taken from
		// the info itself.
		List<ServiceInstance> result = toServiceInstances(services, null, fullyQualifiedType);

		// Types reported by the found instances also get listeners, in case they differ from the
		// requested type.
		for (ServiceInstance service : result) {
			addType(service.getFullyQualifiedType());
		}

		LOGGER.info("Found {} service instances.", String.valueOf(result.size()));
		return result;
	}

	private ServiceInfo[] browse(String fullyQualifiedType, Long timeout) {
		addType(fullyQualifiedType);

		LOGGER.info("Browsing for service instances of type {} .", fullyQualifiedType);
		try {
			// Runs jmmdns.list(type, timeout) through PRIVILEGED_LIST, and any failure yields an
			// empty array instead of propagating.
			return (ServiceInfo[]) SECURITY.doPrivileged(this, PRIVILEGED_LIST, fullyQualifiedType, timeout);
		} catch (Exception e) {
			LOGGER.debug("Some exception occured while trying to browse for services of type {} ",
				fullyQualifiedType, e);
			return new ServiceInfo[0];
		}
	}

	/*
	 * Implementation note: This method uses requestServiceInfo() method implemented by jMDNS, which,
	 * does not wait for any response from the network but instead responses to the query are collected,
	 * when they are received asynchronously and the add/removed services are notified to the listeners.
	 */
	@Override
	public void resolve(String name, String type, String domain) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);

		addType(fullyQualifiedType);
		jmmdns.requestServiceInfo(fullyQualifiedType, name, true);
	}

	@Override
	public List<ServiceInstance> resolve(String name, String type, String domain, long timeout) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);
		addType(fullyQualifiedType);

		// Waits up to the timeout for jmDNS, and the converted results are returned without being
		// stored in the cache.
		ServiceInfo[] serviceInfos = jmmdns.getServiceInfos(fullyQualifiedType, name, timeout);
		return toServiceInstances(serviceInfos, name, fullyQualifiedType);
	}

	@Override
	public ServiceInstance getServiceInstance(String name, String type, String domain) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);
		addType(fullyQualifiedType);

		Map<String, ServiceInstance> nameToInstances = null;
		synchronized (typeToInstances) {
			// No extra lower-casing is needed here because getFullyQualifiedType already
			// lower-cased the key.
			nameToInstances = (Map) typeToInstances.get(fullyQualifiedType);
		}
		if (nameToInstances != null) {
			synchronized (nameToInstances) {
				return nameToInstances.get(name);
			}
		}
		return null;
	}

	@Override
	public List<String> getServiceTypes() {
		// Returns a snapshot copy taken under the list's lock.
		synchronized (registeredTypes) {
			return new ArrayList<String>(registeredTypes);
		}
	}


	/**
	 * @see javax.jmdns.ServiceListener#serviceAdded(javax.jmdns.ServiceEvent)
	 */
	@Override
	public void serviceAdded(ServiceEvent event) {
		LOGGER.info("Service Added of type {} and name {}.", event.getType(), event.getName());
		handleAddedServiceInstance(event);
	}

	/**
	 * @see javax.jmdns.ServiceListener#serviceRemoved(javax.jmdns.ServiceEvent)
	 */
	@Override
	public void serviceRemoved(ServiceEvent event) {
		LOGGER.info("Service Removed of type {} and name {}.", event.getType(), event.getName());
		handleRemoveServiceInstance(event.getType(), event.getName());
	}

	/**
	 * @see javax.jmdns.ServiceListener#serviceResolved(javax.jmdns.ServiceEvent)
	 */
	@Override
	public void serviceResolved(ServiceEvent event) {
		LOGGER.info("Service Resolved of type {} and name {}.", event.getType(), event.getName());
		handleResolvedServiceInstance(event);
	}

	/**
	 * Caches the new instance only when no entry with that name exists, but posts ADDED with the
	 * new instance in both cases.
	 */
	private void handleAddedServiceInstance(ServiceEvent event) {
		String name = event.getName();
		String type = event.getType().toLowerCase();

		// Creates and stores the per-type map if it is missing.
		Map<String, ServiceInstance> nameToInstances = getServicesByType(type);

		ServiceInstance serviceInstance = createServiceInstance(event.getInfo(), type, name);

		final ServiceInstance oldServiceInstance;
		synchronized (nameToInstances) {
			oldServiceInstance = nameToInstances.get(name);
			if (oldServiceInstance == null) {
				nameToInstances.put(name, serviceInstance);
			}
		}
		postEventForInstance("com/zalnoren/mbs/services/mdns/ServiceInstance/ADDED", serviceInstance);
	}

	private void handleResolvedServiceInstance(ServiceEvent event) {
		String name = event.getName();
		String type = event.getType().toLowerCase();

		Map<String, ServiceInstance> nameToInstances = getServicesByType(type);

		ServiceInstance serviceInstance = createServiceInstance(event.getInfo(), type, name);

		ServiceInstance oldServiceInstance = null;
		synchronized (nameToInstances) {
			oldServiceInstance = nameToInstances.get(name);
			if (oldServiceInstance == null) {
				nameToInstances.put(name, serviceInstance);
			}
		}


		// ADDED is also posted here when resolution arrives before any add callback for that name.
		if (oldServiceInstance == null) {
			oldServiceInstance = serviceInstance;
			postEventForInstance("com/zalnoren/mbs/services/mdns/ServiceInstance/ADDED", serviceInstance);
		}

		// The cast holds because every cache entry is built by createServiceInstance.
		JmdnsServiceInstance old = (JmdnsServiceInstance) oldServiceInstance;
		// the cached instance is updated in place with the resolved data
		if (!oldServiceInstance.equals(serviceInstance)) {
			// Keeps the same object in the cache so that references handed out earlier see the
			// resolved host, port, addresses and TXT record.
			old.update(serviceInstance);
		}

		// RESOLVED carries the fresh instance built from this event, not the cached one.
		postEventForInstance("com/zalnoren/mbs/services/mdns/ServiceInstance/RESOLVED", serviceInstance);
	}

	/**
	 * A missing type or name is logged and ignored, and REMOVED is posted only for an entry that
	 * was actually removed.
	 */
	private void handleRemoveServiceInstance(String type, String name) {
		Map<String, ServiceInstance> nameToInstances = null;
		ServiceInstance serviceInstance = null;
		synchronized (typeToInstances) {
			nameToInstances = typeToInstances.get(type);
		}
		if (nameToInstances == null) {
			LOGGER.debug("Service type {} missing in the cache.", type);
			return;
		}
		synchronized (nameToInstances) {
			serviceInstance = nameToInstances.remove(name);
		}
		if (serviceInstance == null) {
			LOGGER.debug("Trying to remove missing service instance: {}.", name);
			return;
		}
		postEventForInstance("com/zalnoren/mbs/services/mdns/ServiceInstance/REMOVED", serviceInstance);
	}

	/**
	 * Returns the existing inner map or a new one, stored under the type so that later callers
	 * share it.
	 */
	private Map<String, ServiceInstance> getServicesByType(String type) {
		Map<String, ServiceInstance> nameToInstances = null;
		synchronized (typeToInstances) {
			nameToInstances = (Map) typeToInstances.get(type);
			if (nameToInstances == null) {
				nameToInstances = new HashMap<String, ServiceInstance>();
			}
			typeToInstances.put(type, nameToInstances);
		}
		return nameToInstances;
	}

	private void addType(String type, String domain) {
		String fullyQualifiedType = getFullyQualifiedType(type, domain);
		addType(fullyQualifiedType);
	}

	/**
	 * Lower-cases the type and skips .local., which is what getFullyQualifiedType yields for an
	 * empty type with the default domain.
	 */
	private void addType(String fullyQualifiedType) {
		fullyQualifiedType = fullyQualifiedType.toLowerCase();
		if (fullyQualifiedType.equals(".local.")) {
			return;
		}

		// Check and add happen under one lock so that concurrent callers attach the listener only
		// once per type.
		synchronized (registeredTypes) {
			if (registeredTypes.contains(fullyQualifiedType)) {
				return;
			}

			registeredTypes.add(fullyQualifiedType);
		}

		addListenerFor(fullyQualifiedType);
	}

	private void addListenerFor(String type) {
		LOGGER.info("Adding listener for type {} .", type);
		try {
			SECURITY.doPrivileged(this, PRIVILEGED_ADD_LISTENER, type);
		} catch (Exception e) {
			LOGGER.debug("Unexpected exception received while adding listener for type {}", type, e);
			// Dropping the type on failure lets a later call try to attach the listener again.
			registeredTypes.remove(type);
		}
	}

	private void clearCachedServiceInstances() {
		synchronized (typeToInstances) {
			typeToInstances.clear();
		}
	}

	private void unregisterAllServices() {
		try {
			ServiceInstanceRegistry.unregisterAllServices();
		} catch (MDNSException e) {
			LOGGER.debug("Some error occurred while unregistering all services", e);
		}
	}

	private void close() {
		try {
			SECURITY.doPrivileged(this, PRIVILEGED_CLOSE, null);
		} catch (Exception e) {
			LOGGER.debug("Some error occurred while trying to close the jmdns", e);
		}
		// Cleared after close because unregisterAllListeners, which runs inside close, still needs
		// every type.
		removeAllTypes();
	}

	private void removeAllTypes() {
		synchronized (registeredTypes) {
			registeredTypes.clear();
		}
	}

	private static JmdnsServiceInstance createServiceInstance(final ServiceInfo info, //
		final String fullyQualifiedType, final String name) {
		JmdnsServiceInstance serviceInstance = null;

		// When the event carries no info, a bare instance is built from the event's name and type
		// with a null domain, which updateDomain turns into local.
		if (info == null) {
			ServiceDescriptorImpl serviceDescriptor = new ServiceDescriptorImpl( //
				name, getDescriptorType(fullyQualifiedType), null);
			return new JmdnsServiceInstance(serviceDescriptor, null, null, 0, null);
		}

		ServiceDescriptorImpl serviceDescriptor = new ServiceDescriptorImpl( //
			info.getName(), getDescriptorType(info.getType()), toTxtRecord(info));

		serviceInstance = new JmdnsServiceInstance(serviceDescriptor, //
			info.getDomain(), info.getServer(), info.getPort(), null, info.getInetAddresses());
		// Replaces the type the constructor built with the one jMDNS reported.
		serviceInstance.setFullyQualifiedType(info.getType());

		return serviceInstance;
	}

	private static List<ServiceInstance> toServiceInstances(ServiceInfo[] infos, String name,
		String fullyQualifiedType) {
		// Null or empty input yields the shared empty list.
		if ((infos == null) || (infos.length == 0)) {
			return EMPTY_LIST;
		}
		List<ServiceInstance> result = new ArrayList<ServiceInstance>(infos.length);
		for (ServiceInfo info : infos) {
			result.add(createServiceInstance(info, fullyQualifiedType, name));
		}
		return result;
	}

	private static Map<String, String> toTxtRecord(ServiceInfo info) {
		Map<String, String> txtRecord = new HashMap<String, String>();
		Enumeration<String> propertyNames = info.getPropertyNames();
		while (propertyNames.hasMoreElements()) {
			String property = propertyNames.nextElement();
			txtRecord.put(property, info.getPropertyString(property));
		}
		return txtRecord;
	}

	/**
	 * Drops the trailing dot and then the last label, e.g. _http._tcp.local. becomes
	 * _http._tcp.local and then _http._tcp. The input needs a dot before its trailing one.
	 */
	private static String getDescriptorType(String fullyQualifiedType) {
		String result = fullyQualifiedType.substring(0, fullyQualifiedType.length() - 1);
		int domainIndex = result.lastIndexOf('.');
		return result.substring(0, domainIndex);
	}

	/**
	 * Adds a trailing dot to type and domain when missing, defaults the domain to local. and
	 * strips its leading dots. Example: _HTTP._tcp with .local gives _http._tcp.local.
	 */
	static String getFullyQualifiedType(String type, String domain) {
		if (type == null) {
			throw new IllegalArgumentException("Type must be specified");
		}

		if (!type.endsWith(".")) {
			type += ".";
		}

		if (domain == null) {
			domain = "local.";
		}
		if (!domain.endsWith(".")) {
			domain += ".";
		}

		while (domain.charAt(0) == '.') {
			domain = domain.substring(1);
		}

		// Appends the domain only when the type lacks it: _http._tcp.local with local becomes
		// _http._tcp.local., which already ends with local. and is returned lower-cased without
		// doubling.
		return (type.endsWith(domain)) ? type.toLowerCase() : (type + domain).toLowerCase();
	}

	void postEventForInstance(String topic, ServiceInstance serviceInstance) {
		// With no EventAdmin bound, the event is dropped after a warning.
		if (eventAdmin == null) {
			LOGGER.warn("Cannot post MDNS event {} for serviceInstance: {}.", topic, serviceInstance);
			return;
		}

		try {
			ServiceDescriptor descriptor = serviceInstance.getServiceDescriptor();
			Map<String, Object> properties = new HashMap<>();
			properties.put("service.instance", serviceInstance);
			properties.put("service.name", descriptor.getName());
			properties.put("service.type", descriptor.getType());
			properties.put("service.domain", serviceInstance.getDomain());
			properties.put("service.port", Integer.valueOf("" + serviceInstance.getPort()));
			properties.put("service.host", serviceInstance.getHost());

			// postEvent delivers asynchronously, so the jMDNS callback thread is not held up by
			// event handlers.
			eventAdmin.postEvent(new Event(topic, properties));
		} catch (Exception e) {
			LOGGER.warn("Unexpected error while posting MDNS event {} for serviceInstance: {}.", //
				topic, serviceInstance, e);
		}
	}

	@Override
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		if (type == PRIVILEGED_GET_INSTANCE) {
			return JmmDNS.Factory.getInstance();
		} else if (type == PRIVILEGED_CLOSE) {
			unregisterAllListeners();
			jmmdns.close();
			return null;
		} else if (type == PRIVILEGED_ADD_LISTENER) {
			jmmdns.addServiceListener((String) arg1, this);
			return null;
		} else if (type == PRIVILEGED_LIST) {
			return jmmdns.list((String) arg1, (Long) arg2);
		}
		return null;
	}

	private void unregisterAllListeners() {
		synchronized (registeredTypes) {
			// Iterates under the list's lock, as a synchronized list requires.
			for (String regType : registeredTypes) {
				jmmdns.removeServiceListener(regType, this);
			}
		}
	}

}
