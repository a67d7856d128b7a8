package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPExecutionContext;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class is used internaly to hold the exported devices.
 * The objects in it are accessed by UDN.
 */
public class Cache implements TimerListener {

  private static int dbgIndex = Logger.addDebugProperty("mbs.upnp.debug.export.Cache");

  /**
   * The Event type for timer multiplexer.
   */
  private static final int TIMER_EVENT_TYPE = 3;
  /**
   * The Task name prefix for readvertising.
   */
  private static final String READVERTISING_NAME_PREFIX="[UPnPDriver.Export] -  readvertising - ";
  
  /**
   * Cached devices (root and embeded).
   */
  private final Dictionary cache = new Hashtable(5);
  
  /**
   * ROOT Devices.
   */
  private final Map rootDevs = new HashMap(5);
  
  /**
   * Container for holding SCDPs sizes.
   */
  private final Dictionary scpdSizes = new Hashtable(5);
  
  /**
   * Contains exported devices, indexed by device type. 
   */
  private final Map deviceTypes = new HashMap(5);
  
  /**
   * Contains List of exported services, indexed by service type. 
   */
  private final Map serviceTypes = new HashMap(5);
  
  /**
   * The <code>UPnPExecutionContext</code> instance responsible to distribute internal notifications
   *    among the internal threads.
   */
  private final UPnPExecutionContext upnpExecContext;
  
  /**
   * Auxiliary class for ROOT devices.
   */
  class RootDevice{
    /**
     * Exported device object (in reality it is a root device).
     */
    ExportedDevice rootDevice = null;
    
    /**
     * Timeout (global tick) for this device.
     */
    long timeout = 0;
    
    /**
     * Identity comparison of the wrapped device lets remove build a throwaway RootDevice and still
     * find the queued one holding the same device.
     */
    public boolean equals(Object o){
      return (o instanceof RootDevice) && (this.rootDevice == ((RootDevice)o).rootDevice);
    }
    
    public int hashCode(){
      return System.identityHashCode(rootDevice);
    }
  }
  
  /**
   * ROOT devices sorted by timeout.
   */
  private final List timeoutRootDev = new ArrayList();
  
  /**
   * Cache constructor.
   * @param upnpExecContext an <code>UPnPExecutionContext</code> instance, that will distribute UPnP event
   *        to registered internal UPnP threads.
   */
  public Cache(UPnPExecutionContext upnpExecContext) {
    this.upnpExecContext = upnpExecContext;
  }
  
  /**
   * Checks is it time for re advertising ROOT devices.
   */
  public void timer(int event) {
    if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) Logger.trace(0, "Cache.java", 94, "Cache", "timer", "Timer notification is received.");
    synchronized (timeoutRootDev) {
      try{
        if (timeoutRootDev.isEmpty()){
          return;
        }
        // Only the head entry is checked per notification; the list is kept in timeout order
        // because every entry is appended with the latest timeout.
        RootDevice rd = (RootDevice)timeoutRootDev.get(0);
        long currTime = Time.getTick();
        // A root is readvertised once the current tick is within reanounceBefore of its timeout,
        // so the announcement goes out before the advertised max-age runs out.
        if (rd.timeout - SSDPClient.reanounceBefore < currTime){
          timeoutRootDev.remove(0);
          RequestParser rq = (RequestParser)SSDPClient.rqPool.getObject();
          
          if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) Logger.trace(0, "Cache.java", 105, "Cache", "run", "Readvertiseing " + rd.rootDevice.getUDN()
                                                                         + "\r\nTimeout was:\t" + rd.timeout
                                                                         + "\r\ntime is:\t" + currTime, null);
          try{
            int ports[] = SSDPClient.generatePortArray();
            rq.setRequest(rd.rootDevice.getUDN(), Shared.netInterfaces, Shared.upnpChannels, ports, false, true, false, SSDPClient.rqPool, "");
            Shared.tp.execute(rq, READVERTISING_NAME_PREFIX + rd.rootDevice.getUDN());
          }catch(Exception e){
            Logger.trace(2, "Cache.java", 114, "Cache", "run", "Unable to readvertise one or more devices.", e);
            rq.clear();
          }
          // The readvertised root goes to the tail with a fresh timeout of maxAge seconds
          // converted to milliseconds, e.g. maxAge 1800 gives 1800000 ticks; this happens even
          // when sending failed, so the device is retried next cycle rather than dropped.
          rd.timeout = currTime + SSDPClient.maxAge * 1000L;
          timeoutRootDev.add(rd);
        }
      }catch(Throwable th){
        Logger.trace(1, "Cache.java", 121, "Cache", "run", "An error while readvertise one or more devices.", th);
      }finally{
        // Runs on every path, including the empty-queue return, so the timer is always rescheduled
        // for the new head or removed when no roots are left.
        updateTimer();
      }
    }
  }
  
  /**
   * Updates TimerListener.
   */
  private void updateTimer(){
    if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) Logger.trace(0, "Cache.java", 130, "Cache", "updateTimer", "Timer listener will be updated.");
    if (timeoutRootDev.isEmpty()){
      upnpExecContext.removeTimerListener(this, TIMER_EVENT_TYPE);
      return;
    }
    RootDevice rd = (RootDevice)timeoutRootDev.get(0);
    long notifyAfter = rd.timeout - SSDPClient.reanounceBefore - Time.getTick();
    // A head that is already due gets a 1 tick delay instead of zero or a negative value, so the
    // listener fires again at once and handles it.
    notifyAfter = (notifyAfter <= 0L) ? 1L : notifyAfter;
    upnpExecContext.addTimerListener(this, TIMER_EVENT_TYPE, notifyAfter);
  }
  
  /**
   * Clears the readvertising queue and removes the timer listener.
   */
  public void terminate(){
    synchronized (timeoutRootDev) {
      timeoutRootDev.clear();
      updateTimer();
    }
  }
  
  /**
   * Adds a new device in cache.
   * @param entry <code>ExportedDevice</code>
   */
  public void add(ExportedDevice entry){
    if (entry.isRoot()){
      if (Logger.DEBUG && Logger.dbgProps[dbgIndex]) Logger.trace(0, "Cache.java", 150, "Cache", "add", "Add new device with UDN: " + entry.getUDN(), null);
      synchronized(rootDevs){
        rootDevs.put(entry.getUDN(), entry);
      }
      RootDevice rd = new RootDevice();
      rd.rootDevice = entry;
      // The first readvertising is due maxAge seconds after export, less reanounceBefore.
      rd.timeout = Time.getTick() + SSDPClient.maxAge * 1000L;
      synchronized (timeoutRootDev) {
        timeoutRootDev.add(rd);
        updateTimer();
      }
    }
    // Registered under both the plain and the encoded UDN so get accepts either form; remove must
    // clear both keys.
    cache.put(entry.getUDN(), entry);
    cache.put(entry.getEncodedUDN(), entry);
    
    synchronized(deviceTypes){
      List tmp = (List)deviceTypes.get(entry.getDeviceType());
      if (tmp == null){
        tmp = new ArrayList();
        tmp.add(entry);
        deviceTypes.put(entry.getDeviceType(), tmp);
      }else{
        tmp.add(entry);
      }
    }
    ExportedService[] servs = entry.getServices();
    if (servs != null && servs.length > 0){
      for (int i = 0; i < servs.length; i++){
        // The key is encoded UDN followed by encoded service ID; getDCPDSize must be given the
        // same two parts to find the size.
        scpdSizes.put(entry.getEncodedUDN() + servs[i].getEncodedID(), XMLGenerator.getSCPDSize(servs[i]));
        
        synchronized(serviceTypes){
          List stmp = (List)serviceTypes.get(servs[i].getType());
          if (stmp == null){
            stmp = new ArrayList();
            stmp.add(servs[i]);
            serviceTypes.put(servs[i].getType(), stmp);
          }else{
            stmp.add(servs[i]);
          }
        }
        
      }
    }
  }
  
  /**
   * Removes a device from cache.
   * @param entry the device object
   */
  public void remove(ExportedDevice entry){
    if (entry.isRoot()){
      synchronized (rootDevs) {
        rootDevs.remove(entry.getUDN());
      }
      // Temporary key used only to locate the queued entry through equals; it is not queued
      // itself.
      RootDevice rd = new RootDevice();
      rd.rootDevice = entry;
      synchronized (timeoutRootDev) {
        timeoutRootDev.remove(rd);
        updateTimer();
      }
      rd.rootDevice = null;
    }
    
    cache.remove(entry.getUDN());
    cache.remove(entry.getEncodedUDN());
    
    synchronized(deviceTypes){
      List tmp = (List)deviceTypes.get(entry.getDeviceType());
      if (tmp != null){
        tmp.remove(entry);
        if (tmp.isEmpty()){
          deviceTypes.remove(entry.getDeviceType());
        }
      }
    }
    
    ExportedService[] servs = entry.getServices();
    // scpdSizes is cleared inside this block only for convenience; it is a Hashtable and guarded
    // on its own.
    synchronized(serviceTypes){
      if (servs != null){
        for (int i = 0; i < servs.length; i++){
          scpdSizes.remove(entry.getEncodedUDN() + servs[i].getEncodedID());
          List tmp = (List)serviceTypes.get(servs[i].getType());
          if (tmp != null){
            tmp.remove(servs[i]);
            if (tmp.isEmpty()){
              serviceTypes.remove(servs[i].getType());
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the giving device (root or embeded) from cache.
   * @param udn the UDN (plain or encoded) of the device to return
   * @return the device with that UDN
   */
  
  public ExportedDevice get(String udn){
      return (ExportedDevice)cache.get(udn);
  }
  
  /**
   * Returns all ROOT devices.
   * @return <code>ExportedDevice[]</code> one (or more) or null
   */
  public ExportedDevice[] getRootDevices(){
    synchronized(rootDevs){
      if (rootDevs.isEmpty()){
        // Returns null rather than an empty array when no roots are exported.
        return null;
      }
      return (ExportedDevice[])rootDevs.values().toArray(new ExportedDevice[rootDevs.size()]);
    }
  }

  /**
   * Returns devices with giving type.
   * @param type the device type
   * @return <code>ExportedDevice[]</code> one (or more) or null
   */
  public ExportedDevice[] getDeviceByType(String type){
    synchronized(deviceTypes){
      List tmp = (List)deviceTypes.get(type);
      ExportedDevice[] devs = null;
      if (tmp != null){
        devs = (ExportedDevice[])tmp.toArray(new ExportedDevice[tmp.size()]);
      }
      return devs;
    }
  }
  
  /**
   * Returns services with giving type.
   * @param type the service type
   * @return <code>ExportedService[]</code> one (or more) or null
   */
  public ExportedService[] getServiceByType(String type){
    synchronized(serviceTypes){
      List tmp = (List)serviceTypes.get(type);
      ExportedService[] devs = null;
      if (tmp != null){
        devs = (ExportedService[])tmp.toArray(new ExportedService[tmp.size()]);
      }
      return devs;
    }
  }
  
  /**
   * Cached zero.
   */
  private final Long nula = new Long(0L);
  
  /**
   * SCPD size cache implementation.
   * @param udn String device udn
   * @param id String service serviceID
   * @return Long size of exporting XML SCPD
   */
  public Long getDCPDSize(String udn, String id){
    Long size = (Long)scpdSizes.get(udn.concat(id));
    if (size != null){
      return size;
    }
    return nula;
  }
}
