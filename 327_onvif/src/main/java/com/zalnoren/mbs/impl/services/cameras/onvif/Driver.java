/*
 * Camera driver that maps integer feature and action codes onto calls to a Helper and does little
 * work itself. It keeps one MotionDetectionHandler per camera id. A handler is created and opened
 * only when a motion listener is added, and motion start and stop requests act on that existing
 * handler. start and stop set the available flag and run the helper's lifecycle. stop also closes
 * and drops every motion handler, and removing a camera closes its own handler.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.impl.services.cameras.onvif.motion.MotionDetectionHandler;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.spi.AbstractCameraDriver;
import com.zalnoren.mbs.services.cameras.spi.CameraMotionEvent;
import com.zalnoren.mbs.services.cameras.spi.CameraMotionListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class Driver extends AbstractCameraDriver {

    private static final String VENDOR = "ONVIF";
    private static final String VERSION = "v1.02";

    private Helper helper;

    /**
     * Maps Long camera id to MotionDetectionHandler; entries are added only by
     * getCameraMotionHandler with createIfMissing set and are removed by removeCamera or stop.
     */
    private Map motionHandlers;
    private BundleContext bc;
    
    /**
     * Volatile so that isAvailable, on any thread, sees the value written by start and stop.
     */
    volatile boolean available;

    Driver(BundleContext bc) {
        super(VENDOR, VERSION);
        helper = null;
        this.bc = bc;
        helper = new Helper(this);
        motionHandlers = new HashMap();
        Logger.info("Driver registered: " + VENDOR + "(" + VERSION + ")");
    }

    @Override
    public void removeCamera(long cid) {
        // The Camera object is fetched before super.removeCamera runs, so it can still be handed
        // to helper.removeCamera afterwards.
        Camera cam = getCamera(cid);
        super.removeCamera(cid);

        // Process Motion stuff
        MotionDetectionHandler motionHandler = (MotionDetectionHandler)motionHandlers.remove(new Long (cid));
        // A camera that never had a motion listener has no handler, so nothing is closed.
        if (motionHandler != null) {
            motionHandler.close();
        }
        helper.removeCamera(cid, cam);
    }

    protected Map readCameraInfo(Camera camera) {
        return helper.readCameraInfo(camera);
    }

    @Override
    public void updateCamera(long cid, Map newProps) {
        Camera camera = getCamera(cid);
        // Helper information for the camera is cleared before the base update runs; an unknown cid
        // skips the clearing but still reaches super.updateCamera.
        if (camera != null) {
            helper.clearCameraInfo(camera);
            if (Logger.isDebugOn()) {
                Logger.debug("cleared cached info for camera " + cid);
            }
        }
        super.updateCamera(cid, newProps);
    }

    /**
     * Codes 60 and 16384 are both answered by supportsPT, 17000 is always supported, and any
     * unlisted code is unsupported.
     */
    protected boolean supports(Camera camera, int feature) {
        switch (feature) {
        case 1:
            return helper.supportImage(camera);
        case 2:
            return helper.supportVideo(camera);

        case 192:
            return helper.supportsZoom(camera);
        case 60:
        case 16384:
            return helper.supportsPT(camera);

        case 17000:
            return true;
        case 18000:
            return helper.supportsEvents(camera);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected Object control(Camera camera, int action, Object param)
    throws CameraException {
        // Unknown action codes return null. CameraException and IllegalArgumentException pass
        // through unchanged. Any other failure, including a ClassCastException from a parameter of
        // the wrong type, is logged and wrapped in a CameraException with code 1.
        try {
        	String[] presetNames;
        	
            switch (action) {
            case 0:
                // Yields Boolean.TRUE or null, never Boolean.FALSE.
                return helper.isOnline(camera) ? Boolean.TRUE : null;

            case 1:
                return helper.getImageURL(camera, (Map)param);

            case 2:
                return helper.getVideoURL(camera, (Map)param);

            case 16:
                helper.moveLeft(camera, param); return null;

            case 32:
                helper.moveRight(camera, param); return null;

            case 4:
                helper.moveUp(camera, param); return null;

            case 8:
                helper.moveDown(camera, param); return null;

            case 64:
                helper.zoomIn(camera, param); return null;

            case 128:
                helper.zoomOut(camera, param); return null;

            case 256:
                return helper.getImageFormats(camera);
            case 512:
                return helper.getVideoFormats(camera);

            case 1024:
                return helper.getVideoProtocols(camera);
            case 2048:
                return helper.getVideoResolutions(camera, (String)param);

            case 4096:
                return helper.getImageProtocols(camera);
            case 8192:
                return helper.getImageResolutions(camera, (String)param);

            case 16385:
                return new Integer(helper.presetsMaxCount(camera));
            case 16386:
                return helper.presetList(camera);
            case 16387:
            	presetNames = helper.presetListNames(camera);
                return presetNames;

            case 16388:
                helper.presetGoto(camera, (Integer)param); return null;

            // param is either an Integer index or an Object[] of an Integer index and an optional
            // String name; new Object[]{3} saves index 3 with a null name.
            case 16390: {
            	int presetIndex = -1;
            	String presetName = null;
            	if (param instanceof Object[]) {
            		Object[] p = (Object[])param;
            		presetIndex = ((Integer)p[0]).intValue();
            		if (p.length > 1) {
            			presetName = (String)p[1];
            		}
            	} else { 
            		presetIndex = ((Integer)param).intValue();
            	}
                helper.presetSave(camera, presetIndex, presetName);
                return null;
            }

            case 16391:
                helper.presetRemove(camera, (Integer)param); return null;

            case 17001:
                return helper.readStreamProfiles(camera);

            case 17002:
                helper.updateStreamProfile(camera, (StreamProfile)param); return null;

            // - Motion
            case 18001:
                startMotionListening(camera); return null;

            case 18002:
                stopMotionListening(camera); return null;

            case 18005:
                // A null parameter is ignored, and a parameter of the wrong type throws an
                // IllegalArgumentException that the handler below rethrows unchanged.
                if (param == null) {
                    return null;
                }
                if (param instanceof CameraMotionEvent) {
                    CameraMotionEvent event = (CameraMotionEvent)param;
                    Activator.fireMotionEvent(camera, event);
                    return null;
                } else {
                    throw new IllegalArgumentException("Invalid paratemer. Expected CameraMotionEvent");
                }

            case 18007:
                if (param == null) {
                    return null;
                }
                // Adding a listener is the only path that creates a motion handler for a camera.
                if (param instanceof CameraMotionListener) {
                    CameraMotionListener listener = (CameraMotionListener)param;
                    addMotionListener(camera, listener);
                    return null;
                } else {
                    throw new IllegalArgumentException("Invalid paratemer. Expected CameraMotionListener");
                }
            }
            return null;
        } catch (CameraException ce) {
            throw ce;
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Throwable t) {
            Logger.error("ERROR!", t);
            throw new CameraException("Error performing control of camera " + camera.getCameraID(), 1, t);
        }
    }

    protected boolean isAvailable() {
        return available;
    }

    protected Map getCameraRawMetaInfo(Camera camera, Map params)
    throws CameraException {
        return helper.getCameraRawMetaInfo(camera, params);
    }

    protected int getCameraType() {
        return 1;
    }

    public void start() {
    	// available is set before the helper starts and cleared only after the helper stops.
    	available = true;
     	helper.start();
    }

    public void stop() {
        // Process Motion stuff
        Iterator iter = motionHandlers.values().iterator();
        while (iter.hasNext()) {
            MotionDetectionHandler motionHandler = (MotionDetectionHandler)iter.next();
            motionHandler.close();
        }
        motionHandlers.clear();
        // end Motion
     	helper.stop();
     	available = false;
    }

    protected void addMotionListener(Camera camera, CameraMotionListener listener)
    throws CameraException {
        Logger.info("Add MotionListener(" + camera.getCameraID() + "," + listener + ")");
        // Creates and opens the camera's handler if it does not exist yet; a second call replaces
        // the listener on the same handler.
        MotionDetectionHandler motionHandler = getCameraMotionHandler(camera, true);
        motionHandler.setCameraMotionListener(listener);
    }

    protected void startMotionListening(Camera camera)
    throws CameraException {
        Logger.info("Start motion listening(" + camera.getCameraID() + ")");
        // Without a prior listener registration (action 18007) no handler exists, so the request
        // does nothing.
        MotionDetectionHandler motionHandler = getCameraMotionHandler(camera, false);
        if (motionHandler == null) {
            return;
        }
        motionHandler.startRunning(true);
    }

    protected void stopMotionListening(Camera camera)
    throws CameraException {
        Logger.info("Stop motion listening(" + camera.getCameraID() + ")");
        MotionDetectionHandler motionHandler = getCameraMotionHandler(camera, false);
        if (motionHandler == null) {
            if (Logger.isDebugOn()) {
                Logger.debug("missing motion handler for camera " + camera.getCameraID());
            }
            return;
        }
        motionHandler.stopRunning();
    }

    /**
     * Returns the cached handler for the camera id if there is one; otherwise it returns null
     * unless createIfMissing is set. In that case the new handler is stored in the map before it
     * is opened.
     */
    public MotionDetectionHandler getCameraMotionHandler(Camera camera, boolean createIfMissing)
    throws CameraException {
        Long cameraId = new Long(camera.getCameraID());
        MotionDetectionHandler motionHandler = (MotionDetectionHandler)motionHandlers.get(cameraId);
        if (motionHandler != null) {
            return motionHandler;
        }

        if (createIfMissing) {
            Logger.info("Create MotionHandler for camera: " + cameraId);
            motionHandler = new MotionDetectionHandler(bc, camera, helper);
            motionHandlers.put(cameraId, motionHandler);
            motionHandler.open();
        }
        return motionHandler;
    }

}
