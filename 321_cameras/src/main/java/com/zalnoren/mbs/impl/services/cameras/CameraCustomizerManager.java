package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.spi.CameraCustomizer;

import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Implementation of a service tracker, which manages registered camera customizers.
 */
public class CameraCustomizerManager implements ServiceTrackerCustomizer {

    /** BundleContext*/
    private BundleContext bc;
    /** ServiceTracker*/
    private ServiceTracker tracker;
    /** Holds the registered customizers; copy-on-write, since the tracker may add or remove entries
     * while customize iterates over them.*/
    private CopyOnWriteArrayList customizers;

    /**
     * Construct a new CameraCustomizerManager
     * @param bc - BundleContext
     */
    public CameraCustomizerManager(BundleContext bc) {
        this.bc = bc;
        customizers = new CopyOnWriteArrayList();
    }


    /**
    * Create a new ServiceTracker.
    */
    protected void open() {
        tracker = new ServiceTracker(bc, CameraCustomizer.class.getName(), this);
        tracker.open();
    }

    /**
     * Close this ServiceTracker.
     */
    protected void close() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        
    }

    /** {@link ServiceTrackerCustomizer#addingService(ServiceReference)} implementation. */
    public Object addingService(ServiceReference reference) {
        Object service = bc.getService(reference);
        if (service instanceof CameraCustomizer) {
            if (Logger.isDebugOn()) {
                Logger.debug("Add camera customizer. service id: " + reference.getProperty("service.id"), null); //NOI18N
            }
            customizers.add(service);
            return service;
        } else {
            return null;
        }
    }

    /** {@link ServiceTrackerCustomizer#modifiedService(ServiceReference, Object)} implementation. */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    /** {@link ServiceTrackerCustomizer#removedService(ServiceReference, Object)} implementation. */
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof CameraCustomizer) {
            if (Logger.isDebugOn()) {
                Logger.debug("Remove camera customizer. service id: " + reference.getProperty("service.id"), null); //NOI18N
            }
            customizers.remove(service);
        }
    }

    /**
     * Customize the given camera
     * @param camera - input camera;
     * @return a customized camera;
     */
    public Camera customize(Camera camera) throws CameraException {
        if (null == camera) {
            return null;
        }

        Camera customizedCamera = camera;
        CameraCustomizer currentCustomizer = null;
        // Customizers run from the most recently added to the oldest, each one wrapping the result
        // of the previous one.
        Object[] snapshot = customizers.toArray();
        for (int i=snapshot.length-1; i>=0; i--) {
            currentCustomizer = (CameraCustomizer)snapshot[i];

            customizedCamera = customize(customizedCamera, currentCustomizer);
        }
        return customizedCamera;
    }

    /**
     * Customize the camera with the given customizer.
     * @param camera - camera to be customized;
     * @param cameraCustomizer - a camera customizer;
     * @return a customized camera.
     */
    private static Camera customize(Camera camera, CameraCustomizer cameraCustomizer) {
        if (Logger.isDebugOn()) {
            Logger.debug("Customize camera: " + camera.getCameraID() + "; with customizer: " + cameraCustomizer, null); //NOI18N
        }
        Camera customizedCamera;

        try {
            customizedCamera = cameraCustomizer.getCamera(camera);
            // A customizer must return a non-null camera with the same id. Otherwise its result is
            // discarded and the input camera is passed on unchanged.
            if (null == customizedCamera  || camera.getCameraID() != customizedCamera.getCameraID()) {
                Logger.warning("Customized camera must not be null and the camera identifier must not be modified!", null); //NOI18N
                customizedCamera = camera;
            }
        } catch (Throwable t) {
            Logger.error("An exception in the camera customizer! Customizer: " + cameraCustomizer, t); //NOI18N
            customizedCamera = camera;
        }

        return customizedCamera;
    }

}
