package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.cp.Statics;
import com.zalnoren.mbs.impl.services.upnp.cp.SubMan;
import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;
import com.zalnoren.mbs.impl.services.upnp.parser.ServiceProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class UPnPServiceImpl implements UPnPService {
  /**
   * The index of the debug property for this class.
   */
  private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.UPnPServiceImpl");
  // The array to be returned in case of no actions
  private static final ActionImpl[] EMPTY_ACTION_ARRAY = new ActionImpl[0];
  // Empty dictionary
  private static final Dictionary EMPTY_TABLE = new Hashtable(1,1F);

  /**
   * The prefix used for thread pool tasks sending events to listeners.
   */
  private static final String SENDING_EVENT_NAME_PREFIX = "[UPnPDriver.ControlPoint] - Sending Event to ";

  private int hash = -1;
  private UPnPDeviceImpl parentDevice = null; // the parent device this service belongs to
  private ActionImpl[] actions;          // array of service actions
  private Dictionary actionsHt; // maps actions to names
  private Dictionary vars;   // maps state variables to names
  private String udn;            // unique device name of the parent device
  private String id;             // service unique id
  private String cUrl;           // control url
  private String evUrl;          // event subscription url
  private String serviceType;    // service unique type identifier
  private String scpdUrl;        // service descriptor xml url
  private final String version;         // service version

  /**
   * The registered event listeners for this service.
   */
  private final Hashtable listeners = new Hashtable(3);

  /**
   * The count of alive event sender threads which notify the managed event listeners.
   */
  private int activeEventSendersCount;

  // handles subscription and unsubscription against devices of the network
  private SubMan subManager = null;

  private final Object lock = new Object();
  /**
   * Releases actions, variables and subscription. After this call, getActions, getStateVariables,
   * getStateVariable and getAction throw IllegalStateException through notifyReleasedState.
   */
  public void destroy() {
    actionsHt = null;
    vars = null;
    if(actions != null) {
      for(int i = 0; i < actions.length; i++) {
        if(actions[i] != null) {
          actions[i].destroy();
          actions[i] = null;
        }
      }
    }
    actions = null;
    // Unsubscribing happens before the URLs are set to null, while the subscription manager can
    // still reach this service.
    cleanSubscribtionManager();
    cUrl = null;
    evUrl = null;
    scpdUrl = null;
    parentDevice = null;
    // Listeners are cleared first, so sstUpdate starts no new senders. waitEventSenders has to run
    // while the listeners monitor is held, because it calls listeners.wait.
    synchronized(listeners) {
      listeners.clear();
      waitEventSenders();
    }
  }

  // constructs UPnPService impl. object associated with a particular parent
  public UPnPServiceImpl(ServiceProp sp, UPnPDeviceImpl parent) {
    cUrl = sp.cURL;
    evUrl = sp.evURL;
    id = sp.id;
    parentDevice = parent;
    scpdUrl = sp.scpdURL;
    serviceType = sp.serviceType;
    udn = sp.udn;
    version = sp.version;

    if (sp.sst != null) {
      int sstSize = sp.sst.size();
      if (sstSize > 0) {
        vars = new Hashtable(sstSize, 1F);
        for (int i=0; i<sstSize; i++) {
          SSVProp tmp = (SSVProp) sp.sst.get(i);
          vars.put(tmp.name, new SSV(tmp, this));
        }
      }
    }

    // When there are no state variables, a shared empty table is used so vars is non-null until
    // destroy.
    if(null == vars) {
      vars = EMPTY_TABLE;
    }

    ActionImpl[] tmp = EMPTY_ACTION_ARRAY;
    if (sp.actions != null && sp.actions.length > 0) {
      // copy the actions from the service prop
      tmp = new ActionImpl[sp.actions.length];

      actionsHt = new Hashtable(sp.actions.length, 1F);

      for(int i = 0; i < sp.actions.length; i++) {
        tmp[i] = new ActionImpl(sp.actions[i], this);
        actionsHt.put(tmp[i].getName(), tmp[i]);
      }
    }

    // The shared EMPTY_TABLE is also used for actionsHt. It is never written through these fields,
    // so sharing it between instances is harmless.
    if(null == actionsHt) {
      actionsHt = EMPTY_TABLE;
    }

    actions = tmp;
  }

  /**
   * Copies the URLs, id, type and UDN of the specified UPnPService into this one and renews the subscription if any.
   * @param service the UPnP service to use as source
   */
  public void assign(UPnPServiceImpl service) {
    cUrl = service.getControlUrl();
    evUrl = service.getEventUrl();
    id = service.id;
    scpdUrl = service.getScpdUrl();
    serviceType = service.getType();
    udn = service.getUDN();

    // If resubscribing with the new event URL fails, the manager is dropped; the next
    // addEventListener tries to subscribe again.
    try {
      updateSubMan();
    } catch (Exception e) {
      subManager = null;
    }
  }

  public static class EventSender implements Runnable {

    /**
     * The event listener to which to sent the event.
     */
    private UPnPEventListener listener;

    /**
     * The event Dictionary instance with keys and values of SSVs being modified.
     */
    private Dictionary         event;

    /**
     * The UPnPServiceImpl source from which are the event Dictionary instance.
     */
    private UPnPServiceImpl    source;

    /**
     * Sets new event to send to target listener.
     * @param event the Dictionary instance containing the subscribed modified properties' names and values
     * @param listener the UPnPEventListener instance for which informed is this sender
     * @param source the service casting the event
     */
    public void setEvent(Dictionary event, UPnPEventListener listener, UPnPServiceImpl source) {
      this.listener = listener;
      this.event = event;
      this.source = source;
    }

    public void run() {
      // Take local copies and clear the fields before releaseObject, so a pooled sender that is
      // reused cannot see or keep the old event, source or listener.
      Dictionary ev = event;
      UPnPServiceImpl eventSource = source;

      event = null;
      source = null;

      UPnPEventListener ls = listener;
      this.listener = null;

      // Handing the sender back to the pool before notifying is allowed because the fields were
      // copied into locals and cleared first. The finally block decrements the active count even
      // if the listener throws, so waitEventSenders is not held up until its timeout.
      try {
        Statics.evSenders.releaseObject(this);
        ls.notifyUPnPEvent(eventSource.getUDN(), eventSource.getId(), ev);
      } finally {
        eventSource.removeEventSender();
      }
    }
  }

  /**
   * Does nothing when no subscription exists. Otherwise it unsubscribes and subscribes again so
   * the current evUrl is used.
   */
  public void updateSubMan() throws IOException {
    if (subManager != null) {
      cleanSubscribtionManager();

      initSubscriptionManager();
    }
  }

  public void sstUpdate(Dictionary vals) {
    if (vals==null || vals.isEmpty()) return;
    Enumeration keys = vals.keys();
    while (keys.hasMoreElements()) {
      // Keys of vals are SSV objects, not names. Each one is given its new value straight from the
      // table.
      SSV ssv = (SSV)keys.nextElement();
      ssv.setValue(vals.get(ssv));
    }



    // Values are stored before any listener is notified, so each event carries the values that
    // were just set. The listeners monitor also guards activeEventSendersCount.
    synchronized(listeners) {
      Dictionary events;
      EventSender tmp;
      UPnPEventListener x;
      // One table, filled again with the same names and values for every listener, is handed to
      // all senders, so listeners share one event Dictionary.
      Hashtable events1 = new Hashtable(vals.size());
      for (keys = listeners.keys(); keys.hasMoreElements();) {
        for (Enumeration en = vals.keys(); en.hasMoreElements();) {
          SSV tm = (SSV)en.nextElement();
          events1.put(tm.getName(), tm.getValue());
        }
        events = events1;
        tmp = (EventSender) Statics.evSenders.getObject();
        tmp.setEvent(events, x = ((ListenerWrapper) keys.nextElement()).listener, this);
        if(Logger.DEBUG && Logger.dbgProps[UPnPServiceImpl.debugIndex]){
          Logger.trace(0, "UPnPServiceImpl.java", 231, "UPnPServiceImpl", "sstUpdate",
                       "Sending Event to " + x + "\r\n" + events, null);
        }
        // The count goes up while the listeners monitor is held and before execute. This way a
        // sender that finishes at once cannot decrement first and wake waitEventSenders too early.
        activeEventSendersCount++;
        Shared.tp.execute(tmp, SENDING_EVENT_NAME_PREFIX + x);
      }
    }
  }

  public void addEventListener(ListenerWrapper listener) {
    synchronized(listeners)
    {
    synchronized(listener)
    {
      // A listener already registered is moved to the end of its sources list and nothing else
      // happens. A listener that lists this service but is not in the table is left alone.
      if (listeners.get(listener)!=null) {
        listener.sources.removeElement(this);
        listener.sources.addElement(this);
        return;
      }
      else if (listener.sources.contains(this)) { return;}
      listener.sources.addElement(this);
      listeners.put(listener, listener);
    }
  }
    // Work on the subscription is done outside the listeners lock, because
    // cleanSubscribtionManager waits for the unsubscribe to finish.
    SubMan subManagerLocal = subManager;
    if(subManagerLocal == null){
        try {
          initSubscriptionManager();
        } catch (Exception e) {
          if(Logger.DEBUG && Logger.dbgProps[UPnPServiceImpl.debugIndex]){
            Logger.trace(0, "UPnPServiceImpl.java", 258, "UPnPServiceImpl", "addEventListener",
                         "Unable to subscribe due to invalid subscribtion URL", e);
          }
        }
    } else {

      // When already subscribed, only the newly added listener gets the current non-null values
      // straight away. Variables that have no value yet are left out.
      if (subManagerLocal.isSubscribed() && !vars.isEmpty()) {
        Enumeration en = vars.keys();
        Hashtable ht = new Hashtable(vars.size(), 1F);

        while (en.hasMoreElements()) {
          SSV x = (SSV)vars.get(en.nextElement());
          if (x.getValue() == null) {
            continue;
          }
          ht.put(x.getName(), x.getValue());
        }

        EventSender tmp = (EventSender) Statics.evSenders.getObject();
        tmp.setEvent(ht, listener.listener, this);
          synchronized (listeners) {
            ++activeEventSendersCount;
          }
        Shared.tp.execute(tmp, "[UPnPDriver.ControlPoint] - - Sending Event to " + listener);
      }
    }
  }

  // unregister a particular event listener
  public void removeEventListener(ListenerWrapper listener) {
    synchronized(listeners) {
      listeners.remove(listener);
      synchronized(listener.sources) {
        listener.sources.removeElement(this);
      }
      // The last listener to leave ends the network subscription.
      if(listeners.isEmpty()) {
        cleanSubscribtionManager();
      }
    }
  }

  // unregisters one of the event listeners and returns it
  public ListenerWrapper removeEventListener() {
    // Removes whichever key the enumeration returns first. It returns null when there are no
    // listeners.
    ListenerWrapper result = null;
    synchronized(listeners) {
      Enumeration en = listeners.keys();
      if(en.hasMoreElements()) {
        result = (ListenerWrapper)en.nextElement();
        result.sources.removeElement(this);
        listeners.remove(result);
      }
      if(listeners.isEmpty()) {
        cleanSubscribtionManager();
      }
    }
    return result;
  }

    public SSV getSSVByName(String name) {
        if (vars!=null) {
            return (SSV)vars.get(name);
        }
        return null;
    }

  // gets array of state variables of this service
  public UPnPStateVariable[] getStateVariables()
  {
    Dictionary stateVariablesLocal = vars;
    if(null == stateVariablesLocal) {
      notifyReleasedState();
      return null;
    }
      UPnPStateVariable[] result = null;
      // When there are no variables, the result is null, not an empty array.
      if (stateVariablesLocal.size()>0) {
          result = new UPnPStateVariable[stateVariablesLocal.size()];
          Enumeration en = stateVariablesLocal.elements();
          for (int i=0; i<result.length && en.hasMoreElements(); i++) {
              result[i] = (UPnPStateVariable)en.nextElement();
          }
      }
      return result;
  }

    public SSV[] getStateVariablesI()
    {
        // Unlike getStateVariables, this method does not check for a destroyed service; after
        // destroy, vars is null.
        if (vars.isEmpty()) {
            return null;
        } else {
            SSV[] result = null;
            result = new SSV[vars.size()];
            Enumeration en = vars.elements();
            for (int i=0; i<result.length && en.hasMoreElements(); i++) {
                result[i] = (SSV)en.nextElement();
            }
            return result;
        }
    }

  // gets a particular state variables of this service by given name
  public UPnPStateVariable getStateVariable(String name)
  {
    Dictionary stateVariablesLocal = vars;
    if(null == stateVariablesLocal) {
      notifyReleasedState();
      return null;
    }
    return (UPnPStateVariable)stateVariablesLocal.get(name);
  }

  public int hashCode()  {
    // The value is computed once from udn, id and type and then cached; assign changes those
    // fields but not the cache. A real hash of -1 is computed again on every call.
    if (hash==-1) {
      String tmp = udn;
      tmp = tmp.concat(id);
      tmp =  tmp.concat(getType());
      hash = tmp.hashCode();
    }    return hash;
  }

  public boolean equals(Object other) {
    if (!(other instanceof UPnPServiceImpl)) return false;
    // Equality compares only hash codes, so two different services whose hashes collide are
    // treated as equal.
    return hashCode() == other.hashCode();  }

  public String toString() {
      return "UPnPService[type=" + serviceType + "] " + super.toString() + "\r\n"
              + "HASH: " + Integer.toHexString(hashCode()).toUpperCase() + "\r\n"
              + "Control URL: " + getControlUrl() + "\r\n"
              + "Service ID: " + id + "\r\n"
              + "Service Version = " + getVersion() + "\r\n"
              + "UDN: " + getUDN() + "\r\n";
  }

  // gets a particular service action by action name
  public UPnPAction getAction(String name)
  {
    Dictionary actionsLocal = actionsHt;
    if(null == actionsLocal) {
      notifyReleasedState();
      return null;
    }
    return (UPnPAction)actionsLocal.get(name);
  }

  public String hashKey() {
    return  udn + id ;
  }

  // gets parent device the service is associated with.
  public UPnPDeviceImpl getParentDevice() {
    return parentDevice;
  }

  public String getId() {
    return id;
  }

  // gets component's udn.
  public String getUDN() {
    return udn;
  }

  // gets scpd url of this service
  public String getScpdUrl() {
    return scpdUrl;
  }

  // gets control url of this service
  public String getControlUrl() {
    return cUrl;
  }

  // gets identifier for the URL of eventing device
  public String getEventUrl() {
    return evUrl;
  }

  // gets service type
  public String getType() {
    return serviceType;
  }

  // gets array of service actions.
  public UPnPAction[] getActions()
  {
    ActionImpl[] actionsLocal = actions;
    if(null == actionsLocal) {
      notifyReleasedState();
      return null;
    }
    // When there are no actions, the result is null, not an empty array.
    return 0 == actionsLocal.length ? null : actionsLocal;
  }

  /* gets the service version*/
  public String getVersion()
  {
    return version;
  }

  public void disableUnsubscribe(){
    SubMan subManagerLocal = subManager;
    if (subManagerLocal!=null) {subManagerLocal.disableNet();}
  }

  private void cleanSubscribtionManager() {
    if(Logger.DEBUG && Logger.dbgProps[UPnPServiceImpl.debugIndex]){
          Logger.trace(0, "UPnPServiceImpl.java", 440, "UPnPServiceImpl", "cleanSubscribtionManager", "");
        }
    // The field is swapped to null under the lock, but unsubscribe and waitFor run outside it, so
    // initSubscriptionManager is not blocked by network work.
    SubMan subManagerLocal = null;
    synchronized(this.lock)
    {
      subManagerLocal = this.subManager;
      this.subManager = null;
    }
    if(null != subManagerLocal) {
      if(Logger.DEBUG && Logger.dbgProps[UPnPServiceImpl.debugIndex]){
          Logger.trace(0, "UPnPServiceImpl.java", 447, "UPnPServiceImpl", "cleanSubscribtionManager", "will unsubscribe!");
        }
      subManagerLocal.unsubscribe(true);
      subManagerLocal.waitFor();
      if(Logger.DEBUG && Logger.dbgProps[UPnPServiceImpl.debugIndex]){
          Logger.trace(0, "UPnPServiceImpl.java", 450, "UPnPServiceImpl", "cleanSubscribtionManager", "unsubscribe finished!");
        }
    }
  }

  /**
   * Initializes an instance of the subscription manager if there are not created and subscribes to the event server.
   * @throws IOException if there is any communication related error
   */
  private void initSubscriptionManager() throws IOException {
    synchronized(this.lock)
    {
      // An existing manager is reused and subscribe is called again. Because this runs under lock,
      // the manager cannot be cleaned away during subscribe.
      if(null == this.subManager) {
        SubMan subManagerLocal = new SubMan(this, Shared.upnpExecContext);
        this.subManager = subManagerLocal;
      }

      this.subManager.subscribe();
    }
  }

  /**
   * Decreases the number of active event sender threads and wakes waiting waitEventSenders() if any.
   */
  void removeEventSender() {
    synchronized(listeners) {
      this.activeEventSendersCount--;
      listeners.notifyAll();
    }
  }

  /**
   * Waits for all event sender threads of this service to finish but not longer than stop timeout. If afterwards there
   * are still living threads a warning traceout is printed out. The waiting is interruption safe.
   */
  private void waitEventSenders() {
    try {
      long startTime = Time.getTick();
      // The loop checks the count again after every wake-up, because a notifyAll only means one
      // sender finished. It ends when no senders are left or the timeout is used up, whichever
      // comes first.
      for(long elapsedTime = 0; 0 < activeEventSendersCount && elapsedTime < Shared.stopTimeout;
          elapsedTime = Time.getTick() - startTime) {
        // Wait on the listeners monitor, which the caller already holds; wait() releases it, so
        // removeEventSender can take it, decrement the count and call notifyAll. The timeout is
        // cut down by the time already spent, so the total wait never goes beyond
        // Shared.stopTimeout.
        listeners.wait(Shared.stopTimeout - elapsedTime);
      }
      if(0 < this.activeEventSendersCount) {
        Logger.trace(2, "UPnPServiceImpl.java", 484, "UPnPServiceImpl", "waitEventSenders",
                     "There are still " + this.activeEventSendersCount + " alive event sender/s after " + Shared.stopTimeout
                     + " ms stopping timeout for: " + udn + "->" + id, null);
      }
    } catch (InterruptedException e) { // do nothing because it's interruption safe
    }
  }

  /**
   * Throws an illegal state exception as a result of removed UPnP device the current service belongs to.
   * @throws IllegalStateException because the UPnP service has already been removed
   */
  private void notifyReleasedState() {
    // Only vars, actions or actionsHt being null leads here, and that happens only after destroy.
    throw new IllegalStateException("The UPnP service belongs to a removed UPnP device: "+ udn);
  }


}
