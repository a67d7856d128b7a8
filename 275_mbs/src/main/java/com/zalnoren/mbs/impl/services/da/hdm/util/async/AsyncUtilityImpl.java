package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.hdm.common.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.impl.services.da.hdm.util.SecurityImpl;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.HomeDeviceEventConstants;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.mbs.services.hdm.util.async.DCOOperationAsyncRequest;
import com.zalnoren.mbs.services.hdm.util.async.GetDCOPropertyAsyncRequest;
import com.zalnoren.mbs.services.hdm.util.async.SetDCOPropertyAsyncRequest;
import com.zalnoren.mbs.services.hdm.util.async.SetZoneDCOPropertyAsyncRequest;
import com.zalnoren.mbs.services.hdm.util.async.ZoneDCOOperationAsyncRequest;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The implementation of the AsyncUtility service.
 */
public class AsyncUtilityImpl implements EventHandler, HomeDeviceEventConstants{
  private static final String EVENT_HANDLER_SYS_PROPERTY_NAME = "hdm.events.handlerPriority";
  
  private static ServiceRegistration dcoReg;
  private static ServiceRegistration devRemoveReg;
  private static ServiceRegistration devStatusReg;
  private static ServiceRegistration zoneReg;
  
  static HomeDeviceAdmin hdm;
  static HashMap queuesMap;
  static HashMap sleepMap;
  static CancelAsyncRequestQueue cancelRequestsQueue;
  static EmptyZoneRequestQueue emptyZoneRequestsQueue;
  static Object asyncLock = new Object();
  /**
   * Starts true so that the first open() call does the setup; open() only sets it to false as its
   * last step, and close() sets it back to true before anything is torn down.
   */
  static boolean isClosed = true;
  static HomeDevicePropertiesPool devicePropertiesPool;
  static AsyncConfigManagedServiceImpl configManagedServiceImpl;
  static AsyncBlacklistServiceFactoryImpl blacklistServiceFactoryImpl;
  private static ServiceTracker<Timer, Timer> timerTracker;
  private static ServiceTracker<ThreadPoolManager, ThreadPoolManager> threadPoolTracker;
  private static TimerManager timerManager;
  
  public static void open(BundleContext bc, HomeDeviceAdmin hdm){
    // This is assigned before the lock and before the isClosed check, so a second open() on an
    // already opened utility still replaces the admin service it uses.
    AsyncUtilityImpl.hdm = hdm;
    
    synchronized(asyncLock){
      if(!isClosed){
        return;
      }
      
      try{
        threadPoolTracker = new ServiceTracker<ThreadPoolManager, ThreadPoolManager>(bc, ThreadPoolManager.class.getName(), null);
        threadPoolTracker.open();
        timerTracker = new ServiceTracker<Timer, Timer>(bc, Timer.class.getName(), null);
        timerTracker.open();
        ThreadPoolManager threadPoolManager = getThreadPoolManager();
        Timer timer = getTimer();
        // With no thread pool service there is no timer manager, and getTimerManager() returns
        // null until the next open(). A missing Timer does not stop the manager from being
        // created.
        timerManager = threadPoolManager == null ? null : new TimerManager(threadPoolManager, timer);
        configManagedServiceImpl = new AsyncConfigManagedServiceImpl(bc);
        blacklistServiceFactoryImpl = new AsyncBlacklistServiceFactoryImpl(bc);
      }catch(IllegalStateException e){
        if(Log.getDebugAsync()){
          Log.debugAsync(e.getMessage(), e);
        }
        return;
      }

      devicePropertiesPool = new HomeDevicePropertiesPool(new ClassArrayPool());
      
      // These maps are keyed by device UID. They are only read or changed while asyncLock is held,
      // and they are null whenever the utility is closed.
      queuesMap = new HashMap(8, 1f);
      sleepMap = new HashMap(8, 1f);
      cancelRequestsQueue = new CancelAsyncRequestQueue();
      emptyZoneRequestsQueue = new EmptyZoneRequestQueue();
      
      // Open the element pool before the event handlers are registered, since a handler can create
      // request elements as soon as it is registered.
      RequestElement.open();
      
      // Registration happens before isClosed becomes false, so an event delivered in between is
      // ignored by the handlers' isClosed checks.
      registerEventHandlers();
      
      isClosed = false;
    }
    
    if(Log.getDebugAsync()){
      Log.debugAsync("Async utility is opened");
    }
  }
  
  /**
   * Registers four handler instances, each with its own topics and filter, and all of them go to
   * handleEvent. Without a bundle context nothing is registered and no events arrive.
   */
  private static void registerEventHandlers(){
    BundleContext bc = Activator.bc;
    if(bc == null){
      return;
    }
    
    try{
      Integer priority = new Integer(Activator.getEventHandlerPriority(EVENT_HANDLER_SYS_PROPERTY_NAME, 1));
      
      Hashtable props = new Hashtable(3, 1f);
      // Only WakeUp device class objects pass the filter, so the DCO handlers can assume that the
      // class in the event is WakeUp.
      props.put("event.topics", new String[]{"com/zalnoren/mbs/services/hdm/dco_added", "com/zalnoren/mbs/services/hdm/dco_removed", "com/zalnoren/mbs/services/hdm/dco_property_changed"});
      props.put("event.filter", "(event.device.class=com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp)");
      props.put("mbs.events.handlerPriority", priority);
      dcoReg = bc.registerService(EventHandler.class.getName(), new AsyncUtilityImpl(), props);
      
      props = new Hashtable(1, 1f);
      props.put("event.topics", new String[]{"com/zalnoren/mbs/services/hdm/home_device_removed"});
      devRemoveReg = bc.registerService(EventHandler.class.getName(), new AsyncUtilityImpl(), props);
      
      props = new Hashtable(1, 1f);
      props.put("event.topics", "com/zalnoren/mbs/services/hdm/zones/home_zone_device_removed");
      zoneReg = bc.registerService(EventHandler.class.getName(), new AsyncUtilityImpl(), props);

      props = new Hashtable(3, 1f);
      props.put("event.topics", "com/zalnoren/mbs/services/hdm/home_device_property_changed");
      // The handler receives status=1 (wake up) events for WakeUp devices and UID changes for any
      // device. handleEventSecure tells the two apart by the property name.
      props.put("event.filter", "(|(&(device.classes=com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp)(event.home.device.property.name=status)(event.home.device.property.value=1))(event.home.device.property.name=UID))");
      props.put("mbs.events.handlerPriority", priority);
      devStatusReg = bc.registerService(EventHandler.class.getName(), new AsyncUtilityImpl(), props);
    }catch(IllegalStateException e){
      if(Log.getDebugAsync()){
        Log.debugAsync(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Runs the job on the pool when one is tracked, and on a new thread otherwise, so the job always
   * runs.
   */
  public static void executeThread(Runnable job, String threadName){
    ThreadPoolManager threadPool = getThreadPoolManager();
    if(threadPool != null){
      threadPool.execute(job, threadName);
    }else{
      new Thread(job, threadName).start();
    }
  }
  
  private static ThreadPoolManager getThreadPoolManager(){
    // The field is read into a local first, since close() can set it to null at the same time.
    ServiceTracker<ThreadPoolManager, ThreadPoolManager> tracker = threadPoolTracker;
    if(tracker == null){
      return null;
    }
    synchronized(tracker){
      return tracker.getService();
    }
  }
  
  private static Timer getTimer(){
    ServiceTracker<Timer, Timer> tracker = timerTracker;
    if(tracker == null){
      return null;
    }
    synchronized(tracker){
      return tracker.getService();
    }
  }
  
  public static TimerManager getTimerManager(){
    return timerManager;
  }
  
  /**
   * The timeToLive value is logged only as whether it is positive. Zero passes the validation,
   * while a negative value is rejected.
   */
  public static GetDCOPropertyAsyncRequest getDCOProperty(AsyncCallback callback, HomeDevice device, String deviceClass, String property, long timeToLive){
    if(Log.getDebugAsync()){
      String deviceUID = device == null ? null : device.getUID();
      Log.debugAsync("The AsyncUtility.getDCOProperty is invoked with callback " + callback + ", device " + deviceUID + ", device class " + deviceClass + ", property " + property + ", timeToLive " + (timeToLive > 0));
    }
    
    checkDCOParameters(device, deviceClass, timeToLive);
    
    // Only get requests require a callback. Set and operation requests accept null, and when such
    // a request is canceled, cancelAsyncRequest sends no notification.
    if(callback == null){
      Activator.throwIllegalArgumentException("The callback is null", Log.ASYNC);
    }

    if(property == null){
      Activator.throwIllegalArgumentException("The property is null", Log.ASYNC);
    }else if(property.length() == 0){
      Activator.throwIllegalArgumentException("The property is empty string", Log.ASYNC);
    }
    
    GetPropertyRequestImpl request = new GetPropertyRequestImpl(device, deviceClass, property, timeToLive);
    addDCORequest(request, callback, device);
    return request;
  }
  
  public static SetDCOPropertyAsyncRequest setDCOProperty(
      AsyncCallback callback, HomeDevice device, String deviceClass, String property, Object value, long timeToLive){
    if(Log.getDebugAsync()){
      String deviceUID = device == null ? null : device.getUID();
      Log.debugAsync("The AsyncDCO.setProperty is invoked with callback " + callback + ", device " + deviceUID + ", device class " + deviceClass + ", property " + property + ", value " + value);
    }
    
    checkDCOParameters(device, deviceClass, timeToLive);
    
    if(property == null){
      Activator.throwIllegalArgumentException("The property is null", Log.ASYNC);
    }else if(property.length() == 0){
      Activator.throwIllegalArgumentException("The property is empty string", Log.ASYNC);
    }
    
    // The caller's security context is captured here, on the caller's thread, so the request can
    // later run under it on a queue thread. It is null when security is off.
    AccessControlContext context = getAccessControlContext();
    SetPropertyRequestImpl request = new SetPropertyRequestImpl(device, deviceClass, property, value, timeToLive, context);
    addDCORequest(request, callback, device);
    return request;
  }
  
  public static DCOOperationAsyncRequest invokeDCOOperation(
      AsyncCallback callback, HomeDevice device, String deviceClass, String operation, Object[] params, long timeToLive){
    if(Log.getDebugAsync()){
      String deviceUID = device == null ? null : device.getUID();
      Log.debugAsync("The AsyncUtility.invokeDCOOperation is invoked with callback " + callback + ", device " + deviceUID + ", device class " + deviceClass + ", operation " + operation + ", value " + CommonUtility.arrayToString(params));
    }
    checkDCOParameters(device, deviceClass, timeToLive);
    
    if(operation == null){
      Activator.throwIllegalArgumentException("The operation is null", Log.ASYNC);
    }else if(operation.length() == 0){
      Activator.throwIllegalArgumentException("The operation is empty string", Log.ASYNC);
    }
    
    AccessControlContext context = getAccessControlContext();
    OperationRequestImpl request = new OperationRequestImpl(device, deviceClass, operation, params, timeToLive, context);
    addDCORequest(request, callback, device);
    return request;
  }
  
  public static SetZoneDCOPropertyAsyncRequest setZoneDCOProperty(
      AsyncCallback callback, HomeZone zone, String deviceClass, String property, Object value, long timeToLive, boolean includeChildZones){
    String zoneUID = zone != null ? zone.getUID() : null;
    if(Log.getDebugAsync()){
      Log.debugAsync("The AsyncUtility.setZoneDCOProperty is invoked with callback " + callback + ", zone " + zoneUID + ", device class " + deviceClass + ", property " + property + ", value " + value);
    }
    
    checkZoneParameters(zone, deviceClass, timeToLive);
    
    if(property == null){
      Activator.throwIllegalArgumentException("The property is null", Log.ASYNC);
    }else if(property.length() == 0){
      Activator.throwIllegalArgumentException("The property is empty string", Log.ASYNC);
    }
    
    AccessControlContext context = getAccessControlContext();
    SetZoneRequestImpl request = new SetZoneRequestImpl(zone, deviceClass, property, value, timeToLive, includeChildZones, context);
    addZoneRequest(request, callback, zone, deviceClass, includeChildZones);
    return request;
  }
  
  public static ZoneDCOOperationAsyncRequest invokeZoneDCOOperation(
      AsyncCallback callback, HomeZone zone, String deviceClass, String operation, Object[] params, long timeToLive, boolean includeChildZones){
    String zoneUID = zone != null ? zone.getUID() : null;
    if(Log.getDebugAsync()){
      Log.debugAsync("The AsyncUtility.invokeZoneDCOOperation is invoked with callback " + callback + ", zone " + zoneUID + ", device class " + deviceClass + ", operation " + operation + ", parameters " + CommonUtility.arrayToString(params));
    }
    
    checkZoneParameters(zone, deviceClass, timeToLive);
    
    if(operation == null){
      Activator.throwIllegalArgumentException("The operation is null", Log.ASYNC);
    }else if(operation.length() == 0){
      Activator.throwIllegalArgumentException("The operation is empty string", Log.ASYNC);
    }
    
    AccessControlContext context = getAccessControlContext();
    ZoneOperationRequestImpl request = new ZoneOperationRequestImpl(zone, deviceClass, operation, params, timeToLive, includeChildZones, context);
    addZoneRequest(request, callback, zone, deviceClass, includeChildZones);
    return request;
  }
  
  public static void removeRequests(AsyncCallback callback){
    if(Log.getDebugAsync()){
      Log.debugAsync("The AsyncUtility.removeRequests is invoked with callback : " + callback);
    }
    if(callback == null){
      Activator.throwIllegalArgumentException("The callback is null", Log.ASYNC);
    }
    
    // The queues are copied while the lock is held and processed after it is released, so
    // callbacks from removeRequests never run while asyncLock is held.
    int size;
    ArrayList deviceQueues;
    
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed");
        }
        return;
      }
    
      if(queuesMap == null || queuesMap.isEmpty()){
        return;
      }

      size = queuesMap.size();
      
      deviceQueues = getAllRequestsQueues(size);
    }
    
    for(int i = 0; i < size; i++){
      AsyncRequestQueue queue = (AsyncRequestQueue)deviceQueues.get(i);
      if(queue != null){
        // The removal code 2 is passed to the queue for these requests. Closing uses 4 and device
        // removal uses 5.
        queue.removeRequests(callback, 2);
      }
    }
  }
  
  private static void checkDCOParameters(HomeDevice device, String deviceClass, long timeToLive){
    if(device == null){
      Activator.throwIllegalArgumentException("The device is null", Log.ASYNC);
    }
    
    if(deviceClass == null){
      Activator.throwIllegalArgumentException("The deviceClass is null", Log.ASYNC);
    }
    
    if(timeToLive < 0){
      Activator.throwIllegalArgumentException("The time-to-live period can not be negative", Log.ASYNC);
    }
  }
  
  private static void checkZoneParameters(HomeZone zone, String deviceClass, long timeToLive){
    if(zone == null){
      Activator.throwIllegalArgumentException("The zone is null", Log.ASYNC);
    }
    
    if(deviceClass == null){
      Activator.throwIllegalArgumentException("The deviceClass is null", Log.ASYNC);
    }
    
    if(timeToLive < 0){
      Activator.throwIllegalArgumentException("The time-to-live period can not be negative", Log.ASYNC);
    }
  }
  
  /**
   * When security is on, the add goes through SecurityImpl.privileged with code 5, and it is
   * expected to end in addDCORequestSecure.
   */
  private static void addDCORequest(BaseRequest request, AsyncCallback callback, HomeDevice device){
    if(SecurityImpl.hasSecurity()){
      SecurityImpl.privileged(SecurityImpl.ADD_DCO_REQUEST, request, callback, device);
      return;
    }
    
    addDCORequestSecure(request, callback, device);
  }
  
  public static void addDCORequestSecure(BaseRequest request, AsyncCallback callback, HomeDevice device){
    AsyncRequestQueue queue;
    RequestElement element;
    
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed");
        }
        // A request added after close() is not lost silently; it is canceled with code 4, which is
        // the same code close() uses for the queues it closes.
        cancelAsyncRequest(request, callback, 4);
        return;
      }
      
      // The queue and element are taken under the lock, but the element is added after the lock is
      // released, so the queue's own work does not run while asyncLock is held.
      queue = createAsyncRequestQueue(device);
      element = createRequestElement(request, callback);
    }
    
    queue.addRequestElement(element);
  }
  
  private static void addZoneRequest(ZoneRequest request, AsyncCallback callback, HomeZone zone, String deviceClass, boolean includeChildZones){
    if(SecurityImpl.hasSecurity()){
      SecurityImpl.privileged(null, SecurityImpl.ADD_ZONE_DCO_REQUEST, request, callback, zone, deviceClass,
          includeChildZones ? Boolean.TRUE : Boolean.FALSE);
      return;
    }
    
    addZoneRequestSecure(request, callback, zone, deviceClass, includeChildZones);
  }
  
  /**
   * Adds the specified {@link ZoneRequest} to the corresponding request queue
   * for every HomeDevice with the deviceClass device class from the specified HomeZone.
   * Also sets the array of HomeDevices to operate on to the specified {@link ZoneRequest}
   * @param zoneRequest the zoneRequest to create {@link RequestElement}s and be
   * added to the corresponding RequestQueues
   * @param callback the callback for the specified zoneRequest
   * @param zone the zone from which to take all HomeDevices for device class deviceClass
   * @param deviceClass device class for the HomeDevices in the specified zone
   * @param includeChildZones boolean flag whether to iterate over the HomeDevices
   * from the subzones of the specified zone with the corresponding device class deviceClass
   * @see ZoneRequest
   * @see AsyncRequestQueue
   */
  public static void addZoneRequestSecure(ZoneRequest zoneRequest, AsyncCallback callback,
      HomeZone zone, String deviceClass, boolean includeChildZones){
    // get the devices to operate on for the zone request
    HomeDevice[] devices = getHomeZoneDevices(zone, deviceClass, includeChildZones);
    // A zone with no matching devices does not fail the request. The request is parked in the
    // empty zone queue, or canceled if the utility is closed.
    if(devices == null){
      if(Log.getDebugAsync()){
        Log.debugAsync("Home zone with uid : " + zone.getUID() + " has no home devices with device class : " + deviceClass);
      }
      // if there are no devices from the specified home zone add the request to the empty zones queue
      EmptyZoneRequestQueue emptyZoneRequestQueue = emptyZoneRequestsQueue;
      // if the async utility is closed, cancel the request
      if(emptyZoneRequestQueue == null){
        if(Log.getDebugAsync()){
          Log.debugAsync("Async utility is closed. The async request '" 
              + zoneRequest.getDebugInfo() + "' for empty zone will be removed");
        }
        cancelAsyncRequest(zoneRequest, callback, 4);
      }else{
        emptyZoneRequestQueue.addRequest(zoneRequest, callback);
      }
      return;
    }
    
    // create and add RequestElements to the request queues
    AsyncRequestQueue[] queues = null;
    RequestElement[] requestElements = null;
    boolean toCancelRequest = false;
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("Async utility is closed");
        }
        toCancelRequest = true;
      }else{
        queues = new AsyncRequestQueue[devices.length];
        requestElements = new RequestElement[devices.length];
        // Every element of the zone request shares this one request object, and it is given the
        // full device list before any element is queued.
        zoneRequest.setHomeDevices(devices);
        // prepare every element and queue of the zone request
        for(int i = 0; i < devices.length; i++){
          requestElements[i] = createRequestElement(zoneRequest, callback);
          queues[i] = createAsyncRequestQueue(devices[i]);
        }
      }
    }
    
    // The cancellation is done outside the lock, like every other callback notification.
    if(toCancelRequest){
      cancelAsyncRequest(zoneRequest, callback, 4);
      return;
    }
    
    // The elements are queued only after all of them have been prepared, so the request is either
    // fully prepared or canceled. Adding to the queues is still not atomic across devices.
    for(int i = 0; i < devices.length; i++){
      queues[i].addRequestElement(requestElements[i]);
    }
  }

  /**
   * The caller must hold asyncLock. The list has exactly size entries, which matches the caller's
   * loop bound.
   */
  private static ArrayList getAllRequestsQueues(int size){
    ArrayList deviceQueues = new ArrayList(size);
    Iterator it = queuesMap.values().iterator();
    while(it.hasNext()){
      deviceQueues.add(it.next());
    }
    return deviceQueues;
  }
  
  /**
   * Creates a RequestElement object from the pool.
   * Initializes the RequestElement with the specified request and callback.
   * @param request the request to be executed - {@link BaseRequest} 
   * @param callback the callback for the request
   * @return the created RequestElement object 
   */
  private static RequestElement createRequestElement(BaseRequest request, AsyncCallback callback){
    RequestElement element = RequestElement.getElement();
    element.initRequestElement(request, callback);
    return element;
  }
  
  /**
   * Returns the corresponding AsyncRequestQueue from the requests queues map for the specified device.
   * Creates a new AsyncRequestQueue if there is no queue for this device.
   * @param device the device to be used to get AsyncRequestQueue for it
   * @return the corresponding AsyncRequestQueue for the specified device
   */
  private static AsyncRequestQueue createAsyncRequestQueue(HomeDevice device){
    // The caller must hold asyncLock. There is at most one queue per UID, and the queue's
    // constructor receives the force-all-requests setting in effect at the time the queue is
    // created.
    String deviceUID = device.getUID();
    AsyncRequestQueue queue = (AsyncRequestQueue)queuesMap.get(deviceUID);
    if(queue == null){
      queue = new AsyncRequestQueue(device, Activator.hasToForceAllRequests());
      queuesMap.put(deviceUID, queue);
    }
    return queue;
  }
  
  /**
   * The caller must hold asyncLock, since sleepMap is unsynchronized and is null after close().
   */
  public static SleepData createSleepData(HomeDevice device){
    String deviceUID = device.getUID();
    SleepData data = (SleepData)sleepMap.get(deviceUID);
    if(data == null){
      data = new SleepData();
      sleepMap.put(deviceUID, data);
    }
    
    return data;
  }
  
  /**
   * Returns all HomeDevices from the specified HomeZone with device class deviceClass.
   * @param zone the HomeZone to get all HomeDevice(s) for device class deviceClass
   * @param deviceClass the device class for the HomeDevice(s) from the specified zone
   * @param includeChildZones boolean flag whether to iterate over the HomeDevices
   * from the subzones of the specified zone with the corresponding device class deviceClass
   * @return an array with all HomeDevice(s) for the specified zone which implement the device class
   * or <code>null</code> if there are no such devices
   */
  private static HomeDevice[] getHomeZoneDevices(HomeZone zone, String deviceClass, boolean includeChildZones){
    HomeDevice[] devices = null;
    // For example, deviceClass "a.B" gives the filter "(device.classes=a.B)". A class name that
    // makes the filter invalid is handled as if the zone had no devices.
    String filter = "(device.classes=" + deviceClass + ')';
    try{
      devices = zone.getDevices(filter, includeChildZones);
    }catch(InvalidSyntaxException e){
      // ignored - no devices are returned
    }
    return devices;
  }
  
  public void handleEvent(Event event){
    if(SecurityImpl.hasSecurity()){
      SecurityImpl.privileged(SecurityImpl.EVENT_HANDLER_ASYNC_UTIL, event);
      return;
    }
    
    handleEventSecure(event);
  }
  
  public static void handleEventSecure(Event event){
    String topic = event.getTopic();
    // Zone events are checked first because their device UID is stored under
    // "event.home.device.uid" rather than "UID".
    if(topic.equals("com/zalnoren/mbs/services/hdm/zones/home_zone_device_removed")){
      handleHomeZoneDeviceRemoved(event);
      return;
    }
    
    String deviceUID = (String)event.getProperty("UID");
    if(topic.equals("com/zalnoren/mbs/services/hdm/dco_property_changed")){
      handleDCOPropertyChanged(event, deviceUID);
    }else if(topic.equals("com/zalnoren/mbs/services/hdm/dco_added")){
      handleDCOAdded(event, deviceUID);
    }else if(topic.equals("com/zalnoren/mbs/services/hdm/dco_removed")){
      handleDCORemoved(deviceUID);
    }else if(topic.equals("com/zalnoren/mbs/services/hdm/home_device_property_changed")){
      String deviceProp = (String)event.getProperty("event.home.device.property.name");
      // The registered filter lets this topic through only for name=UID, or for status=1 on a
      // WakeUp device. Anything that is not a UID change is therefore a wake up.
      if(deviceProp.equals("UID")){
        handleDeviceUIDChanged(event, deviceUID);
      }else{
        handleDeviceStatusChanged(event, deviceUID);
      }
    }else if(topic.equals("com/zalnoren/mbs/services/hdm/home_device_removed")){
      handleHomeDeviceRemoved(deviceUID);
    }
  }

  private static void handleHomeZoneDeviceRemoved(Event event){
    String deviceUID = (String)event.getProperty("event.home.device.uid");
    String zoneUID = (String)event.getProperty("uid");
    // if the home device is removed from system home zone do not remove the async zone requests
    if(zoneUID.equals("SYSTEM")){
      if(Log.getDebugAsync()){
        Log.debugAsync("Async zone requests will not be removed from the queue for device '" + deviceUID + "'. The home zone is the system home zone");
      }
      
      return;
    }
    
    if(Log.getDebugAsync()){
      Log.debugAsync("Remove async zone requests for device '" + deviceUID + "' and home zone '" + zoneUID + '\'');
    }
    
    // remove the async zone requests for the device from the queue
    homeDeviceRemoved(deviceUID, true);
  }
  
  /**
   * Handles the event com/zalnoren/mbs/services/hdm/home_device_property_changed
   * for property "UID" and updates the UID of the corresponding device request
   * queue and sleep data.
   * @param event the com/zalnoren/mbs/services/hdm/home_device_property_changed
   * event for property "UID" holding the new UID of the home device
   * @param oldUID the old UID of the home device - the UID before the
   * property was changed
   */
  private static void handleDeviceUIDChanged(Event event, String oldUID){
    String newUID = (String)event.getProperty("event.home.device.property.value");
    synchronized(asyncLock){
      // The closed state is only logged here and does not return, so a UID change can still move
      // entries while the maps are non-null.
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed");
        }
      }
      
      if(queuesMap == null){
        return;
      }
      
      // update UID for sleep data
      SleepData sleepData = (SleepData)sleepMap.remove(oldUID);
      if(sleepData != null){
        sleepMap.put(newUID, sleepData);
      }
      
      // update UID for async queue
      AsyncRequestQueue queue = (AsyncRequestQueue)queuesMap.remove(oldUID);
      if(queue == null){
        // if there is no such queue for this device just return
        return;
      }
      if(Log.getDebugAsync()){
        Log.debugAsync("The device uid is changed from " + oldUID + " to " + newUID + " and the device queue is updated");
      }
      // change the UID from old to new of the request queue
      queuesMap.put(newUID, queue);
    }
  }
  
  /**
   * Handles the event for the device property status=1 (wake up) by awaking
   * the request queue of the device, if there is one.
   * @param event the event for the device property status=1
   * @param deviceUID the UID of the device which status is 1 (wake up)
   */
  public static void handleDeviceStatusChanged(Event event, String deviceUID){
    if(Log.getDebugAsync()){
      Log.debugAsync("The event property is " + event.getProperty("event.home.device.property.name"));
    }
    AsyncRequestQueue queue;
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed");
        }
        return;
      }
      
      if(queuesMap == null){
        return;
      }
      
      queue = (AsyncRequestQueue)queuesMap.get(deviceUID);
    }
    
    if(queue != null){
      // The wake up happens outside the lock; queue.awake() is left to deal with the queue's own
      // state.
      queue.awake();
    }
  }
  
  /**
   * Home device is removed:
   * <bl>
   * <li>stops the corresponding device requests queue
   * <li>removes the device requests queue from the requests queues map
   * <li>removes the device sleep data object from the sleep data map
   * </bl>
   * @param deviceUID the UID of the removed home device
   */
  private static void handleHomeDeviceRemoved(String deviceUID) {
    homeDeviceRemoved(deviceUID, false);
  }
  
  /**
   * WakeUp device class object is removed - clear the WakeUp flag of the device
   * if it has no other WakeUp device class object.
   * @param deviceUID the UID of the home device
   */
  private static void handleDCORemoved(String deviceUID){
    HomeDevice device = getHomeDevice(deviceUID);
    if(device == null){
      return;
    }
    if(Log.getDebugAsync()){
      Log.debugAsync("WakeUp device class object is removed from home device '" + deviceUID + '\'');
    }
    // A device can have more than one WakeUp object, so the flag is cleared only when none are
    // left.
    boolean hasWakeUp = WakeUpUtility.hasWakeUp(device);
    // if the home device has other WakeUp device class object, do not do anything - just return
    if(hasWakeUp){
      return;
    }
    WakeUpUtility.setWakeUp(device, deviceUID, false);
  }
  
  /**
   * WakeUp device class object is added to the device - set the WakeUp flag to true.
   * @param event the event for the added DCO
   * @param deviceUID the UID of the WakeUp device to which the DCO is added
   */
  private static void handleDCOAdded(Event event, String deviceUID){
    HomeDevice device = getHomeDevice(deviceUID);
    if(device == null){
      return;
    }
    // Only the first device class in the event is examined.
    String deviceClass = ((String[])event.getProperty("event.device.class"))[0];
    // if the newly added device class object is not WakeUp do nothing
    DeviceClassObject dco = device.getDeviceClassObject(deviceClass);
    if(dco == null || !WakeUpUtility.isAwakeSupported(dco)){
      return;
    }
    // set the device as WakeUp
    WakeUpUtility.setWakeUp(device, deviceUID, true);
  }
  
  /**
   * Home device is removed:
   * <bl>
   * <li>stops the corresponding device requests queue
   * <li>removes the device requests queue from the requests queues map
   * <li>removes the device sleep data object from the sleep data map
   * </bl>
   * If the device is only removed from a home zone, just the home zone requests
   * are removed from its queue.
   * @param deviceUID the UID of the removed home device
   * @param isZoneDevice boolean flag that shows whether the HomeDevice is only
   * removed from a home zone
   */
  private static void homeDeviceRemoved(String deviceUID, boolean isZoneDevice) {
    AsyncRequestQueue queue;
    synchronized (asyncLock) {
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed");
        }
        return;
      }
      
      if(queuesMap == null){
        return;
      }

      if(isZoneDevice){
        // we only need to remove home zone device requests from the request queue of the removed home device
        queue = (AsyncRequestQueue)queuesMap.get(deviceUID);
      }else{
        // remove the queue of the removed home device from the queues map
        // as no more requests for this device will be queued
        queue = (AsyncRequestQueue)queuesMap.remove(deviceUID);
        // remove the sleep data for the removed home device
        sleepMap.remove(deviceUID);
      }
    }
    // The queue is closed or trimmed after the lock is released, so any callbacks run without
    // asyncLock held.
    if(queue != null){
      if(isZoneDevice){
        queue.removeHomeZoneDeviceRequests();
      }else{
        queue.close(5);
      }
    }
  }

  /**
   * @param uid the UID of the HomeDevice
   * @return the home device with the specified uid or <code>null</code> if there
   * is no such home device or the async utility is closed
   */
  public static HomeDevice getHomeDevice(String uid) {
    // A local copy is used because close() sets hdm to null.
    HomeDeviceAdmin hdm = AsyncUtilityImpl.hdm;
    return hdm == null ? null : hdm.getHomeDevice(uid);
  }
  
  /**
   * Handles the DCO property changed event with property "awake".
   * @param event the DCO property changed event
   * @param deviceUID the UID of the device of the WakeUp device class object
   */
  private static void handleDCOPropertyChanged(Event event, String deviceUID){
    // check the event property - if it is "awake"?
    if(event.getProperty("event.device.class.object.property.name").equals("awake")){
      HomeDevice device = getHomeDevice(deviceUID);
      if(device == null){
        return;
      }
      // The sleep state is kept per top-level parent, so awake events from child devices all share
      // one SleepData entry.
      device = getTopParentHomeDevice(device);
      deviceUID = device.getUID();
      
      SleepData sleepData;
      synchronized(asyncLock) {
        if(isClosed){
          return;
        }
        
        // create new sleep data object if there is no sleep data for the device
        sleepData = createSleepData(device);
        // mark the sleep data as awaking to block sending go to sleep to this
        // device
        sleepData.setAwaking(true);
        // the device is awake now, so go to sleep is not sent yet
        sleepData.setSendGoToSleep(false);
      }
      boolean hasRequestQueue;
      try{
        hasRequestQueue = WakeUpUtility.awake(device, deviceUID);
      }finally{
        // mark the sleep data as not awaking to allow sending a go to sleep to
        // this device
        sleepData.setAwaking(false);
      }
      
      // If there is a queue, it owns the awake device and decides whether to send go to sleep.
      if(hasRequestQueue){
        // the device request queue handles the awake device
        return;
      }
      
      // remove the sleep data for this device and send go to sleep if it is 
      // whitelisted only.
      synchronized(asyncLock) {
        if(isClosed){
          return;
        }
        sleepMap.remove(deviceUID);
      }
      // With no queue for the device, go to sleep is sent directly, but only when no blacklist
      // filter matches the device.
      if(isDeviceWhitelisted(device)){
        // execute in separate thread to be able to continue working with other 
        // events and devices
        String threadName = "HDM Util Force Go To Sleep Thread " + deviceUID;
        if(Log.getDebugAsync()){
          Log.debugAsync("The thread '" + threadName + "' is starting...");
        }
        executeThread(new ForceGoToSleepThread(device), threadName);
      }
    }
  }
  
  /**
   * Closes the AsyncRequestUtility service implementation object by closing the
   * device queues, nullifying the maps and unregistering the event handlers if
   * they are not closed.
   */
  public static void close(){
    if(Log.getDebugAsync()){
      Log.debugAsync("Async utility is closing");
    }
    
    synchronized(asyncLock){
      if(isClosed){
        return;
      }
      // This is set first, so any call that takes the lock afterwards sees the utility as closed.
      // The queues are then closed with code 4.
      isClosed = true;
      
      if(queuesMap != null){
        Iterator it = queuesMap.values().iterator();
        while(it.hasNext()){
          ((AsyncRequestQueue)it.next()).close(4);
        }
      }
      
      // nullify the async device queues map - the async lock is still held
      hdm = null;
      queuesMap = null;
      sleepMap = null;
      cancelRequestsQueue = null;
      emptyZoneRequestsQueue = null;
      devicePropertiesPool = null;
      
      RequestElement.close();
      
      try{
        // stop listening to events
        if(dcoReg != null){
          dcoReg.unregister();
          dcoReg = null;
        }
        if(devRemoveReg != null){
          devRemoveReg.unregister();
          devRemoveReg = null;
        }
        if(zoneReg != null){
          zoneReg.unregister();
          zoneReg = null;
        }
        if(devStatusReg != null){
          devStatusReg.unregister();
          devStatusReg = null;
        }
        if(configManagedServiceImpl != null){
          configManagedServiceImpl.close();
          configManagedServiceImpl = null;
        }
        if(blacklistServiceFactoryImpl != null){
          blacklistServiceFactoryImpl.close();
          blacklistServiceFactoryImpl = null;
        }
        if(threadPoolTracker != null){
          threadPoolTracker.close();
          threadPoolTracker = null;
        }
        if(timerTracker != null){
          timerTracker.close();
          timerTracker = null;
        }
      }catch(IllegalStateException e){
        if(Log.getDebugAsync()){
          Log.debugAsync(e.getMessage(), e);
        }
        dcoReg = null;
        devRemoveReg = null;
        devStatusReg = null;
        zoneReg = null;
        configManagedServiceImpl = null;
        blacklistServiceFactoryImpl = null;
        threadPoolTracker = null;
        timerTracker = null;
      }
    }
    
    if(Log.getDebugAsync()){
      Log.debugAsync("Async utility is closed");
    }
  }
  
  /**
   * Checks whether the specified device is whitelisted for <code>goToSleep</code>.
   * @param device the device to check whether it is whitelisted for goToSleep
   * @return <code>true</code> if the specified device is whitelisted for goToSleep
   * <code>false</code> otherwise
   */
  public static boolean isDeviceWhitelisted(HomeDevice device) {
    final String deviceUID = device.getUID();
    final String operation = "goToSleep";
    
    // If the factory is missing, or there are no configurations, or the utility is closed, the
    // device is treated as whitelisted and go to sleep is sent.
    AsyncBlacklistServiceFactoryImpl blacklistServiceFactoryImpl = AsyncUtilityImpl.blacklistServiceFactoryImpl;
    if(blacklistServiceFactoryImpl == null){
      if(Log.getDebugAsync()){
        Log.debugAsync("There is no Async Blacklist Devices Managed Service Factory service. The device '"
            + deviceUID + "' will not be blacklisted for '" + operation + "' operation");
      }
      
      return true;
    }
    
    Map blacklistConfigurations = blacklistServiceFactoryImpl.getBlacklistConfigurations();
    // The configurations map is locked while it is iterated, so that concurrent configuration
    // updates do not change it during the check.
    synchronized (blacklistConfigurations) {
      if(blacklistConfigurations.isEmpty()){
        if(Log.getDebugAsync()){
          Log.debugAsync("There are no Async Blacklist Devices OSGi configurations. The device '"
              + deviceUID + "' will not be blacklisted for '" + operation + "' operation");
        }
        
        return true;
      }
      
      HomeDevicePropertiesPool devicePropertiesPool = AsyncUtilityImpl.devicePropertiesPool;
      if(devicePropertiesPool == null){
        if(Log.getDebugAsync()){
          Log.debugAsync("The Async Utility is stopped. There is no HomeDevicePropertiesPool. The device '"
              + deviceUID + "' will not be blacklisted for '" + operation + "' operation");
        }
        // the async utility is stopped - the device is treated as not blacklisted
        return true;
      }
      HomeDeviceProperties deviceProperties = devicePropertiesPool.get(device);

      try{
        Iterator it = blacklistConfigurations.entrySet().iterator();
        while(it.hasNext()){
          Map.Entry entry = (Map.Entry)it.next();
          String pid = (String)entry.getKey();
          AsyncUtilityBlacklistConfiguration blacklistConfiguration = (AsyncUtilityBlacklistConfiguration)entry.getValue();
          Filter goToSleepFilter = blacklistConfiguration.getGoToSleepFilter();
          if(goToSleepFilter == null){
            continue;
          }

          boolean isDeviceBlacklisted = goToSleepFilter.matchCase(deviceProperties);
          if(isDeviceBlacklisted){
            if(Log.getDebugAsync()){
              Log.debugAsync("The blacklist devices LDAP filter for OSGi configuration with PID '" 
                  + pid + "' matches the device '" + device.getUID() + "' and will be blacklisted for '" 
                  + operation + "' operation. The operation will not be executed for the device after awake event");
            }
            
            return false;
          }
        }
      }finally{
        // The pooled properties object is released even when a filter match returns early.
        devicePropertiesPool.release(deviceProperties);
      }
      
      return true;
    }
  }
  
  /**
   * Cancels the execution of the specified request for the specified callback with
   * the specified code.
   * @param request the request - {@link BaseRequest} to cancel execution of
   * @param callback the callback to use in the notification
   * @param removeCode the code to use in the notification
   */
  public static void cancelAsyncRequest(BaseRequest request, AsyncCallback callback, int removeCode) {
    if(callback != null){
      CancelAsyncRequestQueue cancelAsyncRequestsQueue = cancelRequestsQueue;
      // After close() a temporary queue is created for this one call, so the callback is still
      // notified.
      if(cancelAsyncRequestsQueue == null){
        cancelAsyncRequestsQueue = new CancelAsyncRequestQueue();
      }
      cancelAsyncRequestsQueue.cancelRequest(request, callback, removeCode);
    }
  }
  
  /**
   * As in removeRequests, the queues are copied under the lock and then limited outside it.
   */
  public static void limitAsyncRequestQueues(){
    int size;
    ArrayList deviceQueues;
    
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed and the cancel async request queue will quit.");
        }
        return;
      }

      if(queuesMap == null || queuesMap.isEmpty()){
        return;
      }

      size = queuesMap.size();
      
      deviceQueues = getAllRequestsQueues(size);
    }
    
    for(int i = 0; i < size; i++){
      AsyncRequestQueue queue = (AsyncRequestQueue)deviceQueues.get(i);
      if(queue != null){
        queue.limitQueueRequests();
      }
    }
  }
  
  public static void removeAsyncRequestQueue(String deviceUID, AsyncRequestQueue queue){
    synchronized(asyncLock){
      if(isClosed){
        if(Log.getDebugAsync()){
          Log.debugAsync("The async utility is closed and async request queue for home device '" 
              + deviceUID + " will not be removed");
        }
        return;
      }
      
      if(queuesMap == null){
        return;
      }
      
      // remove the queue only if it is not replaced by another queue for the same UID
      AsyncRequestQueue currentQueue = (AsyncRequestQueue)queuesMap.get(deviceUID);
      if(currentQueue == queue){
        queuesMap.remove(deviceUID);
      }
      // remove the sleep data for this device
      sleepMap.remove(deviceUID);
    }
  }
  
  /**
   * Returns true at most once for each awake cycle. It sets the send flag, which the next awake
   * event clears, and it refuses while any queue of the device or its children is running.
   */
  public static boolean isMarkedToSendGoToSleep(HomeDevice device) {
    device = getTopParentHomeDevice(device);
    
    SleepData sleepData;
    synchronized(asyncLock) {
      if(isClosed){
        return false;
      }
      
      // if there is no SleepData with the specified UID
      sleepData = (SleepData)sleepMap.get(device.getUID());
      if(sleepData == null){
        if(Log.getDebugAsync()){
          Log.debugAsync("There is no SleepData object for device " + device.getUID());
        }
        return false;
      }
    }
    
    // This waits outside the lock for any awake in progress to finish, then checks the state
    // again, since close() may have run in the meantime.
    sleepData.waitAwaking();
    
    synchronized(asyncLock) {
      if(isClosed){
        return false;
      }
  
      // if there is already going to sleep sent to the device
      if(sleepData.isSendGoToSleep()){
        if(Log.getDebugAsync()){
          Log.debugAsync("To home device " + device.getUID() + " is already send go to sleep");
        }
        return false;
      }
      
      // check for running queues of the device and its children
      if(hasRunningParentChildQueue(device)){
        return false;
      }
      
      sleepData.setSendGoToSleep(true);
      return true;
    }
  }
  
  /**
   * The caller must hold asyncLock. The check walks down all the children recursively.
   */
  private static boolean hasRunningParentChildQueue(HomeDevice device) {
    AsyncRequestQueue queue = (AsyncRequestQueue)queuesMap.get(device.getUID());
    // if the device queue is running
    if(queue != null && queue.isRunning()){
      if(Log.getDebugAsync()){
        Log.debugAsync("There is running async request queue for device " + device.getUID());
      }
      return true;
    }
    final HomeDevice[] children = device.getChildren();
    if(children != null){
      for(int i = 0; i < children.length; i++){
        if(hasRunningParentChildQueue(children[i])){
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Follows getParent() up to the root. A device with no parent is returned as it is.
   */
  public static HomeDevice getTopParentHomeDevice(HomeDevice device) {
    HomeDevice parentDevice = device.getParent();
    return parentDevice == null ? device : getTopParentHomeDevice(parentDevice);
  }
  
  private static AccessControlContext getAccessControlContext(){
    return SecurityImpl.hasSecurity() ? AccessController.getContext() : null;
  }
}
