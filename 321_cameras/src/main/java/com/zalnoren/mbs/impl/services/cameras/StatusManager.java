package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CameraStatus;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The main functionality of this class is to check periodically the status of each configured camera. If the status is changed,
 * update properly the status table and send event.
 */
public class StatusManager implements CameraConstants, ServiceTrackerCustomizer<Timer, Timer>, TimerListener, PrivilegedDispatcher {
  // The main BC
  private BundleContext bc;

  // The camera manager
  private CamerasManagerImpl manager;

  // Events manager object
  private EventsManager eventsManager;

  // Timer notifier service object
  private Timer timerService;

  // Timer notifier service tracker object
  private ServiceTracker<Timer, Timer> tracker;
  
  /**
   * Both close and setCameraStatus check this flag, so status updates stop after close.
   */
  private boolean running;

  // Indicates the internal interval time for ping cameras.
  private static int DEFAULT_POLL_INTERVAL = 30;
  private int pollInterval;

  // The current status of each camera
  private Map<Long, CameraStatus> statusTable = null;

  /**
   * Holds the IDs of cameras whose status check is running now, so checks for the same camera do
   * not overlap.
   */
  private ArrayList<Long> currentStatusInitList;

  // Privileged task id for handling camera status
  private static final int STATUS = 0;

  /**
   * Constructs a new StatusManager. Also creates an events manager.
   * 
   * @param bc the bundle context
   * @param manager the camera manager
   */
  public StatusManager(BundleContext bc, CamerasManagerImpl manager) {
    this.bc = bc;
    this.manager = manager;
    // Create camera status table
    statusTable = new HashMap<Long, CameraStatus>();
    currentStatusInitList = new ArrayList<Long>();

    // Create events manager
    this.eventsManager = new EventsManager(bc);
    // default poll iterval
    this.pollInterval = DEFAULT_POLL_INTERVAL;
  }

  /**
   * Open the status manager. Sets the operational flag to true, then creates and opens timer service tracker.
   */
  protected void open() {
	  running = true;
    // Create and open timer service tracker
    tracker = new ServiceTracker<Timer, Timer>(bc, Timer.class.getName(), this);
    tracker.open();
  }

  /**
   * Close the status manager. Close the timer service. Close events manager. Nullify reference to events manager and
   * set operational flag to false.
   */
  protected void close() {
	// Makes close safe to call twice; the tracker and events manager are closed only once.
	if(!running)
		return;
	running = false;
    // Close timer notifer service
    tracker.close();

    if (eventsManager != null) {
      eventsManager.close();
      eventsManager = null;
    }
  }

  /**
   * Set poll interval to the provided value. If status manager is open, remove timer then add timer.
   * 
   * @param interval the sampling time in seconds
   */
  protected void setStatusPollInterval(int interval) {
    // Setting the same value does nothing; on a change the timer is restarted only while running.
    if (pollInterval == interval)
      return;
    pollInterval = interval;
    Logger.info("[CameraStatusManager] Ping interval changed: " + pollInterval, null);

    if (!running)
      return;

    // Cancel current status timer
    removeTimer();

    // Add new status timer
    addTimer();
  }

  /**
   * Kick when loading cameras, to initialize the status of the cameras. Send also camera status event in case
   * of initializing camera status is changed.
   * 
   * @param cid camera id
   */
  protected void cameraLoaded(long cid) {
    // Add the camera to the status table
    synchronized (statusTable) {
      statusTable.put(new Long(cid), CameraStatus.STATUS_UNDEFINED);
    }

    // Initialize camera status
    initCameraStatus(false, cid);
  }

  /**
   * Kick after adding new camera configuration. Forward the event to the internal EventManager object,
   * and also send camera status event in case of initializing camera status is changed.
   * 
   * @param cid camera id
   */
  protected void cameraAdded(long cid) {
    // Add the camera to the status table
    synchronized (statusTable) {
      statusTable.put(new Long(cid), CameraStatus.STATUS_UNDEFINED);
    }

    // Kick corresponding eventsManager
    eventsManager.cameraAdded(cid);

    // Initialize camera status
    initCameraStatus(false, cid);
  }

  /**
   * Kick after updating information for an existing camera. Forward the event to the internal EventManager object,
   * and also send camera status event in case of initializing camera status is changed.
   * 
   * @param cid camera id
   */
  protected void cameraUpdated(long cid) {
    // Update the camera to the status table
    synchronized (statusTable) {
      statusTable.put(new Long(cid), CameraStatus.STATUS_UNDEFINED);
    }

    // Kick corresponding eventsManager
    eventsManager.cameraUpdated(cid);

    // Initialize camera status
    initCameraStatus(false, cid);
  }

  /**
   * Kick after removing an existing camera. Remove the camera from the status table and, if it was there,
   * forward the event to the internal EventManager object.
   * 
   * @param cid camera id
   */
  protected void cameraRemoved(long cid) {
    CameraStatus status = null;

    synchronized (statusTable) {
      // A camera that is not in the table causes no removal event.
      status = statusTable.remove(new Long(cid));
    }
    // Send event only if the camera was in the status table
    if (status != null) {
      eventsManager.cameraRemoved(cid);
    }
  }

  /**
   * Kick to initialize camera status when a driver was added. Add to the camera to the status table with status
   *   STATUS_UNDEFINED. Also, initialize the camera status (asynchronous), that may change camera status event.
   *       
   * @param cid camera id
   */
  protected void cameraDriverAdded(long cid) {
    // Add the camera to the status table
    synchronized (statusTable) {
      statusTable.put(new Long(cid), CameraStatus.STATUS_UNDEFINED);
    }

    // Initialize camera status
    initCameraStatus(false, cid);
  }

  /**
   * Kick when a driver was removed. Set the camera status to STATUS_NO_DRIVER, 
   * that may change camera status event.
   *         
   * @param cid camera id
   */
  protected void cameraDriverRemoved(long cid) {
    CameraStatus status = CameraStatus.STATUS_NO_DRIVER;

    // Setup new camera status
    setCameraStatus(cid, status);
  }

  /**
   * Internal method (used by clients of the status manager) for setup new camera status. Update the status table
   * with the given camera status. Send camera status event with info about error code and cause (if necessary). 
   * 
   * @param cid the camera id
   * @param status new camera status
   */
  protected synchronized void setCameraStatus(long cid, CameraStatus status) {
	// A camera that is not in the table is ignored, so a late check cannot bring a removed camera
	// back.
	if(!running)
		return;
    // get cameraID
    Long cid1 = new Long(cid);
    CameraStatus oldStatus = null;

    synchronized (statusTable) {
      // get old status
      oldStatus = statusTable.get(cid1);
      if (oldStatus == null) {
        // the camera is removed
        return;
      }

      // update new status
      statusTable.put(cid1, status);
    }

    synchronized (currentStatusInitList) {
      // in any case try to remove cameraID from the thread list
      currentStatusInitList.remove(new Long(cid));
    }

    // if status has changed - send event
    if (!oldStatus.equals(status)) {
      Logger.info("[CameraStatusManager] Status changed. CameraId: " + cid + " Status: " + oldStatus.getStatus() + " ==> " + status.getStatus() + ", error: " + status.getErrCode() + ", cause: " + status.getCause(), null);

      // send camera status event
      if (eventsManager != null) {
        eventsManager.cameraStatusUpdated(cid, status.getStatus(), status.getErrCode(), status.getCause());
      }
    }
  }

  /**
   * Sends event when camera control is added.
   * 
   * @param cid camera id
   * @param cameraControlClass the camera control class
   */
  protected void cameraControlAdded(long cid, Class<?> cameraControlClass) {
    if (eventsManager != null) {
      eventsManager.cameraControlsUpdated(cid, CAMERA_CONTROL_ADDED, cameraControlClass);
    }
  }

  /**
   * Sends event when camera control is removed.
   * 
   * @param cid camera id
   * @param cameraControlClass the camera control class
   */
  protected void cameraControlRemoved(long cid, Class<?> cameraControlClass) {
    if (eventsManager != null) {
      eventsManager.cameraControlsUpdated(cid, CAMERA_CONTROL_REMOVED, cameraControlClass);
    }
  }

  /**
   * Kick when timer event occurred. Check for each configured camera if there has been changes in the current 
   * camera status (and send corresponding event). 
   * 
   * @param timer timer id
   */
  public void timer(int timer) {
    // Check cameras status
    checkCamerasStatus();
    
    // Re-execute timer
    addTimer();
  }

  /**
   * Kick when a Timer service has been registered. Save the timer service reference and add
   * the status timer.
   * 
   * @param ref the service reference of the registered service
   * 
   * @return the safe reference
   */
  public Timer addingService(ServiceReference<Timer> ref) {
    // Get & save timer service reference
    timerService = bc.getService(ref);

    // Add registered Timer status task
    addTimer();

    return timerService;
  }

  /**
   * Kick when a Timer service is modified.
   * 
   * @param ref the service reference of the modified service
   * @param service the safe reference for the modified service
   */
  public void modifiedService(ServiceReference<Timer> ref, Timer service) {
  }

  /**
   * Kick when a Timer service has been unregistered. Remove the status timer and nullifies
   * the reference to the timer service.
   * 
   * @param ref the service reference of the unregistered service
   * @param service the safe reference for the unregistered service
   */
  public void removedService(ServiceReference<Timer> ref, Timer service) {
    // Remove registered Times status task
    removeTimer();

    // Nullify timer service reference
    timerService = null;
  }

  /**
   * Add a cyclic timer if the Timer service is available and the poll interval is positive.
   */
  private void addTimer() {
    // A poll interval of zero or less turns polling off. The interval is in seconds, so 30 gives
    // 30000 ms.
    if (timerService != null) {
      if (pollInterval > 0) {
        // 1 is the cyclic timer flag
        timerService.addNotifyListener(this, 1, 0, pollInterval * 1000, 0);
      }
    }
  }

  /**
   * Remove the status timer listener.
   */
  private void removeTimer() {
    if (timerService != null) {
    	// Cancel the timer notifyListener
    	timerService.removeListener(this, 0);
    }
  }

  /**
   * Check cameras status. Get IDs of all the configured cameras and run initCameraStatus for each of them.
   */
  private void checkCamerasStatus() {
    try {
      if (!running)
        return;
      long[] ids = manager.getCameraIDs(null);
      for (int i = 0; i < ids.length; i++) {
        // Initialize camera status
        initCameraStatus(false, ids[i]);
      }
    } catch (Exception e) {
      Logger.error("[StatusManager] Exception checking cameras status.", e);
    }
  }

  /**
   * Invoke status refresh (privileged) for the given camera.
   * 
   * @param cid the camera id
   */
  private void handleCameraStatus(long cid) {
    try {
      PrivilegedRunner.doPrivileged(null, this, STATUS, new Long(cid));
    } catch (Exception e) {
      Logger.error("[StatusManager] Exception handling cameras status.", e);
    }
  }

  /**
   * Invoke privileged StatusManager method for updating cameras status.
   * 
   * @param id unique number for identifying different privileged tasks - in order to properly distinguish different calls
   *          to this dispatcher
   * @param p1 the first parameter/argument of the called method
   * @param p2 the second parameter/argument of the called method
   * @param p3 the third parameter/argument of the called method
   * @param p4 the fourth parameter/argument of the called method
   * 
   * @return null
   * 
   * @throws Exception
   */
  public Object dispatchPrivileged(int id, Object p1, Object p2, Object p3, Object p4) throws Exception {
    switch (id) {
      case STATUS:
        handleCameraStatus0(((Long)p1).longValue());
        break;
    }

    return null;
  }

  /**
   * The privileged method used to update camera status. If this camera is not already being checked, try to get
   * the camera status (isConnected()). Update the corresponding camera status by calling
   * method setCameraStatus().
   * 
   * @param cid the camera id
   */
  private void handleCameraStatus0(long cid) {
    // check if operational
    if (!running)
      return;
    
    // get cameraID
    Long cid1 = new Long(cid);

    synchronized (currentStatusInitList) {
      // if currently in the thread list - do nothing
      if (currentStatusInitList.contains(cid1)) {
        // A check for this camera is still running, so this request is dropped.
        return;
      }

      // if not in the list - add cameraID in the thread list
      currentStatusInitList.add(cid1);
    }

    // Create camera status object
    Integer status = null;
    CameraStatus camStatus = null;
    try {
      // check whether camera is connected
      Camera camera = manager.getCameraInternal(cid);
      if (camera != null) {
        boolean online = camera.isConnected();
        status = online ? CAMERA_STATUS_ONLINE : CAMERA_STATUS_OFFLINE;
      } else {
        status = CAMERA_STATUS_UNDEFINED;
      }
      camStatus = new CameraStatus(status, 0, null);

    } catch (CameraException cex) {
      if (Logger.isDebugOn())
        Logger.debug("[StatusManager] CameraException in camera.isConnected. CameraID: " + cid + " Error: " + cex.getCode() + " Reason: " + cex.getMessage(), cex);
      int code = cex.getCode();

      // Codes 6 and 10 mean offline, 7 means no driver, and every other code means error.
      switch (code) {
        case 6:
        case 10:
          status = CAMERA_STATUS_OFFLINE;
          break;

        case 7:
          status = CAMERA_STATUS_NO_DRIVER;
          break;

        default:
          status = CAMERA_STATUS_ERROR;
      }

      camStatus = new CameraStatus(status, code, cex.getMessage());

    } catch (Exception ex) {
      if (Logger.isDebugOn())
        Logger.debug("[StatusManager] Exception in in camera.isConnected. CameraID: " + cid + " Reason: " + ex.getMessage(), ex);

      status = CAMERA_STATUS_ERROR;

      camStatus = new CameraStatus(status, 0, ex.getMessage());
    }

    // Setup new camera status
    setCameraStatus(cid, camStatus);
  }

  protected CameraStatus getCurrentCameraStatus(long cid) {
    // Reads the table without the lock, and gives null for an unknown camera.
    return statusTable.get(new Long(cid));
  }

  /**
   * Initialize camera status
   * 
   * @param sync whether to get status synchronous or asynchronous
   * @param cid the camera id
   */
  private void initCameraStatus(boolean sync, final long cid) {
    if (sync)
      // Get status synchronous
      handleCameraStatus(cid);
    else {
      // Get status asynchronous
      Runnable r = new Runnable() {
        public void run() {
          handleCameraStatus(cid);
        }
      };
      // Each check runs on its own new thread, one per camera for every poll.
      executeRunnable("CameraStatusManager. Camera id:" + cid, r);
    }

  }

  /**
   * Execute a runnable in new thread
   * 
   * @param name thread name
   * @param r runnable object to be executed in a separate thread
   */
  private void executeRunnable(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.start();
  }
}
