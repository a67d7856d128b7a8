/*
 * Tracks DeviceAdmin, CollectionPageService, FunctionalItemHelper and EventAdmin services. Once
 * one of each is held, it activates an ItemsAccessor over device items and registers a remote
 * events dispatcher plus the device management REST service. Tracking begins in start only when
 * ApisConfiguration reports the DA API enabled. The first service of each type is kept. Removing a
 * held service unregisters both services, deactivates the accessor and then offers the
 * still-tracked references again, so a replacement of the same type can restore them.
 * addingService and removedService are synchronized and share every field below.
 */
package com.zalnoren.mbs.impl.services.da.rest.dm;

import com.zalnoren.mbs.impl.services.da.rest.dm.events.RemoteEventsDispatcher;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.da.rest.dm.DeviceManagementService;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.util.security.SecurityDelegate;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class DeviceManagementActivator implements BundleActivator, ServiceTrackerCustomizer {

    private static final String FILTER;
    
    static {
        // An OR filter matching services whose objectClass is any one of the four dependency
        // types.
        FILTER = 
            "(|(" + org.osgi.framework.Constants.OBJECTCLASS + "=" + DeviceAdmin.class.getName() + ")(" +
                    org.osgi.framework.Constants.OBJECTCLASS + "=" + CollectionPageService.class.getName() + ")(" +
                    org.osgi.framework.Constants.OBJECTCLASS + "=" + FunctionalItemHelper.class.getName() + ")(" +
                    org.osgi.framework.Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() + "))";
    }
    
    private BundleContext bc;
    private ServiceTracker tracker;
    private ServiceRegistration<DeviceManagementService> dmRemoteServiceRegistration;
    private ServiceRegistration<?> dmRemoteEventsDispatcherRegistration;
    
    private ItemsAccessor itemsAccessor;
    private DeviceAdmin deviceAdmin;
    private CollectionPageService pageService;
    private FunctionalItemHelper itemsHelper;
    private EventAdmin eventAdmin;
    
    @Override
    public void start(BundleContext bc) throws InvalidSyntaxException {
        
        this.bc = bc;
        
        ApisConfiguration apisConfiguration = new ApisConfiguration(bc);
        
        // When the DA API is disabled no tracker is opened, so nothing is ever registered and stop
        // finds a null tracker.
        if (apisConfiguration.isDAApiEnabled()) {
            
            Filter filter = bc.createFilter(FILTER);
            tracker = new ServiceTracker(bc, filter, this);
            tracker.open();
        }
    }

    @Override
    public void stop(BundleContext bc) {

        if (tracker != null) {
            
            // Closing the tracker calls removedService for each tracked service, which unregisters
            // what was registered.
            tracker.close();
        }
    }

    @Override
    public synchronized Object addingService(ServiceReference reference) {
        
        // Each call takes its own service get; it is balanced by ungetService in removedService,
        // or right after the re-offer loop there.
        Object service = bc.getService(reference);
        if (service instanceof DeviceAdmin) {
            
            // Only the first service of each type is used. Later ones stay tracked but unused
            // until the held one is removed.
            if (deviceAdmin == null) deviceAdmin = (DeviceAdmin) service;
            
        } else if (service instanceof CollectionPageService) {
            
            if (pageService == null) pageService = (CollectionPageService) service;
            
        } else if (service instanceof FunctionalItemHelper) {
            
            if (itemsHelper == null) itemsHelper = (FunctionalItemHelper) service;
            
        } else if (service instanceof EventAdmin) {
            
            if (eventAdmin == null) eventAdmin = (EventAdmin) service;
        }

        // The null check on dmRemoteServiceRegistration keeps a service arriving after all four
        // are present from registering everything a second time.
        if (pageService != null && itemsHelper != null && deviceAdmin != null && eventAdmin != null
                && dmRemoteServiceRegistration == null) {
            
            itemsAccessor = new ItemsAccessor(itemsHelper);
            
            // Selects items whose objectClass is Device or that carry any device.uid property.
            String filter = "(|(" + org.osgi.framework.Constants.OBJECTCLASS + "=" + Device.class.getName() + ")(" +
                "device.uid" + "=*))";
            
            try {
                itemsAccessor.activate(bc, filter);
            } catch (InvalidSyntaxException ise) {
                // come-on , this shall never happen
            }
            
            // register the remote events dispatcher
            String[] topics = new String[]{
                    "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED",
                    "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"};
            Dictionary<String, Object> dmRemoteEventsDiscpatcherProperties = new Hashtable<String, Object>(1, 1);
            // The dispatcher receives only functional item property-changed and operation-executed
            // events.
            dmRemoteEventsDiscpatcherProperties.put("event.topics", topics);
            
            dmRemoteEventsDispatcherRegistration = bc.registerService(
                    EventHandler.class.getName(),
                    SecurityDelegate.wrap(
                        EventHandler.class,
                        new RemoteEventsDispatcher(eventAdmin),
                        null,
                        bc),
                    dmRemoteEventsDiscpatcherProperties);

            // register device management remote service
            Dictionary<String, Object> dmRemoteServiceProperties = new Hashtable<String, Object>(1, 1);
            // Flags the registered service with the property javax.ws.rs set to true.
            dmRemoteServiceProperties.put("javax.ws.rs", Boolean.TRUE);
            
            dmRemoteServiceRegistration = bc.registerService(
                DeviceManagementService.class,
                new DeviceManagementRemoteService(deviceAdmin, pageService, itemsAccessor),
                dmRemoteServiceProperties);
        }
        
        // The returned object is what the tracker hands back to removedService, where it is
        // compared against the held fields.
        return service;
    }

    @Override
    public void modifiedService(ServiceReference reference, Object service) {
    }

    @Override
    public synchronized void removedService(ServiceReference reference, Object service) {

        // A spare service of a type already held is only released.
        if (service != deviceAdmin && service != pageService && service != itemsHelper && service != eventAdmin) {
            // This service was never used, so the get taken in addingService is the only thing to
            // release.
            bc.ungetService(reference);
            return;
        }

        if (service instanceof DeviceAdmin) {
            
            deviceAdmin = null;
            
        } else if (service instanceof CollectionPageService) {
            
            pageService = null;
            
        } else if (service instanceof FunctionalItemHelper) {
            
            itemsHelper = null;
            
        } else if (service instanceof EventAdmin) {
            
            eventAdmin = null;
        }

        // Removing a dependency in use tears everything down; it is registered anew below if another
        // service of the same type is still tracked.
        if (dmRemoteServiceRegistration != null) {
            
            dmRemoteServiceRegistration.unregister();
            dmRemoteServiceRegistration = null;
        }
        
        if (dmRemoteEventsDispatcherRegistration != null) {
            
            dmRemoteEventsDispatcherRegistration.unregister();
            dmRemoteEventsDispatcherRegistration = null;
        }
        
        if (itemsAccessor != null) {
            
            itemsAccessor.deactivate(bc);
            itemsAccessor = null;
        }
        
        // Offers the remaining tracked services again; the extra get of each is released at once.
        ServiceReference[] remaining = tracker.getServiceReferences();
        // A reference whose type slot is already filled only adds and releases an extra get; one
        // of a now-empty type refills the field and, once all four are present, triggers
        // registration again.
        for (int i = 0; remaining != null && i < remaining.length; i++) {
            addingService(remaining[i]);
            bc.ungetService(remaining[i]);
        }
        
        // Balances the get taken for this reference in addingService.
        bc.ungetService(reference);
    }
}
