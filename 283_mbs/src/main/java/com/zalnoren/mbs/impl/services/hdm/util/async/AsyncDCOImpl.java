package com.zalnoren.mbs.impl.services.hdm.util.async;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.HomeDeviceEventConstants;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Implementation of the utility for asynchronous get, set and invoke.
 */

public class AsyncDCOImpl implements EventHandler, HomeDeviceEventConstants,
        ServiceTrackerCustomizer {
    
    /**
     * The configuration of the utility.
     */
    
    public static ConfigImpl config;
    
    /**
     * The used HomeDeviceAdmin service tracker.
     */
    
    public static ServiceTracker hdmTracker;
    
    /**
     * The container of the <i>HomeDeviceQueue</i>-s of the devices.
     */
    
    private static HashMap deviceMap;
    
    /**
     * The flag which shows whether the HDM Util is closed. The instance
     * is closed at the start up.
     */
    
    private static boolean isClosed = true;
    
    /**
     * The registration of the <i>EventHandler</i> for WakeUp device class
     * added and removed events.
     */
    
    private static ServiceRegistration wakeUpAddedRemovedReg;
    
    /**
     * The registration of the <i>EventHandler</i> for WakeUp.awake events.
     */
    
    private static ServiceRegistration wakeUpAwakeReg;
    
    /**
     * The registration of the <i>EventHandler</i> for UID changed events.
     */
    
    private static ServiceRegistration uidChangedReg;
    
    /**
     * The registration of the <i>EventHandler</i> for device removed events.
     */
    
    private static ServiceRegistration deviceRemovedReg;
    
    /**
     * Opens the utility and initializes the inner structures.
     */
    
    public static void open() {
        // QueueElement.lock guards isClosed, deviceMap and all registrations; every method
        // touching them takes this same lock.
        synchronized(QueueElement.lock) {
            // Calling open twice keeps the existing map and pool instead of dropping queued
            // requests.
            if(isClosed) {
                isClosed=false;
                QueueElement.open();
                // The map starts small with load factor 1, as few devices are expected to have
                // pending requests.
                deviceMap = new HashMap(5,1);
            } // if(isClosed) {
        } // synchronized
        
        // Logged outside the lock so logging does not hold up queue operations.
        if(Log.getDebugAsync()) Log.debugAsync(
                "Async utility is opened"); 
        
    } // open()
    
    /**
     * Closes the HDM Util. Closes the device queues, the tracked
     * services and the registered listeners.
     */
    
    public static void close() {
        synchronized(QueueElement.lock) {
            // A second close is a no-op, which also keeps deviceMap from being dereferenced after
            // it was set to null.
            if(isClosed) return;
            isClosed = true;
            
            if(Log.getDebugAsync()) Log.debugAsync(
                    "Async utility is closing..."); 
            
            // The element pool is closed first, so new requests get no element and return early
            // while the queues are torn down.
            QueueElement.close();
            for(Iterator i = deviceMap.values().iterator(); i.hasNext();) {
                HomeDeviceQueue q = (HomeDeviceQueue)i.next();
                q.close();
            }
            
            // After close the map is null; every other access checks isClosed first to avoid a
            // NullPointerException.
            deviceMap=null;
            
            // The registrations exist only after the first request, so each is checked for null
            // before unregistering.
            if(wakeUpAddedRemovedReg != null) {
                wakeUpAddedRemovedReg.unregister();
                wakeUpAddedRemovedReg = null;
            }
            if(wakeUpAwakeReg != null) {
                wakeUpAwakeReg.unregister();
                wakeUpAwakeReg = null;
            }
            if(uidChangedReg != null) {
                uidChangedReg.unregister();
                uidChangedReg = null;
            }
            if(deviceRemovedReg != null) {
                deviceRemovedReg.unregister();
                deviceRemovedReg = null;
            }
            
            // Config and tracker are created lazily in addToQueue, so they may still be null here.
            if(config != null) {
                config.close();
                config = null;
            }
            if(hdmTracker != null) {
                hdmTracker.close();
                hdmTracker = null;
            }
            
        } // synchronized
        
        if(Log.getDebugAsync()) Log.debugAsync(
                "Async utility is closed"); 
        
    } // close()
    
    /**
     * Performs asynchronous get property.
     * 
     * @param callback the callback which receives the result
     * @param device the device
     * @param dc the device class
     * @param property the property name
     */
    
    public static void getProperty(AsyncCallback callback,
            HomeDevice device, String dc, String property)
    {
        if(Log.getDebugAsync()) Log.debugAsync(
                "The AsyncDCO.getProperty is invoked with callback "+
                callback+", device "+(device==null ? null: device.getUID())+
                ", device class "+dc+", property "+property);
        
        // A get without a callback would have nowhere to deliver its result, so the callback is
        // required here but optional for set and invoke.
        if(callback==null) Activator.throwIllegalArgumentException(
                "The callback is null", Log.ASYNC);
        if(device==null) Activator.throwIllegalArgumentException(
                "The device is null", Log.ASYNC);
        if(dc==null) Activator.throwIllegalArgumentException(
                "The deviceClass is null", Log.ASYNC);
        // An empty name is rejected the same as null.
        if(property==null) Activator.throwIllegalArgumentException(
                "The property is null", Log.ASYNC);
        else if(property.length()==0)
            Activator.throwIllegalArgumentException("The property is empty "+
                        "string", Log.ASYNC);
        
        // A null element means the pool is exhausted or closed; the request is then dropped
        // without any callback.
        QueueElement e=QueueElement.getElement();
        if(e==null) { // no more requests
            if(Log.getDebugAsync()) Log.debugAsync(
              "In getProperty cannot get QueueElement from the ObjectPool. Maybe "+
              "the HDM Util is not started.");
            
            return;
        }
        
        e.isProperty=true;
        e.isGetter=true;
        e.callback=callback;
        e.dc=dc;
        e.name=property;
        // Elements are reused from the pool, so every field is overwritten to clear values left by
        // an earlier request.
        e.value=null;
        
        addToQueue(device, e);

    } // getProperty() 
    
    /**
     * Performs asynchronous set property.
     * 
     * @param callback the callback which receives the result
     * @param device the device
     * @param dc the device class
     * @param property the property name
     * @param value the new value
     */
    
    public static void setProperty(AsyncCallback callback, HomeDevice device,
            String dc, String property, Object value)
    {
        if(Log.getDebugAsync()) Log.debugAsync(
                "The AsyncDCO.setProperty is invoked with callback "+
                callback+", device "+(device==null ? null: device.getUID())+
                ", device class "+dc+", property "+property+", value "+value);
        
        // Unlike getProperty, a null callback is accepted, so a set can be sent without waiting
        // for a result.
        if(device==null) Activator.throwIllegalArgumentException(
                "The device is null", Log.ASYNC);
        if(dc==null) Activator.throwIllegalArgumentException(
                "The deviceClass is null", Log.ASYNC);
        if(property==null) Activator.throwIllegalArgumentException(
                "The property is null", Log.ASYNC);
        else if(property.length()==0)
            Activator.throwIllegalArgumentException("The property is empty "+
                        "string", Log.ASYNC);
        
        QueueElement e=QueueElement.getElement();
        if(e==null) { // no more requests
            if(Log.getDebugAsync()) Log.debugAsync(
                "In setProperty cannot get QueueElement from the ObjectPool. Maybe "+
                "the HDM Util is not started.");
            
            return;
        }
        
        e.isProperty=true;
        e.isGetter=false;
        e.callback=callback;
        e.dc=dc;
        e.name=property;
        e.value=value;
        
        addToQueue(device, e);
        

    } // setProperty()
    
    /**
     * Performs asynchronous invoke operation.
     * 
     * @param callback the callback which receives the result
     * @param device the device
     * @param dc the device class
     * @param operation the operation name
     * @param parameters the operation parameters
     */
    
    public static void invokeOperation(AsyncCallback callback,
            HomeDevice device, String dc, String operation, Object[] parameters)
    {
        // The parameter list is formatted only when async debug is on, e.g. parameters {1, "a"}
        // print as {1,a}.
        if(Log.getDebugAsync()) {
            StringBuffer parms=new StringBuffer(16);
            if(parameters==null) parms.append("null");
            else {
                parms.append('{');
                for(int i=0;i<parameters.length;i++) {
                    if(i>0) parms.append(',');
                    parms.append(parameters[i]);
                }
                parms.append('}');
            }
            Log.debugAsync(
                    "The AsyncDCO.invokeOperation is invoked with callback "+
                    callback+", device "+(device==null ? null: device.getUID())+
                    ", device class "+dc+", operation "+operation+", value "+parms);
        }

        if(device==null) Activator.throwIllegalArgumentException(
                "The device is null", Log.ASYNC);
        if(dc==null) Activator.throwIllegalArgumentException(
                "The deviceClass is null", Log.ASYNC);
        if(operation==null) Activator.throwIllegalArgumentException(
                "The operation is null", Log.ASYNC);
        else if(operation.length()==0)
            Activator.throwIllegalArgumentException("The operation is empty "+
                        "string", Log.ASYNC);
        
        QueueElement e=QueueElement.getElement();
        if(e==null) { // no more requests
            if(Log.getDebugAsync()) Log.debugAsync(
                 "In invokeOperation cannot get QueueElement from the ObjectPool. "+
                 "Maybe the HDM Util is not started.");
            
            return;
        }
        
        // isGetter is not reset here; for operations only isProperty false matters.
        e.isProperty=false;
        e.callback=callback;
        e.dc=dc;
        e.name=operation;
        // The parameter array is queued as given, so changes made to it by the caller before
        // execution are seen by the request.
        e.value=parameters;
        
        addToQueue(device, e);
        
    } // invokeOperation()
    
    /**
     * Adds the <i>QueueElement</i> of the request in the <i>HomeDeviceQueue</i>
     * of the device. On the first request the HDM tracker and the event
     * listeners are registered.
     * 
     * @param device the device of the request
     * @param e the <i>QueueElement</i> containing the request
     */
    
    private static void addToQueue(HomeDevice device, QueueElement e) {
        // The UID is read outside the lock; queues are keyed by it, so one queue serves all
        // requests of a device.
        String uid=device.getUID();

        HomeDeviceQueue q;

        synchronized(QueueElement.lock) {
            // Checked again under the lock because close may run between getting the element and
            // queuing it.
            if(isClosed) {
                if(Log.getDebugAsync()) Log.debugAsync(
                "The async utility is closed and the request for "+
                e.dc+'.'+e.name+" is skipped");

                // the async util is closed
                return;
            }
            // Config is created on the first request after each open, since close sets it to null.
            if(config==null) 
                config=new ConfigImpl(Activator.bc);

            q=(HomeDeviceQueue)deviceMap.get(uid);
            if(q==null) {
                if(Log.getDebugAsync())Log.debugAsync(
                        "Create queue for device "+uid);

                q = new HomeDeviceQueue(device);
                deviceMap.put(uid, q);
            }

            // The first registration doubles as the marker that the tracker and all four handlers
            // are set up; they are created together under the lock, so either all or none exist.
            if(wakeUpAddedRemovedReg == null) {
                hdmTracker=new ServiceTracker(Activator.bc,
                        HomeDeviceAdmin.class.getName(), new AsyncDCOImpl());
                hdmTracker.open();

                Hashtable props = new Hashtable(2, 1);
                String[] topics = new String[] {
                    "com/zalnoren/mbs/services/hdm/dco_added",
                    "com/zalnoren/mbs/services/hdm/dco_removed"
                };

                props.put("event.topics", topics);

                // Only add and remove events of the WakeUp device class are delivered to this
                // handler.
                props.put("event.filter",
                        "(event.device.class=com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp)");

                wakeUpAddedRemovedReg = Activator.bc.registerService(
                        EventHandler.class.getName(), 
                        new AsyncDCOImpl(), props);

                props = new Hashtable(2, 1);
                props.put("event.topics", "com/zalnoren/mbs/services/hdm/dco_property_changed");
                
                // Only changes of the awake property of WakeUp trigger the wake-up of a queue.
                String deviceClassProperty = "(&(event.device.class="
                        + "com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp)"
                        + "(event.device.class.object.property.name=awake))";
                
                props.put("event.filter", deviceClassProperty);
                
                wakeUpAwakeReg = Activator.bc.registerService(
                        EventHandler.class.getName(), 
                        new AsyncDCOImpl(), props);

                props = new Hashtable(2, 1);
                props.put("event.topics", "com/zalnoren/mbs/services/hdm/home_device_property_changed");
                // UID changes are followed so the queue stays reachable under its new key.
                props.put("event.filter", "(event.home.device.property.name=UID)");
                
                uidChangedReg = Activator.bc.registerService(
                        EventHandler.class.getName(), 
                        new AsyncDCOImpl(), props);
                
                // No filter: every device removal drops that device's queue.
                props = new Hashtable(1, 1);
                props.put("event.topics", "com/zalnoren/mbs/services/hdm/home_device_removed");
                
                deviceRemovedReg = Activator.bc.registerService(
                        EventHandler.class.getName(), 
                        new AsyncDCOImpl(), props);                
                
            }
        }

        // Added outside the lock so queue processing does not run while holding the global lock.
        q.addElement(e);
    } // addToQueue()
    
    /**
     * Handles the HDM events - WakeUp.awake, WakeUp added, WakeUp removed,
     * UID changed and device removed.
     * 
     * @param event the received event
     */
    
    public void handleEvent(Event event) {
        String topic=event.getTopic();
        // For UID change events this holds the old UID, matching the key the queue is stored
        // under.
        String uid=(String)event.getProperty("UID");
        
        HomeDevice dev=(HomeDevice)event.getProperty("event.home.device");
        
        if(topic.equals("com/zalnoren/mbs/services/hdm/dco_property_changed")) {
            awake(dev, uid);
            
        } else if(topic.equals("com/zalnoren/mbs/services/hdm/dco_added")) {
            DeviceClassObject d=(DeviceClassObject)event.
                getProperty("event.device.class.object");
            // A WakeUp object added without awake support does not switch the queue to wake-up
            // mode; removal always switches it off.
            if(WakeUpReflection.isAwakeSupported(d)) {
                setWakeUp(dev, uid, true);
            }
            
        } else if(topic.equals("com/zalnoren/mbs/services/hdm/dco_removed")) {
            setWakeUp(dev, uid, false);
            
        } else if(topic.equals("com/zalnoren/mbs/services/hdm/home_device_property_changed")) {
            deviceUIDChanged(uid,
                    (String) event.getProperty("event.home.device.property.value"));
            
        } else if (topic.equals("com/zalnoren/mbs/services/hdm/home_device_removed")) {
            removeRequests(uid);
        }
        
    } // handleEvent()
    
    /**
     * Awakes the queue of the given device and the queues of its children.
     * 
     * @param dev the device
     * @param uid the UID of the device
     */
    
    private static void awake(HomeDevice dev, String uid) {
        // update the queue
        awakeQueue(uid);
        
        // update the queues of the children of the device
        awakeChildren(dev);
        
    } // awake()
    
    /**
     * Awakes the queues of the children of the given parent.
     * 
     * @param parent the parent
     */
    
    private static void awakeChildren(HomeDevice parent) {
        // Children share the parent's wake state, so their queues are awakened too, recursively
        // through all descendants.
        String[] childUIDs=parent.getChildUIDs();
        if(childUIDs==null) return;
        
        for(int i=0;i<childUIDs.length;i++) {
            awakeQueue(childUIDs[i]);
        }
        
        HomeDeviceAdmin hdm;
        ServiceTracker t=hdmTracker;
        // Without the HDM service only the direct children are awakened; deeper levels need the
        // service to resolve UIDs.
        if(t==null) hdm=null;
        else hdm=(HomeDeviceAdmin)t.getService();
        if(hdm==null) return;
        
        // try to process the children of the children
        for(int i=0;i<childUIDs.length;i++) {
            parent=hdm.getHomeDevice(childUIDs[i]);
            if(parent==null) {
                if(Log.getDebugAsync()) Log.debugAsync(
                    "The child device "+childUIDs[i]+
                    " doesn't exist in the HDM");
            } else
                awakeChildren(parent);
        }
        
    } // awakeChildren()
    
    /**
     * Awakes the <i>HomeDeviceQueue</i> of the given device.
     * 
     * @param uid the UID of the device
     */
    
    private static void awakeQueue(String uid) {
        HomeDeviceQueue q=null;
        synchronized(QueueElement.lock) {
            if(!isClosed) // if the util is closed the queue is not found
                q=(HomeDeviceQueue)deviceMap.get(uid);
            // Devices with no pending requests have no queue and are ignored.
            if(q==null) return;
        }

        if(Log.getDebugAsync()) Log.debugAsync(
                "The device "+uid+" is awaken");

        // Called outside the lock, matching how queues are used by addToQueue.
        q.awake();
    } // awakeQueue()
    
    /**
     * Sets up the support of WakeUp device class of the given device and
     * the queues of its children.
     * 
     * @param dev the device
     * @param uid the UID of the device
     * @param hasWakeUp whether the device supports WakeUp
     */
    
    private static void setWakeUp(HomeDevice dev, String uid, boolean hasWakeUp) {
        // update the queue
        setWakeUpQueue(uid, hasWakeUp);
        
        // update the queues of the children of the device
        setWakeUpChildren(dev, hasWakeUp);
        
    } // setWakeUp()
    
    /**
     * Sets up the support of WakeUp device class of the children of the given 
     * parent.
     * 
     * @param parent the parent
     * @param hasWakeUp whether the device supports WakeUp
     */
    
    private static void setWakeUpChildren(HomeDevice parent, boolean hasWakeUp) {
        // Mirrors awakeChildren: direct children first, then descendants when the HDM service is
        // available.
        String[] childUIDs=parent.getChildUIDs();
        if(childUIDs==null) return;
        
        for(int i=0;i<childUIDs.length;i++) {
            setWakeUpQueue(childUIDs[i], hasWakeUp);
        }
        
        HomeDeviceAdmin hdm;
        ServiceTracker t=hdmTracker;
        if(t==null) hdm=null;
        else hdm=(HomeDeviceAdmin)t.getService();
        if(hdm==null) return;
        
        // try to process the children of the children
        for(int i=0;i<childUIDs.length;i++) {
            parent=hdm.getHomeDevice(childUIDs[i]);
            if(parent==null) {
                if(Log.getDebugAsync()) Log.debugAsync(
                    "The child device "+childUIDs[i]+
                    " doesn't exist in the HDM");
            } else
                setWakeUpChildren(parent, hasWakeUp);
        }
        
    } // setWakeUpChildren()
    
    /**
     * Sets up the support of WakeUp device class of the 
     * <i>HomeDeviceQueue</i> of the given device.
     * 
     * @param uid the UID of the device
     * @param hasWakeUp whether the device supports WakeUp
     */
    
    private static void setWakeUpQueue(String uid, boolean hasWakeUp) {
        HomeDeviceQueue q=null;
        synchronized(QueueElement.lock) {
            if(!isClosed) // if the util is closed the queue is not found
                q=(HomeDeviceQueue)deviceMap.get(uid);
            if(q==null) return;
        }
        
        if(Log.getDebugAsync()) {
            if(hasWakeUp)
                Log.debugAsync("The device "+uid+
                    " WakeUp support is changed and the device supports WakeUp");
            else
                Log.debugAsync("The device "+uid+
                    " WakeUp support is changed and the device doesn't support WakeUp");
        }
        
        q.setWakeUp(hasWakeUp);
        
    } // setWakeUpQueue()
    
    
    /**
     * Changes the internal structure to update the changed given device 
     * <i>HomeDeviceQueue</i>.
     * 
     * @param oldUID the old UID of the device
     * @param newUID the new UID of the device
     */
    
    private static void deviceUIDChanged(String oldUID, String newUID) {
        HomeDeviceQueue q=null;
        synchronized(QueueElement.lock) {
            if(!isClosed) // if the util is closed the queue is not found
                q=(HomeDeviceQueue)deviceMap.remove(oldUID);
            if(q==null) return;

            if(Log.getDebugAsync())
                Log.debugAsync("The device uid is changed from "+oldUID+
                               " to "+newUID+
                               " and the device queue is updated");

            // Moved under the same lock so no request can be queued under the old UID in between.
            deviceMap.put(newUID, q);
        } // synchronized      
    } // deviceUIDChanged()
    
    /**
     * Removes all the requests of the device queue.
     * 
     * @param device the removed device
     */
    
    public static void removeRequests(HomeDevice device) {
        // A null device clears the queues of all devices through the callback overload.
        if(device==null) removeRequests((AsyncCallback)null);
        else removeRequests(device.getUID());
    } // removeRequests()
    
    /**
     * Removes all the requests of the device queue. Removes the queue also.
     *
     * @param uid the UID of the device
     */
    
    private static void removeRequests(String uid) {
        synchronized(QueueElement.lock) {
            HomeDeviceQueue q;
            if(isClosed) q=null; // the queue is not found
            else q=(HomeDeviceQueue)deviceMap.remove(uid);
            if(q==null) return;
            int i=q.removeRequests(null);
            logDebugRemovedRequests(i,uid);
        } // synchronized
    } // removeRequests()
    
    /**
     * Removes all the requests of the device queues which are to be 
     * called back by the given callback. If the callback is null the 
     * device queues container is cleared.
     * 
     * @param callback the callback to be checked
     */
    
    public static void removeRequests(AsyncCallback callback) {
        synchronized(QueueElement.lock) {
            if(isClosed) return;
            
            for(Iterator i = deviceMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry e=(Map.Entry)i.next();
                
                HomeDeviceQueue q=(HomeDeviceQueue) e.getValue();
                int j=q.removeRequests(callback);
                logDebugRemovedRequests(j,e.getKey());
            }
            // With a null callback all requests were removed, so the empty queues are dropped too.
            if(callback==null) 
                deviceMap.clear();
        } // synchronized
    } // removeRequests()
    
    /**
     * Writes log about the result of <i>removeRequests()</i>.
     * 
     * @param i the number of the removed requests
     * @param deviceUID the UID of the device or the key of the removed queue
     */
    
    private static void logDebugRemovedRequests(int i, Object deviceUID) {
        if(Log.getDebugAsync()) {
            // Picks singular or plural wording by count, e.g. 3 gives "3 requests ... are
            // removed".
            switch(i) {
            case 0: // no requests
                Log.debugAsync("There are no requests for device "+deviceUID);
                break;
            case 1: // a request is removed
                Log.debugAsync("1 request for device "+deviceUID+
                        " is removed");
                break;
            default:
                Log.debugAsync(i+" requests for device "+deviceUID+
                        " are removed");
            } // switch(i)
        } // if(Log.getDebugAsync())
    } // logDebugRemovedRequests()
    
    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    
    public Object addingService(ServiceReference reference) {
        BundleContext bc=Activator.bc;
        // Returning null makes the tracker skip this service, as done when the bundle context is
        // gone.
        if(bc==null) return null;
        return bc.getService(reference);
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    
    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * Losing a HomeDeviceAdmin service drops every pending request of every device.
     */
    public void removedService(ServiceReference reference, Object service) {
        BundleContext bc=Activator.bc;
        // Releases the reference obtained in addingService.
        if(bc!=null) bc.ungetService(reference);
        
        // no more service HDM is present
        removeRequests((AsyncCallback)null);
    }

} // class AsyncDCOImpl
