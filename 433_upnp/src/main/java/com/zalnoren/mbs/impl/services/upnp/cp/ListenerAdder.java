package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.ListenerWrapper;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * Adds a listener, through its wrapper, to all services matching its filter.
 * When the listener is removed, its wrapper is removed from all services it was added to.
 */
class ListenerAdder implements Runnable {

  private UPnPEventListener listener;
  private Map properties;
  private boolean doAdd;
  private Integer id;

  /**
   * Sets listener to be added and properties to be matched to filter
   * only if doAdd is set to true, 
   * otherwise all the wrappings of that listener will be removed.
   */
  public void setListener(UPnPEventListener ls, Map pr, boolean toadd, Integer id){
    this.listener = ls;
    this.properties = pr;
    this.doAdd = toadd;
    this.id = id;
  }

  public void run(){


    // Fields are copied to locals and cleared before the object is released to the pool, because
    // after release the same instance can be reused by another setListener call.
    UPnPEventListener ls = listener;
    Map pr = properties;
    boolean add = doAdd;
    Integer idLocal = id;
    listener = null;
    properties = null;
    id = null;
    // When the pool is gone the work is dropped.
    if(Statics.listenerAdders == null){
      return;
    }

    Statics.listenerAdders.releaseObject(this);



    if(add){
    // adding the listener to the matching services



      // first search for the filter
        Filter fi = (Filter)pr.get("upnp.filter");
        // The filter is looked up under "upnp.filter" first, then under "Filter.Object".
        if(fi == null){
fi = (Filter)pr.get("Filter.Object");
      }

      if(Statics.cache != null && fi != null){

        UPnPServiceImpl[] match = Statics.cache.getService(fi);
        if(match != null && match.length > 0){

          // getting object listener wrapper
          ListenerWrapper wr = (ListenerWrapper)Statics.ssdp.eventMgr.holderIdToListenerWrapper.get(idLocal);
          // An existing wrapper for this id is reused, so one listener gets a single wrapper
          // however many services it is added to.
          wr = (wr == null)? new ListenerWrapper(): wr;

          if(wr.listener == null){
            wr.id = idLocal;
            wr.listener = ls;
            Statics.ssdp.eventMgr.holderIdToListenerWrapper.put(idLocal, wr);
          }
          for (int i = 0; i < match.length; i++) {
            match[i].addEventListener(wr);
          }
          // Clearing the pendingAdd entry ends the wait of a remove run for the same id.
          Statics.ssdp.eventMgr.pendingAdd.remove(idLocal);
        }else{

          // With no matching service, all bookkeeping for this id is dropped and the listener
          // service reference is released.
          ServiceReference ref = (ServiceReference) Statics.ssdp.eventMgr.pendingAdd.remove(idLocal);

          Statics.ssdp.eventMgr.holderIdToHolder.remove(idLocal);
          Statics.ssdp.eventMgr.holderIdToListenerSRef.remove(idLocal);
          Statics.ssdp.eventMgr.listenerSRefToHolderId.remove(ref);
          Shared.bc.ungetService(ref);
        }
      }

    }else{  // removing listener

      // A remove waits in 100 ms steps until the add for the same id has finished, so the wrapper
      // it removes is complete.
      while(Statics.ssdp!=null && Statics.ssdp.eventMgr!=null  && Statics.ssdp.eventMgr.pendingAdd != null
          && Statics.ssdp.eventMgr.pendingAdd.get(idLocal) != null) {
        synchronized(this){
          try{
            this.wait(100L);
          }catch(Exception e){}
        }
      }


      if(Statics.ssdp == null || Statics.ssdp.eventMgr == null || Statics.ssdp.eventMgr.holderIdToListenerWrapper == null){
        return;
      }

      ListenerWrapper tmp = (ListenerWrapper) Statics.ssdp.eventMgr.holderIdToListenerWrapper.remove(idLocal);
      if(tmp == null || tmp.sources == null){
        return;
      }

      // Iterating over a copy, because sources is changed inside the loop.
      Object[] sourcesLocal = tmp.sources.toArray();

      for (int i = 0; i < sourcesLocal.length; i++) {
        UPnPServiceImpl stmp = (UPnPServiceImpl)sourcesLocal[i];
        tmp.sources.removeElement(stmp);
        stmp.removeEventListener(tmp);
      }
     
    }
  } // end of method run
} // end of class
