package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.parser.DeviceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.time.Time;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used as general request processor. 
 * It can work as ordinary runnable object and as 
 * pool object (it implements ObjectCreator) too. 
 * When run, the processor releases itself to the pool 
 * and handles its request. After that it also handles 
 * the requests saved in the waitingRequests list 
 * until that list is empty.
 *
 */
public class RequestProcessor implements Runnable, ObjectCreator {

  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.RequestProcessor");


  public static final int ACTION_IN = 1;
  public static final int ACTION_OUT = 2;

  private Map req;
  private InetAddress localAddress;
  private int action;
  private String uuid;
  private String url;

  /**
   * The default locale in lowercase with a hyphen, for example en_US becomes "en-us".
   */
  public static String defaultLocale =
      Locale.getDefault().toString().toLowerCase().replace('_', '-');

  /* (non-Javadoc)
   * @see com.zalnoren.util.pool.ObjectCreator#getInstance()
   */
  public Object getInstance() {
    return new RequestProcessor();
  }

  /**
   * Run method of the RequestProcessor
   */
  public void run() {
    // First collect parameters for current processing.
    InetAddress localAddressTmp = localAddress;
    // Fields are copied to locals and cleared before release to the pool, because the released
    // instance can be reused at once.
    Map rq = req;
    String uid = uuid;
    String urlLocal = url;
    int act = action;
    boolean run = true;

    localAddress = null;
    req = null;
    uuid = null;
    url = null;
    action = 0;

    // If to run further processings first current processor is added to pool as no busy (currently not executing).
    if (Statics.ssdp != null && Statics.ssdp.rppool != null) {
      Statics.ssdp.rppool.releaseObject(this);
    }

    // Loop until no available waiting processings.
    while(run) {
      // Switch the action parameter to perform correspondent request from the request holder.
      switch (act) {
	case ACTION_IN:
	  if (Logger.measurements) {
	    long startTime = Time.getTick();
	    runIn(rq, uid, urlLocal, localAddressTmp);
	    long elapsedTime = Time.getTick() - startTime;
	    Logger.measure(getMeasurementMessage("Adding ", uid, urlLocal), elapsedTime);
	  } else {
	    runIn(rq, uid, urlLocal, localAddressTmp);
	  }
        
        // Only inbound requests decrement waitingRequestsCount.
        Statics.waitingRequestsCount--;
        
	  break;

	case ACTION_OUT:
	  if (Logger.measurements) {
	    long startTime = Time.getTick();
	    runOut(uid);
	    long elapsedTime = Time.getTick() - startTime;
	    Logger.measure(getMeasurementMessage("Removing ", uid, urlLocal), elapsedTime);
	  } else {
	    runOut(uid);
	  }
	  break;

	default:
	  Logger.trace(2,
	      "RequestProcessor.java", 96, "RequestProcessor", "run",
	      "An invalid action is requested: " + act, null);
	  break;
      }

      // After current request is processed waiting requests are reviewed.
      synchronized (Statics.WAITING_REQUESTS_SYNC) {
        // Current request is done and is checked if there are waiting ones.
        if (Statics.waitingRequests == null || Statics.waitingRequests.isEmpty()) {
          run = false;
        } else {
          // If there are more requests current processor will handle them.
          RequestProcessor newRp = (RequestProcessor)Statics.waitingRequests.remove(0);
          
          localAddressTmp = newRp.localAddress;
          rq = newRp.req;
          uid = newRp.uuid;
          urlLocal = newRp.url;
          act = newRp.action;
        }
      }
    }
  }

  /**
   * Prepares request to be handled. 
   */
  public void setRequest(Map rq, String uuid, String url, int act, InetAddress localAddress){
    this.localAddress = localAddress;
    req = rq;
    action = act;
    this.uuid = uuid;
    this.url = url;
  }

  /**
   * This method is invoked in the thread of the RequestProcessor.
   * DCPD is read from the URL. If an exeption is thrown - the URL is saved as invalid for the current
   * interface adress. The running method expects the pendingInRequest to be removed. If the DCPD
   * was built it is first saved to the cache pool then the pendingInRequest is removed.
   */
  private static void runIn(Map req, String uuid, String url, InetAddress localAddress) {

    // Descriptions served by this host's own HTTP server are skipped, but the pending entry is
    // still removed.
    if (url.startsWith(Shared.httpServer.getRoot(localAddress))) {
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "RequestProcessor.java", 126,
            "RequestProcessor", "runIn",
            "URL " + url + " received from interface " + localAddress + " will not be processed. It is own request."
            , null);
      }

      synchronized (Statics.pendingIn) {
          Statics.removePendingInRequest(uuid, url, localAddress);
      }
      return;
    }


    String ttls = (String) req.get(Statics.hdrs[5]);

    if (ttls != null) {

      //GENERATING UPNPDEVICE OBJECT AND HANDLING IT THEN ADDING
      //THE DEVICE TO THE CACHE
      try {

        Cache cacheLocal = Statics.cache;
        if (null != cacheLocal) {
          // With alwaysReadDCPDs set the cache is bypassed and the description is always read
          // again.
          UPnPDeviceImpl upnpDevice = Shared.alwaysReadDCPDs ? null : cacheLocal.getDevice(uuid);
          boolean isUPnPDeviceBuilt = false;

          // The device is rebuilt when it is not cached or its description URL has changed.
          if (null == upnpDevice || !url.equals(upnpDevice.getDcpdUrl())) {
            // If data in cache is no equal to one in the request new device is built.
            upnpDevice = buildUPnPDevice(url, localAddress);
            isUPnPDeviceBuilt = true;
          }

          if (null != upnpDevice && Statics.devFilter.isDeviceAcceptedByFilters(upnpDevice.getUDN(), upnpDevice.getDescriptions(null))) {

            ttls = ttls.trim();
            // The header value after '=' is the TTL in seconds, e.g. "max-age=1800" gives 1800; an
            // unparsable or negative value becomes 1800.
            ttls = (ttls != null)? ttls.substring(ttls.indexOf('=') + 1).trim() : "";
            long ttl = Shared.parseLong(ttls, 1800L);

            if (ttl < 0) {
              ttl = 1800L;
            }

            if (isUPnPDeviceBuilt) {
              // The upnpDevice is already built. It is added to the cache.
              cacheLocal.addRootDevice(upnpDevice, ttl);
            } else {
              // If the cached device cannot be updated, the device is built again and added to the cache.
              if (!cacheLocal.updateRootDevice(upnpDevice, ttl)) {
                upnpDevice = buildUPnPDevice(url, localAddress);
                if (null != upnpDevice) {
                  cacheLocal.addRootDevice(upnpDevice, ttl);
                }
              }
            }
          }
        }

        // removes possible invalid URL from the list of already known
        RequestSinck.cleanInvalidURL(url, localAddress);

      } catch(Throwable e) {

        synchronized (RequestSinck.invalidUrls) {

          // registration of invalid URL form of entries url#timeStamp
          Map urls = ((Map) RequestSinck.invalidUrls.get(localAddress));
          if (null != urls) {
            // An URL is logged only the first time it is recorded as invalid; later failures only
            // refresh its timestamp.
            if (null == urls.put(url, new Long(Time.getTick()))) {
              Logger.trace(4,
                  "RequestProcessor.java", 175, "RequestProcessor",
                  "runIn", "The DCPD at " + url + " is invalid." +
                  " Processed on local address: " + localAddress, e);
            }
          }
        }
      }

    } else {
      Logger.trace(3, "RequestProcessor.java",
          134, "RequestProcessor", "runIn", "URL " + url + " received" +
          " from interface " + localAddress + " will not be processed." +
          " TTLS is NULL.");
      synchronized (Statics.pendingIn) {
        Statics.removePendingInRequest(uuid, url, localAddress);
      }
      return;
    }

    // removes the url from the pending in requests
    // NOTE: need to synchronize pending requests list again
    // at least in view of the multiple processing threads and
    // the possible asynchronous list test/change
    boolean isRemoved = true;

    synchronized (Statics.pendingIn) {
      isRemoved = Statics.removePendingInRequest(uuid, url, localAddress);
    }

    // runs the runOut for the request if appropriate
    if (!isRemoved) {
      runOut(uuid);
    }
  } // end of method

  /**
   * This method is invoked in the thread of the RequestProcessor.
   * Removes the root device from the Cache. Removes the item in pending
   * out requests list and notifies all waiting on that list.
   * @param uuid
   */
  private static void runOut(final String uuid) {
    // removes device from cache if present and
    // notifies cache of that removal

      Cache cacheLocal = Statics.cache;
    if (cacheLocal != null) {
        cacheLocal.removeRootDevice(uuid, false, "device leaving");
    }

    // removes the released uuid from the pending exiting devices
    // need to synchronize the list as it is in view of
    // the multiple processing threads and may exist asynchronous
    // list testing and modification
    synchronized (Statics.pendingOut) {
      Statics.pendingOut.remove(uuid);
      // Wakes threads waiting for this uuid to leave pendingOut.
      Statics.pendingOut.notifyAll();
    }
  } // end of method

  /**
   * Reads the device description from the given URL and builds the device.
   * Returns null if the description has no UDN or no device type.
   */
  private static UPnPDeviceImpl buildUPnPDevice(String deviceDescriptionUrl, InetAddress localAddress) throws Exception {
    DeviceProp dp = XMLMill.setDocumentEx(deviceDescriptionUrl, defaultLocale, localAddress);
    UPnPDeviceImpl upnpDevice = null;

    // A description without UDN or device type yields null rather than an exception.
    if (dp.udn == null || dp.udn.length() <= 0 || dp.deviceType == null || dp.deviceType.length() <= 0) {
      Logger.trace(2, "RequestProcessor.java",
          208, "RequestProcessor", "runIn", "Invalid XML from URL " +
          deviceDescriptionUrl, null);
    } else {
      upnpDevice = new UPnPDeviceImpl(dp, null);
    }

    return upnpDevice;
  } // end of method

  private static StringBuilder getMeasurementMessage(String prefix, String uid, String url) {
    StringBuilder measurementMessage = new StringBuilder(prefix);

    measurementMessage.append("device: ").append(uid);
    if (null != url) {
      measurementMessage.append(" from: ").append(url);
    }

    return measurementMessage;
  } // end of method
} // end of class
