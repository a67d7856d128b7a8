/*
 * Exposes recording for one camera: each public call logs the request when debug is on, checks the
 * admin is still open, then hands the bound camera to RecordAdminImpl or its storage manager.
 * Starting a record builds a RecordInProgress for the camera.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

public class RecordControlImpl implements RecordControl {
    private Camera camera = null;
    private RecordAdminImpl recordAdmin = null;

    public RecordControlImpl(Camera camera, RecordAdminImpl recordAdmin) {
        this.camera = camera;
        this.recordAdmin = recordAdmin;
    }
    
    /**
     * A CameraException from starting passes through unchanged. Any other exception is wrapped in
     * a CameraException with code 4 that names the camera and the props.
     */
    public Record record(Map props) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("Record request with props: " + props
                            + ". Camera: " + camera.getCameraID(), 
                       null);
        }
        check();
        try {
            return new RecordInProgress(camera, recordAdmin, props);
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException(
                    "Failed to start record. Camera: " + camera.getCameraID() 
                    + ". Props: " + props
                    + ". Reason: " +  e.getMessage(), 4, e);
        }
    }

    public Record getRecord(String recordId, String storagePID) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("Record is requested by record id: " + recordId 
                    + " and storage PID: " + storagePID 
                    + ". Camera: " + camera.getCameraID(), null);
        }
        check();
        return recordAdmin.getRecord(camera, recordId, storagePID);
    }

    /**
     * Searches every storage type with no storage properties.
     */
    public Record[] getRecords(String filter)
        throws CameraException, InvalidSyntaxException {
        return getRecords(null, null, filter);
    }

    public Record[] getRecords(String storageType, Map storageProperties, String filter)
        throws CameraException, InvalidSyntaxException {
        if (Logger.isDebugOn()) {
            Logger.debug("Get records request. Storage type: " 
                    + storageType + " Properties: " + storageProperties
                    + " Filter: " + filter
                    + ". Camera: " + camera.getCameraID(), 
                       null);
        }
        check();
        Record[] result = recordAdmin.getRecords(camera, storageType, storageProperties,
                            filter);
        if (Logger.isDebugOn()) {
            Logger.debug("Found " 
                    + (result != null ? "" + result.length : "0")
                    + " matched the filter: " + filter
                    + ". Camera: " + camera.getCameraID(), 
                       null);
        }
        return result;
    }

    /**
     * Reports no supported containers by returning null.
     */
    public String[] getSupportedVideoContainers() {
        return null;
    }

    public RecordStorageInfo[] getStorages(String filter) throws InvalidSyntaxException {
        if (Logger.isDebugOn()) {
            Logger.debug("Storages are requested by the filter: " + filter
                            + ". Camera: " + camera.getCameraID(), 
                       null);
        }
        check();
        // The storage manager is set to null during close only after closed is set, so check
        // throws before this can dereference null.
        return recordAdmin.getStorageManager().getStorageInfos(camera, filter);
    }

    public RecordStorageInfo getStorage(String storagePID) {
        if (Logger.isDebugOn()) {
            Logger.debug("Storage is requested by PID: " + storagePID
                            + ". Camera: " + camera.getCameraID(), 
                       null);
        }
        check();
        return recordAdmin.getStorageManager().getStorageInfo(storagePID);
    }
    
    /**
     * Unchecked IllegalStateException, so callers of methods that declare only CameraException can
     * still receive it once the admin is closed.
     */
    private void check() {
        if (recordAdmin == null || recordAdmin.isClosed()) {
            throw new IllegalStateException("Invalid record control!");
        }
    }


}
