/*
 * Runs the recording service: open starts a Timer tracker, the storage and writer managers, local
 * record storage and an HTTP writer, then registers this object as a handler for camera-removal
 * events and as the RecordAdmin service. close stops active records and tears everything down.
 * Records still being captured are kept in recordsInProgress, keyed by record id, and both lookups
 * consult that table before reading from storages, which yield RecordReadOnly objects. Per-camera
 * RecordControlImpl objects call back into the protected methods here. Removal events go through
 * PrivilegedRunner, which calls dispatchPrivileged, which runs handleEvent0.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.spi.RecordAdmin;
import com.zalnoren.mbs.services.cameras.spi.RecordStorage;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class RecordAdminImpl implements RecordAdmin, EventHandler, PrivilegedDispatcher {
    /**
     * Dispatch code passed to PrivilegedRunner by handleEvent and the only type dispatchPrivileged
     * acts on.
     */
    private static final int HANDLE_EVENT = 1;
    private BundleContext bc = null;
    private ServiceRegistration recordAdminReg = null;
    private StorageManager storageManager = null;
    private WriterManager writerManager = null;
    private LocalRecordStorage localRecordStorage = null;
    /**
     * Set true as the first step of close and false as the last step of open;
     * RecordControlImpl.check rejects every call while it is true.
     */
    private boolean closed;
    private HttpRecordWriter httpRecordWriter = null;
    private DefaultRecordWriter defaultRecordWriter = null;
    /**
     * Maps Record.getId() to the Record being captured; Hashtable synchronizes each single put,
     * get and remove.
     */
    private Hashtable recordsInProgress = null;
    private ServiceTracker timerTracker;
    private ServiceRegistration eventHandlerReg;

    /**
     * Only stores the context and creates the table; no manager exists until open is called.
     */
    public RecordAdminImpl(BundleContext bc) {
        this.bc = bc;
        recordsInProgress = new Hashtable();
    }
    
    /**
     * The default writer is opened before WriterManager, which receives it. The RecordAdmin
     * service is registered last, so every manager already exists when clients can reach it.
     */
    protected void open() {
        timerTracker = new ServiceTracker(bc, Timer.class.getName(), null);
        timerTracker.open();
        
        storageManager = new StorageManager(bc);
        storageManager.open();

        defaultRecordWriter = new DefaultRecordWriter(bc);
        defaultRecordWriter.open();;

        writerManager = new WriterManager(bc, defaultRecordWriter);
        writerManager.open();

        localRecordStorage = new LocalRecordStorage(bc);
        localRecordStorage.open();

        httpRecordWriter = new HttpRecordWriter(bc);
        httpRecordWriter.open();

        // Subscribes only to the removal topic, the same topic handleEvent0 tests for.
        Dictionary dict = new Hashtable(2);
        dict.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/cameras/removed");
        eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, dict);
        
        Logger.info("Register RecordAdmin service", null);
        recordAdminReg = bc.registerService(RecordAdmin.class.getName(), this, null);

        closed = false;
    }

    /**
     * Marking closed first makes controls fail their check at once. Active records are stopped
     * while writers and storages are still open, before the service is unregistered.
     */
    protected void close() {
        closed = true;

        stopRecordsInProgress();

        if (recordAdminReg != null) {
            Logger.info("Unegister RecordAdmin service", null);
            recordAdminReg.unregister();
            recordAdminReg = null;
        }

        if (writerManager != null) {
            writerManager.close();
            writerManager = null;
        }

        if (storageManager != null) {
            storageManager.close();
            storageManager = null;
        }

        if (localRecordStorage != null) {
            localRecordStorage.close();
            localRecordStorage = null;
        }

        if (httpRecordWriter != null) {
            httpRecordWriter.close();
            httpRecordWriter = null;
        }

        if (defaultRecordWriter != null) {
            defaultRecordWriter.close();
            defaultRecordWriter = null;
        }
        
        if (timerTracker != null) {
            timerTracker.close();
            timerTracker = null;
        }
        
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
    }

    /**
     * Builds a new control on each call with no caching; every control shares this admin, its
     * closed flag and its in-progress table.
     */
    public RecordControl createRecordControl(Camera camera) {
        return new RecordControlImpl(camera, this);
    }

    /**
     * A null record is ignored; a record whose id is already present replaces the earlier entry.
     */
    protected void addRecordInProgress(Record record) {
        if (record == null) {
            return;
        }
        recordsInProgress.put(record.getId(), record);

    }

    protected void removeRecordInProgress(Record record) {
        if (record == null) {
            return;
        }
        recordsInProgress.remove(record.getId());
    }

    protected boolean isClosed() {
        return closed;
    }

    protected StorageManager getStorageManager() {
        return storageManager;
    }

    protected WriterManager getWriterManager() {
        return writerManager;
    }

    /**
     * An in-progress record with the id wins; otherwise loadRecord works out the storage from the
     * record id itself. A null id returns null without any lookup.
     */
    protected Record getRecord(Camera camera, String recordId, String storagePID)
            throws CameraException {
        if (recordId == null) {
            return null;
        }
        Record recordInProgress = (Record) recordsInProgress.get(recordId);
        if (recordInProgress != null) {
            return recordInProgress;
        }
        return loadRecord(camera, recordId, storagePID);
    }

    /**
     * Copies the list into an array, and returns null rather than an empty array when there are no
     * storages or nothing matched.
     */
    protected Record[] getRecords(Camera camera, String storageType,
            Map storageProperties, String filter) throws CameraException,
            InvalidSyntaxException {
        ArrayList recordList = loadRecords(camera, storageType, storageProperties, filter);
        if (recordList != null && !recordList.isEmpty()) {
            Record[] records = new Record[recordList.size()];
            for (int i = 0; i < recordList.size(); i++) {
                records[i] = (Record)recordList.get(i);
            }
            return records;
        }
        return null;
    }

    /**
     * Returns false when the tracker is closed or no Timer service is present, and true once the
     * listener is added to the tracked Timer with the given interval and event index.
     */
    protected boolean addRecordTimer(TimerListener timerListener, int interval, int eventIndex) {
        Timer timerService = timerTracker != null ? (Timer)timerTracker.getService() : null;
        if (timerService == null) {
            return false;
        }
        
        timerService.addNotifyListener(timerListener, 1, 0, interval, eventIndex);
        return true;
    }

    /**
     * Does nothing when no Timer service is available.
     */
    protected void removeRecordTimer(TimerListener timerListener, int eventIndex) {
        Timer timerService = timerTracker != null ? (Timer)timerTracker.getService() : null;
        if (timerService == null) {
            return;
        }
        
        timerService.removeListener(timerListener, eventIndex);
    }


    /**
     * Only records whose state equals 2 are stopped. A failure is logged and the loop goes on, so
     * one bad record does not keep the others running.
     */
    private void stopRecordsInProgress() {
        if (recordsInProgress.size() == 0) {
            return;
        }
        Enumeration e = recordsInProgress.elements();
        while (e.hasMoreElements()) {
            Record recordInProgress = (Record) e
                    .nextElement();
            if (recordInProgress.getState() == 2) {
                try {
                    recordInProgress.stopRecord();
                } catch (Exception ex) {
                    Logger.error("Failed to stop record. Record id: "
                                    + recordInProgress.getId(), ex);
                }
            }
        }
    }

    /**
     * The record id is composite: Util.getStorageId pulls out the storage PID, and
     * Util.getStorageRecordId the id inside that storage. Null is returned for an unknown storage
     * (with a warning), an unavailable storage, or a record without meta info.
     */
    private Record loadRecord(Camera camera, String recordId,
            String pStoragePID) throws CameraException {
        String storagePID = Util.getStorageId(recordId);
        RecordStorageInfo storageInfo = storageManager.getStorageInfo(storagePID);
        if (storageInfo == null) {
            Logger.warning("Unknown record storage with pid: " + storagePID,
                           null);
            return null;
        }
        RecordStorage storage = storageManager.getStorage(storageInfo.getPID());
        if (storage == null) {
            return null;
        }
        String recordStorageId = Util
                .getStorageRecordId(recordId, storageInfo.getPID());
        if (Logger.isDebugOn()) {
            Logger.debug("Search record: " + recordStorageId
                            + " in storage: " + storageInfo.getPID(), null);
        }
        Map metaInfo = storage.getMetaInfo(camera, recordStorageId);
        if (metaInfo == null) {
            return null;
        }
        return new RecordReadOnly(recordStorageId, camera, storage, storageInfo,
                metaInfo);
    }

    /**
     * Returns null when the camera has no storages of the given type, otherwise a list that may be
     * empty. In-progress records are matched first, then each storage is listed and its entries
     * matched one by one.
     */
    private ArrayList loadRecords(Camera camera, String storageType,
            Map storageProperties, String filter) throws CameraException,
            InvalidSyntaxException {
        RecordStorageInfo[] storageInfos = storageManager.getStorageInfosByType(
                camera, storageType);
        if (null == storageInfos || 0 == storageInfos.length) {
            if (Logger.isDebugOn()) {
                Logger.debug("No record storages found for camera: " + camera.getCameraID(), null);
            }
            return null;
        }

        ArrayList recordList = new ArrayList();

        // A malformed filter throws InvalidSyntaxException here, before any storage is listed; a
        // null filter matches everything.
        Filter filterObj = null == filter ? null : FrameworkUtil
                .createFilter(filter);
        Enumeration e = recordsInProgress.elements();
        while (e.hasMoreElements()) {
            Record recordInProgress = (Record) e
                    .nextElement();
            if (isRecordInProgressMatched(filterObj, recordInProgress)) {
                recordList.add(recordInProgress);
            }
        }
        // A storage whose PID has no RecordStorage object is skipped instead of failing the whole
        // listing.
        for (int i = 0; i < storageInfos.length; i++) {
            RecordStorageInfo storageInfo = storageInfos[i];
            RecordStorage recordStorage = storageManager.getStorage(storageInfo
                    .getPID());
            if (recordStorage == null) {
                continue;
            }
            if (Logger.isDebugOn()) {
                Logger.debug("Listing records from storage. "
                                + "pid: " + storageInfo.getPID() + " type: "
                                + storageInfo.getType(), null);
            }
            // Timing is measured only for the debug log below.
            long t1 = System.currentTimeMillis();
            // The storage gets the raw filter string and storageProperties; its results are still
            // matched again below against each record's meta info.
            String[] recordStorageIDs = recordStorage.list(camera,
                    storageProperties, filter);
            long t2 = System.currentTimeMillis();
            if (Logger.isDebugOn()) {
                Logger.debug("Records: "
                        + (recordStorageIDs != null ? "" +  recordStorageIDs.length : "none")
                        + " pid: " + storageInfo.getPID() + " type: "
                        + storageInfo.getType() + " Time: " + (t2 - t1), null);
            }
            if (recordStorageIDs == null) {
                continue;
            }
            if (Logger.isDebugOn()) {
                Logger.debug("Filtering records from storage. "
                                + "filter: " + filter + " pid: "
                                + storageInfo.getPID() + " type: "
                                + storageInfo.getType(), null);
            }
            int ii = 0;
            while (ii < recordStorageIDs.length) {
                String recordStorageId = recordStorageIDs[ii++];
                Map metaInfo = recordStorage.getMetaInfo(camera,
                        recordStorageId);
                // Entries with no meta info are dropped, as are those that fail isRecordMatched.
                if (metaInfo == null
                        || !isRecordMatched(filterObj, recordStorageId,
                                storageInfo.getPID(), storageInfo.getType(),
                                metaInfo)) {
                    continue;
                }
                recordList.add(new RecordReadOnly(recordStorageId,
                                camera, recordStorage, storageInfo, metaInfo));
            }
        }
        return recordList;
    }

    /**
     * Matches against the record's properties plus record.id and record.storage.pid; unlike stored
     * records, no record.storage.type key is added. Any exception, such as from getProperties,
     * counts as no match.
     */
    private boolean isRecordInProgressMatched(Filter filterObj, Record recordInProgress) {
        if (filterObj == null) {
            return true;
        }
        try {
            Hashtable recordDic = new Hashtable(recordInProgress.getProperties());
            recordDic.put("record.id", recordInProgress.getId());
            recordDic.put("record.storage.pid", 
                          recordInProgress.getStorage().getPID());
            return filterObj.match(recordDic);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A stored record whose generated control id is in recordsInProgress is rejected, so a record
     * still being captured is listed once, from the in-progress pass. The dictionary holds the
     * meta info plus the three record.* keys, and these overwrite any meta keys of the same name.
     */
    private boolean isRecordMatched(Filter filterObj, String recordStorageId,
            String storageId, String storageType, Map metaInfo) {
        String recordId = Util.generateControlRecordId(storageId, recordStorageId);
        if (recordsInProgress.containsKey(recordId)) {
            return false;
        }
        if (filterObj == null) {
            return true;
        }
        Hashtable recordDic = new Hashtable(metaInfo);
        recordDic.put("record.id", recordId);
        recordDic.put("record.storage.pid", storageId);
        recordDic.put("record.storage.type", storageType);
        return filterObj.match(recordDic);
    }

    /**
     * Event callback; every exception from the privileged run is logged as a warning and not
     * rethrown.
     */
    public void handleEvent(Event event) {
        try {
            PrivilegedRunner.doPrivileged(null, this, HANDLE_EVENT, event);
        } catch (Exception e) {
            Logger.warning("Error handlign record event " + event, e);
        }
    }

    /**
     * Reads camera.id as a Long; a missing or differently typed value throws, and handleEvent
     * catches it. For example, with camera.id 7, each record in state 2 whose own camera.id is 7
     * is stopped, and local storage is then told about camera 7.
     */
    public void handleEvent0(Event event) {
        String topic = event.getTopic();
        if ("com/zalnoren/mbs/services/cameras/removed".equals(topic)) {
            long eventCameraId = ((Long) event.getProperty("camera.id"))
                    .longValue();
            Enumeration e = recordsInProgress.elements();
            while (e.hasMoreElements()) {
                Record recordInProgress = (Record) e
                        .nextElement();
                if (recordInProgress.getState() == 2) {
                    // Returns -1 when the record's properties cannot be read.
                    long recordCameraId = getCameraIdFromRecord(recordInProgress);
                    if (eventCameraId == recordCameraId) {
                        if (Logger.isDebugOn()) {
                            Logger.debug("Stopping record in progress with id: "
                                            + recordInProgress.getId()
                                            + " for camera: "
                                            + recordCameraId, null);
                        }
                        try {
                            recordInProgress.stopRecord();
                            if (Logger.isDebugOn()) {
                                Logger.debug("Record in progress stopped: "
                                                + recordInProgress.getId(), null);
                            }
                        } catch (CameraException e1) {
                            Logger.error(
                                    "Failed to stop recording: "
                                            + recordInProgress.getId(), e1);
                        }
                    }
                }
            }
            localRecordStorage.handleCameraRemoved(eventCameraId);
        }
    }

    /**
     * Only HANDLE_EVENT is handled, with the Event in arg1; the result is always null.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3,
            Object arg4) throws Exception {
        if (type == HANDLE_EVENT) {
            handleEvent0((Event)arg1);
        }
        return null;
    }

    /**
     * A CameraException gives -1. A missing camera.id property is not caught here and ends in a
     * NullPointerException.
     */
    private long getCameraIdFromRecord(Record record) {
        try {
            return ((Long) record.getProperties().get("camera.id"))
                    .longValue();
        } catch (CameraException e) {
            return -1;
        }
    }
}
