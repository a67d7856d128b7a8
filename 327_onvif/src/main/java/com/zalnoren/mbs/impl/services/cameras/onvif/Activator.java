/*
 * Activator for the camera driver bundle. It creates the Driver, starts it and registers it as a
 * CameraDriver service. It also tracks the CamerasManager, Timer and EventAdmin services and keeps
 * them in static fields. Package code reaches these through static helpers for camera status,
 * motion event posting and timer registration. The same static helpers choose stream profiles
 * either by name or through an LDAP filter built from request properties, and hand out a shared
 * DocumentBuilderFactory. One instance serves as the customizer for both trackers, so every
 * tracked service arrives through addingService and leaves through removedService.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraStatus;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.spi.CameraDriver;
import com.zalnoren.mbs.services.cameras.spi.CameraMotionEvent;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator
implements BundleActivator, ServiceTrackerCustomizer {

    /** used for tracking the Timer and EventAdmin services */
    private static final String FILTER = "(|" +
    "(objectClass=" + Timer.class.getName() + ")" +
    '(' + Constants.OBJECTCLASS   + '='
    + org.osgi.service.event.EventAdmin.class.getName() + ')' +
    ")";

    private Driver driver;
    /**
     * Non-null only between a completed start and stop; stop uses it to decide whether the driver
     * still has to be stopped and withdrawn.
     */
    private ServiceRegistration<CameraDriver> driverReg;

    private static Logger logger = null;
    private static BundleContext context = null;

    private static DocumentBuilderFactory dbf = null;

    /**
     * Uses this instance as its customizer, so a CamerasManager passes through the same
     * addingService and removedService as Timer and EventAdmin.
     */
    static ServiceTracker<CamerasManager, CamerasManager> camManTracker;

    private ServiceTracker tracker;
    private static EventAdmin eventAdmin;
    private static Timer timerService;

    /**
     * Written by addingService and removedService on tracker callbacks and read without locking,
     * so readers copy it into a local before use.
     */
    static CamerasManager cman;

    public void start(BundleContext context)
    throws InvalidSyntaxException {
        // Must be stored before either tracker opens, because opening can call addingService at
        // once for services already registered, and addingService reads this static context.
        Activator.context = context;
        Activator.logger = new Logger(context);

        tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
        tracker.open();

        driver = new Driver(context);
        driver.start();

        camManTracker = new ServiceTracker(context,
                                           CamerasManager.class,
                                           this);
        camManTracker.open();

        // Registered only after driver.start() has marked the driver available, so any consumer
        // that finds the service gets a running driver.
        driverReg = context.registerService(CameraDriver.class, driver, null);
    }

    public void stop(BundleContext context) {
        if (driverReg != null) {
            // The driver is stopped, closing its motion handlers, before its service is withdrawn.
            driver.stop();
            driverReg.unregister();
            driverReg = null;
            driver = null;
        }

        if (camManTracker != null) {
            camManTracker.close();
        }

        if (tracker != null) {
            tracker.close();
            tracker = null;
        }

        // Closed last so the shutdown steps above can still log.
        if (logger != null) {
            Logger.close();
            logger = null;
        }
    }

    public static CameraStatus getCameraStatus(Camera camera) {
        // The static field is copied to a local so that removedService clearing it between the
        // null check and the call cannot cause a NullPointerException; with no manager the result
        // is null.
        CamerasManager cman = Activator.cman;
        return cman == null ? null : cman.getCameraStatus(camera.getCameraID());
    }

    public static DocumentBuilderFactory getDocumentBuilderFactory()
    throws Exception {
        // Chosen once and cached for the bundle: a registered DocumentBuilderFactory service is
        // preferred, otherwise the platform default from newInstance is used, and later calls
        // return the cached instance directly.
        if (dbf != null) {
            return dbf;
        }

        if (context != null) {
            ServiceReference dbfRef = context.getServiceReference(DocumentBuilderFactory.class.getName());
            if (dbfRef != null) {
                dbf = (DocumentBuilderFactory)context.getService(dbfRef);
                Logger.info("Using DocumentBuilderFactory service: " + dbf.getClass().getName());
            }
        }

        if (dbf == null) {
            dbf = DocumentBuilderFactory.newInstance();
            Logger.info("Using DocumentBuilderFactory: " + dbf.getClass().getName());
        }

        if (dbf == null) {
            throw new Exception("Missing DocumentBuilderFactory!");
        }

        return dbf;
    }

    public static StreamProfile[] getMatchingStreamProfiles(Camera camera, ArrayList streamProfilesList, Map properties)
    throws IllegalArgumentException {
        // Precedence: no profiles gives null, no properties gives every profile, a "profile" key
        // selects one profile by exact name, and any other property is turned into an LDAP filter.
        if (streamProfilesList == null || streamProfilesList.isEmpty()) {
            return null;
        }
        if (properties == null || properties.size() == 0) {
            return getStreamProfilesByLDAPFilter(streamProfilesList, null);
        }

        // remove() changes the caller's map, and the filter builder below also removes every key
        // it recognises, so callers should not reuse the map afterwards.
        String profileName = (String)properties.remove("profile");
        if (profileName != null) {
            StreamProfile streamProfile = getStreamProfileByName(streamProfilesList, profileName);
            return streamProfile != null ? new StreamProfile[] { streamProfile } : null;
        }

        // For example {width=640, fps=15} becomes a filter such as
        // (&(profile.width=640)(profile.fps=15)); if no key is recognised the filter is null and
        // every profile is returned.
        String filter = buildStreamProfilesLDAPFilter(properties);
        return getStreamProfilesByLDAPFilter(streamProfilesList, filter);
    }

    /**
     * Linear search that returns the first profile whose name equals profileName exactly; a null
     * list or name gives null.
     */
    public static StreamProfile getStreamProfileByName(ArrayList streamProfilesList, String profileName) {
        if (streamProfilesList == null) {
            return null;
        }

        if (profileName == null) {
            return null;
        }

        for (int i = 0; i < streamProfilesList.size(); i++) {
            StreamProfile profile = (StreamProfile)streamProfilesList.get(i);
            if (profileName.equals(profile.getName())) {
                return profile;
            }
        }

        return null;
    }

    private static StreamProfile[] getStreamProfilesByLDAPFilter(ArrayList streamProfilesList, String filter)
    throws IllegalArgumentException {
        if (streamProfilesList == null || streamProfilesList.isEmpty()) {
            return null;
        }

        ArrayList list = null;
        // A null filter skips matching and the whole list is copied into the array.
        if (filter != null) {
            list = new ArrayList();
            Filter ldapFilter = null;
            try {
                ldapFilter = FrameworkUtil.createFilter(filter);
            } catch (Exception e) {
                // The parse error is replaced by an IllegalArgumentException that carries the
                // filter text, so callers see bad request properties as an argument error.
                throw new IllegalArgumentException("Invalid LDAP filter: " + filter);
            }
            for (int i = 0; i < streamProfilesList.size(); i++) {
                StreamProfile profile = (StreamProfile)streamProfilesList.get(i);
                // Each profile's property map is matched as a Dictionary, the type the OSGi
                // Filter.match call takes.
                if (ldapFilter.match(getDictionary(profile.getProperties()))) {
                    list.add(profile);
                }
            }
        } else {
            list = streamProfilesList;
        }

        // No match gives null, not an empty array; callers must check for null.
        if (list.isEmpty()) {
            return null;
        }

        StreamProfile[] profiles = new StreamProfile[list.size()];
        for (int i = 0; i < list.size(); i++) {
            profiles[i] = (StreamProfile)list.get(i);
        }

        return profiles;
    }

    private static String buildStreamProfilesLDAPFilter(Map props) {
        if (props == null || props.size() == 0) {
            return null;
        }

        Map profileMatchingProps = new HashMap();
        // Full "profile.*" keys are copied first and the short aliases after, so when both are
        // present the alias overwrites: profile.width=640 with width=320 yields profile.width=320.
        putMatchingProperty(props, "profile.name",       profileMatchingProps, "profile.name");
        putMatchingProperty(props, "profile.type",       profileMatchingProps, "profile.type");
        putMatchingProperty(props, "profile.encoding",   profileMatchingProps, "profile.encoding");
        putMatchingProperty(props, "profile.width",      profileMatchingProps, "profile.width");
        putMatchingProperty(props, "profile.height",     profileMatchingProps, "profile.height");
        putMatchingProperty(props, "profile.fps",        profileMatchingProps, "profile.fps");
        putMatchingProperty(props, "profile.bitrate",    profileMatchingProps, "profile.bitrate");
        putMatchingProperty(props, "profile.quality",    profileMatchingProps, "profile.quality");
        putMatchingProperty(props, "profile.compression",profileMatchingProps, "profile.compression");

        putMatchingProperty(props, "video.format",       profileMatchingProps, "profile.encoding");
        putMatchingProperty(props, "width",              profileMatchingProps, "profile.width");
        putMatchingProperty(props, "height",             profileMatchingProps, "profile.height");
        putMatchingProperty(props, "fps",                profileMatchingProps, "profile.fps");
        putMatchingProperty(props, "bitrate",            profileMatchingProps, "profile.bitrate");
        putMatchingProperty(props, "quality",            profileMatchingProps, "profile.quality");

        if (profileMatchingProps.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // The (& ... ) wrapper is added only for two or more clauses; a single property gives a
        // bare clause such as (profile.fps=15).
        boolean multiple = profileMatchingProps.size() > 1;
        if (multiple) {
            sb.append("(&");
        }

        // Clause order follows HashMap iteration and is not fixed, which does not change what the
        // conjunction matches.
        Iterator iter = profileMatchingProps.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String value = profileMatchingProps.get(key).toString();
            sb.append("(").append(key).append("=").append(value).append(")");
        }

        if (multiple) {
            sb.append(")");
        }

        return sb.toString();
    }

    private static void putMatchingProperty(Map source, String sourceKey, Map target, String targetKey) {
        // The key is removed from the source so that it counts as consumed, and the value is
        // stored through toString, so the filter compares string forms.
        Object obj = source.remove(sourceKey);
        if (obj == null) {
            return;
        }
        target.put(targetKey, obj.toString());
    }

    private static Dictionary getDictionary(Map properties) {
        if (properties instanceof Dictionary) {
            return (Dictionary)properties;
        }

        // Capacity equal to the entry count with load factor 1 lets every entry fit without a
        // rehash; a Hashtable rejects null keys and values, so a null in the profile properties
        // makes putAll throw.
        Hashtable table = new Hashtable(properties.size(), 1f);
        table.putAll(properties);
        return table;
    }

    public Object addingService(ServiceReference reference) {
        // Shared by both trackers, this dispatches on the service's runtime type and stores it in
        // the matching static field.
        Object service = context.getService(reference);
        if (service instanceof CamerasManager) {
            cman = (CamerasManager) service;
        } else if (service instanceof Timer) {
            timerService = (Timer) service;
        } else if (service instanceof EventAdmin) {
            eventAdmin = (EventAdmin)service;
        } else {
            // Returning null tells the tracker not to track this reference.
            service = null;
        }

        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        // Clears only the field that matches the departing service's type, so later static calls
        // see it as missing.
        if (service instanceof CamerasManager) {
            cman = null;
        } else if (service instanceof Timer) {
            timerService = null;
        } else if (service instanceof EventAdmin) {
            eventAdmin = null;
        }
    }

    public static void fireMotionEvent(Camera camera, CameraMotionEvent event) {
        String topic;
        Map props = null;
        // Only event type 6 with state 1 ("started") or 2 ("stopped") is posted; for example,
        // state 2 yields camera.motion.state=stopped, and every other type or state returns
        // without posting.
        switch (event.getEventType()) {
        case 6: // motion detection state
            String motionStateStr = null;
            switch (event.getState()) {
            case 1:
                motionStateStr = "started";
                break;
            case 2:
                motionStateStr = "stopped";
                break;
            default:
                return;
            }
            props = new HashMap();
            props.put("camera.motion.state", motionStateStr);
            topic = "com/zalnoren/mbs/services/cameras/motion/state";
            break;
        default:
            return;
        }
        postMotionEvent(camera, topic, props);
    }

    private static void postMotionEvent(Camera cam, String topic, Map props) {
        if (eventAdmin == null) {
            Logger.error("EventAdmin is not available. Can not fire event", null);
            return;
        }

        if (props == null) {
            props = new HashMap();
        }
        // The camera id is always added as a decimal string, overwriting any camera.id already
        // present in the properties.
        props.put("camera.id", String.valueOf(cam.getCameraID()));   // cameraId

        if (Logger.isDebugOn()) {
            Logger.debug("Motion event for camera: " + cam.getCameraID() + " Topic:  " + topic + " Properties: " + props);
        }

        Event event = new Event(topic, props);
        // postEvent hands the event to EventAdmin for asynchronous delivery and does not wait for
        // handlers.
        eventAdmin.postEvent(event);
    }

    /**
     * Without a tracked Timer this only logs an error; otherwise the listener, timeout and type
     * are passed on together with the fixed arguments 1 and 0.
     */
    public static void registerTimer(TimerListener timerListener, long timeout, int type) {
        if (timerService == null) {
            Logger.error("Can not register timer. Missing Timer!", null);
            return;
        }

        timerService.addNotifyListener(timerListener, 1, 0, timeout, type);
    }

    public static void unregisterTimer(TimerListener timerListener, int type) {
        if (timerService == null) {
            Logger.error("Can not unregister timer. Missing Timer!", null);
            return;
        }

        timerService.removeListener(timerListener, type);
    }

}
