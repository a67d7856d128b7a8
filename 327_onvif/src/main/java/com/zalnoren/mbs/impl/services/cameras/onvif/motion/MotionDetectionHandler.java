package com.zalnoren.mbs.impl.services.cameras.onvif.motion;

import com.zalnoren.mbs.impl.services.cameras.onvif.Activator;
import com.zalnoren.mbs.impl.services.cameras.onvif.Helper;
import com.zalnoren.mbs.impl.services.cameras.onvif.Logger;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.CameraMotionEvent;
import com.zalnoren.mbs.services.cameras.spi.CameraMotionListener;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Keeps one camera's event subscription alive through a one-shot timer that re-arms itself.
 * Follows camera status events to pause and resume, and turns parsed motion values into
 * CameraMotionEvents.
 */
public class MotionDetectionHandler implements TimerListener, EventHandler {

    /**
     * Camera
     */
    private Camera camera;

    /**
     * Camera Motion Listener
     */
    private CameraMotionListener listener;

    /**
     * Is the MotionHandler running
     */
    private boolean running;

    /**
     * BundleContext
     */
    private BundleContext bc;

    /**
     * Registration of the EventHandler
     */
    private ServiceRegistration handlerReg;

    /**
     * Helper class
     */
    private Helper helper;

    /**
     * The subscription reference
     */
    private SubscriptionReference subscriptionReference;
    
    /**
     * Constructor
     * 
     * @param bc
     * @param camera
     * @param helper
     */
    public MotionDetectionHandler(BundleContext bc, Camera camera, Helper helper) {
        this.bc = bc;
        this.camera = camera;
        this.helper = helper;

        running = false;
    }

    /**
     * @param listener
     */
    public void setCameraMotionListener(CameraMotionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Handle the renew of subscription, if failed try to subscribe again
     */
    private void handleRenewSubscription() {
        // If renewing fails, or there is no reference to renew, the code falls back to a fresh
        // subscription.
        boolean renewSuccessful  = false;
        try {
            renewSuccessful = (subscriptionReference != null)
                    && helper.renewEventsSubscription(camera, subscriptionReference);
            
        } catch (Exception e) {
            Logger.error("Cannot renew notification subscription for " + camera.getCameraID() + " - " + e.getMessage(), e);
        }
        
        if (!renewSuccessful) {
            try {
                // On failure the old reference is kept, because the assignment does not happen.
                // timer() keeps re-arming while the reference is non-null.
                subscriptionReference = helper.subscribeForEvents(camera);
            } catch (Exception e) {
                Logger.error("Cannot renew notification subscription for " + camera.getCameraID() + " - " + e.getMessage(), e);
            }
        }
    }

    /**
     * Subscribes for the camera events and, on success, starts the renewal
     * timer and the status event handler.
     * @throws CameraException 
     */
    public void open() throws CameraException {
        
        // A null reference means nothing was subscribed, so neither the timer nor the status
        // handler is started.
        subscriptionReference = helper.subscribeForEvents(camera);
        
        if (subscriptionReference != null) {
            startRunning(false);

            registerEventHandler();
        }
    }

    /**
     * Unregisters the status event handler, drops the listener and stops the subscription.
     */
    public void close() {
        unregisterEventHandler();
        // Only a closed handler drops the listener: one that is merely stopped, for example while
        // its camera is offline, keeps it for when it runs again.
        listener = null;
        stopRunning();
    }

    /**
     * Call to start the motion detection TimerListener
     */
    public void startRunning(boolean renewSubscription) {
        // Guard so repeated ONLINE status events do not register a second timer.
        if (running) {
            return;
        }
        
        running = true;

        Logger.info("Start MotionDetection subscription timer for camera " + camera.getCameraID() + ", renew=" + renewSubscription);
        
        if (renewSubscription) {
            handleRenewSubscription();
        }
        
        // then start the periodic timer
        registerTimer();
    }
    
    /**
     * Call stop the subscription and stop getting the notifications
     */
    public void stopRunning() {
        Logger.info("Stop MotionDetection subscription timer for camera " + camera.getCameraID());

        // Nothing is done when already stopped, so the subscription address is not removed twice.
        if (running == false) {
            return;
        }
        
        unregisterTimer();
        
        running = false;

        try {
            helper.removeSubscriptionAddress(camera);
        } catch (Exception e) {
            Logger.error("Error stoping notifications for camera " + camera.getCameraID(), e);
        }
    }

    /*
     * @see
     * org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();

        if ("com/zalnoren/mbs/services/cameras/status".equals(topic)) {
            // Assumes the property is an Integer. Comparing it with == unboxes the value, so a
            // missing property throws NullPointerException.
            Integer status = (Integer) event
                    .getProperty("camera.status");

            Logger.info("MotionHander camera status updated. Camera: " + camera.getCameraID() + " Status: " + status);

            // resume the subscription when the camera comes online, stop it otherwise
            if (status == CameraConstants.CAMERA_STATUS_ONLINE && (subscriptionReference != null)) {
                startRunning(true);
            } else {
                stopRunning();
            }
        }
    }
    
    /**
     * Periodic timer renew subscription
     */
    public void timer(int event) {
        // With no listener the timer is not re-armed, so renewal stops until startRunning
        // registers it again.
        if (listener == null) {
            return;
        }

        // try to renew the subscription
        handleRenewSubscription();
        
        // The timer fires once. Re-arming only while a reference exists stops renewal after a
        // failed resubscription.
        if (subscriptionReference != null) {
            // register the timer again it was only one time timer
            registerTimer();
        }
    }

    /**
     * Registers the timer for renewing the subscription.
     */
    private void registerTimer() {
        // The interval is in seconds and converted to milliseconds. For example, 60 becomes 60000.
        int intervalMillis = OnvifNotificationsServer.getNotificationRenewInterval() * 1000;
        Activator.registerTimer(this, intervalMillis, 0);
    }

    /** 
     * Unregister the timer.
     */
    private void unregisterTimer() {
        Activator.unregisterTimer(this, 0);
    }



    /**
     * Report the motion state to the listener
     * 
     * @param motion
     */
    public void handleMotionState(boolean motion) {
        // Motion reported while no listener is set is dropped, not queued.
        if (listener == null) {
            return;
        }

        // 1 - motion started, 2 - motion stopped
        int motionState = motion ? 1 : 2;
        
        Map eventProps = new HashMap();
        eventProps.put("state", new Integer(
                motionState));

        // 6 - motion event type
        CameraMotionEvent event = new CameraMotionEvent(6, 
                eventProps);

        try {
            // Listener exceptions are caught so a faulty listener cannot end the camera's read
            // thread.
            listener.motion(event);
        } catch (Exception e) {
            Logger.error("Failed to notify motion listener", e);
        }
    }
    
    /**
     * Registers the event handler to notify the client for status changes to
     * the camera.
     */
    private void registerEventHandler() {
        Dictionary props = new Hashtable(2, 1);
        
        // The event filter limits status events to this camera only.
        String filter = "(camera.id=" + camera.getCameraID() + ")";

        props.put(
                "event.topics",
                new String[] { "com/zalnoren/mbs/services/cameras/status" });

        props.put("event.filter", filter);

        handlerReg = bc.registerService(EventHandler.class.getName(), this, props);
    }

    /** 
     * Unregister the event handler.
     */
    private void unregisterEventHandler() {
        if (handlerReg != null) {
            handlerReg.unregister();
            handlerReg = null;
        }
    }
    


}
