/*
 * OSGi component offering firmware update items for ONVIF devices reached through the device
 * service. For each such device it checks that the connection is online, that the manufacturer
 * matches and that an upload page answers. It then builds one FirmwareUpdateDC with the thread
 * pool and itself, so that the item can later fetch the optional cache. A timer service and the
 * last registered listener are held in static fields, so registerTimer and unregisterTimer work
 * without an instance and deactivation removes whichever listener was registered last.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.cache.Cache;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = OnvifDeviceClassProvider.class, configurationPid = "mbs.onvif.da.items.provider.rcpplus", property = {
    "service.pid=mbs.onvif.da.items.provider.rcpplus"})
public class DeviceItemsProvider implements OnvifDeviceClassProvider {

  // Compared exactly, including case, with the manufacturer string the device reports.
  private static final String RCPPLUS_DEFAULT_VENDOR = "Bosch";
  // Static and shared by all instances; set by setTimer and read by the static timer methods.
  private static Timer timerService;
  // Last listener passed to registerTimer; every unregisterTimer call clears it, and deactivation
  // removes it.
  private static TimerListener lastTimer;
  // Holds only the simple class name of DeviceService, which getSupportedOnvifServices returns.
  final Set<String> services;
  // Holds only the FirmwareUpdate class, returned as the supported device classes.
  final Set<Class<? extends FunctionalItem>> items;
  ThreadPoolManager threadPoolManager;
  private Cache cache;

  public DeviceItemsProvider() {
    services = new HashSet<String>();

    services.add(DeviceService.class.getSimpleName());

    items = new HashSet<Class<? extends FunctionalItem>>();
    items.add(FirmwareUpdate.class);
  }

  // Optional and dynamic, so cache may become null at any time; getCacheService hands the current
  // value to each firmware update thread as it starts.
  @Reference(service = Cache.class, cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
  public void setCache(Cache cache) {
    this.cache = cache;
    Log.info("RCP+ Items Provider set Onvif Cache: " + cache);
  }

  public void unsetCache(Cache cache) {
    this.cache = null;
    Log.info("RCP+ Items Provider unset Onvif Cache: " + cache);
  }

  @Reference(service = ThreadPoolManager.class, cardinality = ReferenceCardinality.MANDATORY)
  public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
    this.threadPoolManager = threadPoolManager;
    Log.debug("RCP+ Items Provider set ThreadPool: " + threadPoolManager);
  }

  @Reference(service = Timer.class, cardinality = ReferenceCardinality.MANDATORY)
  public void setTimer(Timer timerService) {
    DeviceItemsProvider.timerService = timerService;
    Log.debug("RCP+ Items Provider set Timer: " + timerService);
  }

  @Activate
  protected void activate(ComponentContext ctxt) {
    Log.debug("RCP+ Items Provider activated");
  }
  
  @Deactivate
  void deactivate() {
    // Removes the last registered timer listener; when none is recorded only the field is cleared.
    DeviceItemsProvider.unregisterTimer(DeviceItemsProvider.lastTimer, 0);
    Log.debug("RCP+ Items Provider deactivated");
  }

  @Override
  public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService,
      Class<? extends FunctionalItem> dcClass) {

    List<OnvifDcSpi> dcos = new LinkedList<>();

    // Only the device service yields objects; any other service gets an empty array.
    if (onvifService instanceof DeviceService) {
      try {          
        ConnectionService secureConnectionService =
            onvifDevice.getService(ConnectionService.class);

        boolean online = secureConnectionService.isOnline();
        if (!online) {
          Log.debug("No FirmwareUpdate Item because SecureConnection is not online for device {} with address {}",
            onvifDevice.getID(), onvifDevice.getAddress());
          // Returns null here, not an empty array, whereas an OnvifException during the checks
          // still ends in an empty array.
          return null;
        }
        
        boolean fwUpdateSupported = isFirmwareUpdateSupported(onvifDevice);
        if (fwUpdateSupported) {
          Log.info("RCP+ Firmware Update is supported for device {}", onvifDevice.getID());
          FirmwareUpdateDC dc = new FirmwareUpdateDC(onvifDevice, threadPoolManager, this);
          dcos.add(dc);
        } else {
          Log.info("RCP+ Firmware Update is not supported for device {}", onvifDevice.getID());
        }
        
      } catch (OnvifException e) {
        // The error is only logged; the method continues and returns the empty list as an array.
        Log.error("No FirmwareUpdate Item because error: ", e);
      }
    } else {
      Log.error("Device items provider error ", (Throwable) null);
    }

    Log.debug("Created DC SPIs for {} / {} : {}", onvifService, dcClass, dcos);
    
    // The array holds zero or one firmware update object.
    return dcos.toArray(new OnvifDcSpi[dcos.size()]);
  }

  private boolean isFirmwareUpdateSupported(OnvifDevice onvifDevice) {
    if (!onvifDevice.getManufacturer().equals(RCPPLUS_DEFAULT_VENDOR)) {
      return false;
    }

    // The path can be overridden by the system property and otherwise defaults to "/upload.htm".
    String uploadPath = System.getProperty(Constants.PROPERTY_FW_UPLOAD_PATH, Constants.DEFAULT_FW_UPLOAD_PATH);
    ConnectionService conServ;
    int responseCode = 0;
    String responseMessage = "";
    try {
      conServ = onvifDevice.getService(ConnectionService.class);
    } catch (OnvifException e2) {
      Log.error("Onvif Connection Service is not available, cannot verify if RCP+ Firmware Update is supported.", e2);
      return false;
    }

    // Any failure while connecting leaves responseCode at 0, so the method then returns false.
    try {
      HttpURLConnection httpConnection =
          (HttpURLConnection) conServ.open(uploadPath);
      httpConnection.setRequestMethod("GET");
      httpConnection.setDoOutput(false);
      httpConnection.connect();
  
      responseCode = httpConnection.getResponseCode();
      responseMessage = httpConnection.getResponseMessage();
    } catch (Exception e) {
      Log.error("Error connecting to the destination path, RCP+ Firmware Update is not supported.", e);
    }
    
    Log.debug("Result from checking the connection to RCP+ Firmware Update Path for device {} with address={}, "
        + "responseCode={}, responseMessage={}", onvifDevice.getID(), onvifDevice.getAddress(), responseCode, responseMessage);
    

    // The upload path counts as present if it answers OK or asks for authentication.
    return (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (responseCode == HttpURLConnection.HTTP_OK);
  }

  @Override
  public String getProviderId() {
    return "rcpplus";
  }

  @Override
  public Set<String> getSupportedOnvifServices() {
    return services;
  }

  @Override
  public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
    return this.items;
  }

  // Records the listener as lastTimer before handing it to the timer, so deactivation removes only
  // the most recent registration; without a timer service it logs an error and returns without
  // registering.
  public static void registerTimer(TimerListener timerListener, long timeout, int event,
      int timerType) {
    Log.debug(
        "RCP+ Items Provider registerTimer type=" + timerType + ", event=" + event + " for "
            + timeout + "ms");
    if (DeviceItemsProvider.timerService == null) {
      String msg = "Can not register timer. Missing Timer!";
      Log.error(msg, new RuntimeException(msg));
      return;
    }
    DeviceItemsProvider.lastTimer = timerListener;
    DeviceItemsProvider.timerService
        .addNotifyListener(timerListener, 1, timerType, timeout, event);
  }

  // Clears lastTimer whichever listener is given, then removes the listener for the event only
  // when both the listener and the timer service exist; a null listener only clears the field.
  public static void unregisterTimer(TimerListener timerListener, int event) {
    Log.debug("RCP+ Items Provider unregisterTimer event=" + event);
    DeviceItemsProvider.lastTimer = null;
    if (DeviceItemsProvider.timerService == null) {
      String msg = "Can not unregister timer. Missing Timer!";
      Log.error(msg, new RuntimeException(msg));
      return;
    }
    if (timerListener != null) {
      DeviceItemsProvider.timerService.removeListener(timerListener, event);
    }
  }

  // Returns null while no cache is bound.
  public Cache getCacheService() {
    return cache;
  }
}
