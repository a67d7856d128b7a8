/*
 * Publishes the REST layer for functional items and groups only while a page service, an item
 * helper, a group admin and an event admin are all held. One ServiceTracker, with this class as
 * its customizer, watches for them. Once all four are present it builds an ItemsAccessor and
 * registers two message body writers, a remote event handler and the two remote services, all
 * sharing those instances. Losing a held service withdraws everything, and the tracker's remaining
 * references are replayed so that a spare can restore it. start must run first, because the
 * callbacks use the context it stores.
 */
package com.zalnoren.mbs.impl.services.fim.rest;

import com.zalnoren.mbs.impl.services.fim.rest.events.RemoteEventsDiscpather;
import com.zalnoren.mbs.impl.services.fim.rest.events.writers.EventCollectionResourceWriter;
import com.zalnoren.mbs.impl.services.fim.rest.events.writers.EventResourceWriter;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;
import com.zalnoren.mbs.services.fim.rest.fm.ItemManagementService;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.rest.gm.GroupManagementService;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ItemManagementActivator implements BundleActivator, ServiceTrackerCustomizer {

  /**
   * This LDAP OR filter lets one tracker see services registered under any of four interface
   * names. It reads (|(objectClass=A)(objectClass=B)(objectClass=C)(objectClass=D)); the first key
   * is written literally and the rest through Constants.OBJECTCLASS.
   */
  private static final String FILTER  = new StringBuilder()
	  	.append("(|(objectClass=")
	  	.append(CollectionPageService.class.getName())
	  	.append(")(")
	    .append(Constants.OBJECTCLASS)
	    .append('=')
	    .append(FunctionalItemHelper.class.getName())
	    .append(")(")
	    .append(Constants.OBJECTCLASS)
	    .append('=')
	    .append(GroupAdmin.class.getName())
	    .append(")(")
	    .append(Constants.OBJECTCLASS)
	    .append('=')
	    .append(EventAdmin.class.getName())
	    .append("))").toString();
	    
  private BundleContext bc;
  private ServiceTracker tracker;
  
  /**
   * Each of these is null while the REST layer is not published, and removedService nulls them
   * after unregistering.
   */
  private ServiceRegistration<ItemManagementService> fimRemoteServiceRegistration;
  private ServiceRegistration<GroupManagementService> gmRemoteServiceRegistration;
  private ServiceRegistration<EventHandler> remoteEventsDispatcherRegistration;
  private ServiceRegistration<MessageBodyWriter> eventResourceWriterRegistration;
  private ServiceRegistration<MessageBodyWriter> eventCollectionWriterRegistration;
  
  /**
   * This also acts as the published flag: addingService registers only while it is null, and
   * removedService nulls it after the teardown.
   */
  private ItemsAccessor itemsAccessor;
  
  /**
   * These are the held services, and removedService compares them by identity to tell a service in
   * use from a spare.
   */
  private FunctionalItemHelper itemsHelper;
  private CollectionPageService pageService;
  private EventAdmin eventAdmin;
  private GroupAdmin groupAdmin;

	public void start(BundleContext context) throws InvalidSyntaxException {
		// bc is set before open because open may call addingService at once for services that are
		// already registered, and that callback uses bc.
		bc = context;
	    Filter filter = bc.createFilter(FILTER);
	    tracker = new ServiceTracker(context, filter, this);
	    tracker.open();
	}

	public void stop(BundleContext context) {
	    if (tracker != null) {
	        // Closing the tracker calls removedService for each tracked service, which withdraws
	        // the registrations as the bundle stops.
	        tracker.close();
	    }
	}

	/**
	 * Synchronized with removedService so the four fields and the registrations change together;
	 * each call fills an empty field and registers only when none is null and nothing is registered.
	 */
	public synchronized Object addingService(ServiceReference reference) {
		 
		// This takes a use of the service, which removedService or the replay loop later releases
		// with ungetService.
		Object service = bc.getService(reference);
		
		if (service instanceof CollectionPageService) {
			if (pageService == null) pageService = (CollectionPageService) service;
		} else if (service instanceof FunctionalItemHelper) {
			if (itemsHelper == null) itemsHelper = (FunctionalItemHelper) service;
		} else if (service instanceof GroupAdmin) {
			if (groupAdmin == null) groupAdmin = (GroupAdmin) service;
		} else if (service instanceof EventAdmin) {
			if (eventAdmin == null) eventAdmin = (EventAdmin) service;
		}
	    
		// A second service of an already-held type is kept only as a tracked spare; the block
		// runs once while nothing is registered.
		if (pageService != null && itemsHelper != null && groupAdmin != null && eventAdmin != null && itemsAccessor == null) {
			
			itemsAccessor = new ItemsAccessor(itemsHelper);
			itemsAccessor.activate(bc);
			
			eventResourceWriterRegistration = bc.registerService(
					MessageBodyWriter.class,
					new EventResourceWriter(itemsAccessor, itemsHelper),
					null
				);   
			
			eventCollectionWriterRegistration = bc.registerService(
					MessageBodyWriter.class,
					new EventCollectionResourceWriter(), 
					null
				);   
			
			Dictionary<String, Object> remoteEventsDiscpatcherProperties = new Hashtable<String, Object>(1);
			// The trailing wildcard subscribes the dispatcher to every topic under the
			// FunctionalItemEvent prefix.
			remoteEventsDiscpatcherProperties.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/*");
			
			// The object registered is whatever SecurityDelegate.wrap returns around the
			// dispatcher, not the dispatcher itself.
			remoteEventsDispatcherRegistration = bc.registerService(
					EventHandler.class,
					SecurityDelegate.wrap(EventHandler.class, new RemoteEventsDiscpather(eventAdmin), null, bc),
					remoteEventsDiscpatcherProperties
				);
			
			// The two remote services are registered last, after the accessor and the writers, and
			// both share the same accessor and page service.
			fimRemoteServiceRegistration = bc.registerService(
					ItemManagementService.class,
					new ItemManagementRemoteService(itemsAccessor, pageService),
					null
				);
			
			gmRemoteServiceRegistration  = bc.registerService(
					GroupManagementService.class,
					new GroupManagementRemoteService(pageService, groupAdmin, itemsAccessor),
					null
				);
		}
	    
	    // Returning the service keeps it tracked and makes the tracker hand this same object to
	    // removedService, whose identity checks depend on that.
	    return service;
	}

	/**
	 * Property changes are ignored, so a held service stays in use.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		// does nothing
	}

	/**
	 * Losing a service in use withdraws everything, unregistering in reverse order of
	 * registration, then registers again if another service of the same type is still tracked.
	 */
	public synchronized void removedService(ServiceReference reference, Object service) {
		
		// A spare, such as a second page service that never filled a field, only has its use
		// released and nothing published changes.
		if (service != pageService && service != itemsHelper && service != groupAdmin && service != eventAdmin) {
			bc.ungetService(reference);
			return;
		}
		
		// The service equals one held field, so the field of its type is cleared and
		// addingService's condition stays unmet until a replacement arrives.
		if (service instanceof CollectionPageService) {
			pageService = null;
		} else if (service instanceof FunctionalItemHelper) {
			itemsHelper = null;
		} else if (service instanceof GroupAdmin) {
			groupAdmin = null;
		} else if (service instanceof EventAdmin) {
			eventAdmin = null;
		}
		
		if (gmRemoteServiceRegistration != null) {
			gmRemoteServiceRegistration.unregister();
			gmRemoteServiceRegistration = null;
		}
		
	  if (fimRemoteServiceRegistration != null) {
	    fimRemoteServiceRegistration.unregister();
	    fimRemoteServiceRegistration = null;
	  }
		
		if (remoteEventsDispatcherRegistration != null) {
			remoteEventsDispatcherRegistration.unregister();
			remoteEventsDispatcherRegistration = null;
		}
		
		if (eventCollectionWriterRegistration != null) {
			eventCollectionWriterRegistration.unregister();
			eventCollectionWriterRegistration = null;
		}
		
		if (eventResourceWriterRegistration != null) {
			eventResourceWriterRegistration.unregister();
			eventResourceWriterRegistration = null;
		}
		
		// The accessor is deactivated only after every registration built on it is gone, and
		// nulling it lets addingService publish again.
		if (itemsAccessor != null) {
			itemsAccessor.deactivate(bc);
			itemsAccessor = null;
		}
		
		// Offers the remaining tracked services again; the extra get of each is released at once.
		ServiceReference[] remaining = tracker.getServiceReferences();
		for (int i = 0; remaining != null && i < remaining.length; i++) {
			addingService(remaining[i]);
			bc.ungetService(remaining[i]);
		}
		
		// This releases the use taken in addingService for the departing service.
		bc.ungetService(reference);
	}

}
