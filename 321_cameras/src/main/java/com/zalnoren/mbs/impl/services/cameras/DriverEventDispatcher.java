/*
 * Builds driver lifecycle events (connecting, connected, disconnected) for a camera and posts them
 * through whichever EventAdmin service is currently registered. Each public post method fills a
 * fresh property set, either from a CameraConfiguration or from a Camera's service properties,
 * pairs it with a topic and hands it to postEvent. postEvent finds EventAdmin through a tracker
 * opened in the constructor. After close has run, or while no EventAdmin is available, events are
 * dropped silently.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Helper class to generate and post driver events to the EventAdmin.
 */
public class DriverEventDispatcher {
    
    /**
     * Null after close; postEvent treats a null tracker as the signal to drop events.
     */
    private ServiceTracker eventTracker;
    
    public DriverEventDispatcher(BundleContext bc) {
    	// With a null customizer the tracker just follows EventAdmin registrations, and getService
    	// returns a matching service or null.
    	eventTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
    	eventTracker.open();
    }

    public void close() {
    	if (eventTracker != null) {
    		eventTracker.close();
    		// Clearing the field makes a second close a no-op, and later posts return early
    		// instead of using a closed tracker.
    		eventTracker = null;
    	}
    }
    
    // ********* Methods for creating events *******************
    
    public void postDriverConnectingEvent(String pid, CameraConfiguration config) {
        EventProperties properties = new EventProperties();
        // Configuration variant: ip, controller.id and driver come straight from the configuration
        // getters, and each key is left out when its value is null.
        createProperties(pid, config, properties);
        
        Event event = new Event("com/zalnoren/util/driver/EventConstants/CONNECTING", (Dictionary) properties);
        postEvent(event);
    }
    
    public void postDriverConnectingEvent(String pid, Camera camera) {
        EventProperties properties = new EventProperties();
        // Camera variant: the same keys are read from the camera's own properties, and the
        // camera's "address" property is published under "ip".
        createPropertiesForDevice(pid, camera, properties);
        
        Event event = new Event("com/zalnoren/util/driver/EventConstants/CONNECTING", (Dictionary) properties);
        postEvent(event);
    }
    
    public void postDriverConnectedEvent(String pid, Camera camera) {
        EventProperties properties = new EventProperties();
        createPropertiesForDevice(pid, camera, properties);
        
        Event event = new Event("com/zalnoren/util/driver/EventConstants/CONNECTED", (Dictionary) properties);
        postEvent(event);
    }
    
    public void postDriverDisconnectedEvent(String pid, Camera camera, String message, Integer code, Throwable t) {
        EventProperties properties = new EventProperties();
        createPropertiesForDevice(pid, camera, properties);
        // The code is always put, while message and exception are added only when non-null, so
        // listeners must treat those two keys as optional.
        properties.put("disconnected.code", code);
        if (message != null) 
        	properties.put("disconnected.message", message);
        if (t != null) 
        	properties.put("disconnected.exception", t);
        
        Event event = new Event("com/zalnoren/util/driver/EventConstants/DISCONNECTED", (Dictionary) properties);
        postEvent(event);
    }
    
    // ********* Method for creating properties *******************

    private static void createProperties(String pid, CameraConfiguration config, Dictionary properties) {
        properties.put("service.pid", pid);
        
        String temp = config.getIp();
        if (temp != null) {
            properties.put("ip", temp);
        }
        
        temp = config.getControllerID();
        if (temp != null) {
            properties.put("controller.id", temp);
        }

        temp = config.getDriver();
        if (temp != null) {
            properties.put("driver", temp);
        }
        
		properties.put("timestamp", new Long(Time.getTick()));
    }
    
    private static void createPropertiesForDevice(String pid, Camera camera, Dictionary properties) {
    	// If any argument is null, nothing is filled in, but the caller still posts the event with
    	// an empty property set.
    	if (camera == null || pid == null || properties == null) {
    		return;
    	}
    	
        properties.put("service.pid", pid);
        
        // Values are cast to String, so a non-String value under these keys raises
        // ClassCastException here.
        String temp = (String) camera.getProperties().get("address");
        if (temp != null) {
            properties.put("ip", temp);
        }
        
        temp = (String) camera.getProperties().get("controller.id");
        if (temp != null) {
            properties.put("controller.id", temp);
        }

        temp = (String) camera.getProperties().get("driver");
        if (temp != null) {
            properties.put("driver", temp);
        }
        
		// The timestamp is the tick when the properties are built, not when EventAdmin delivers
		// the event.
		properties.put("timestamp", new Long(Time.getTick()));
    }

    
    // ********* Method for posting events *******************
    
    private void postEvent(Event event) {
    	// The field is read once into a local, so a concurrent close that nulls it between the
    	// check and getService cannot cause a NullPointerException.
    	ServiceTracker tracker = eventTracker;
        if(null == tracker) {
            return;
        }
        EventAdmin ea = (EventAdmin) tracker.getService();
        if(null == ea) {
            return;
        }
        
        Logger.info("Posting: " + event.getTopic(), null);
        // EventAdmin.postEvent delivers asynchronously, so this returns before any handler runs.
        ea.postEvent(event);
    }
}
