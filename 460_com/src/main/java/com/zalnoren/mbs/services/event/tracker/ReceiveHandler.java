package com.zalnoren.mbs.services.event.tracker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Redirects event and recieves all events until the owner of this object open().
 * Open() means - initial events are sent and the lock is gone.
 * 
 */
class ReceiveHandler implements EventHandler {

  private List<Event>      events = new LinkedList<Event>();
  private boolean          isInitialSent;  
  private final EventHandler appHandler;

  /**
   * Lock which provides comparability between this.initialEventsSent() and this.handleEvent(Event).
   */
  private final Object lock = new Object();


  /**
   * With redirect true, events pass straight to appHandler and nothing is ever buffered.
   */
  ReceiveHandler(EventHandler appHandler, boolean redirect) {
    this.appHandler=appHandler;
    this.isInitialSent=redirect;
  }

  void initialEventsSent() {
    synchronized (lock) {
      for (Iterator<Event> it=events.iterator();it.hasNext();){
        sendEvent(it.next());
      }   
      // After this, getEvents() returns null; events arriving during the drain wait on the lock,
      // so ordering is kept.
      events = null;
      isInitialSent=true;
    }
  }

  public void handleEvent(Event event) {
    synchronized (lock) {
      if(!isInitialSent){
        events.add(event);
      }else{
        sendEvent(event);
      }
    }
  }

  /**
   * Exceptions from the application handler are dropped so a failing handler cannot stop the drain
   * or the delivery of later events.
   */
  private void sendEvent(Event event){
    try {
      appHandler.handleEvent(event);
    } catch (Exception ignore) {}
  }
  
  /**
   * Returns the live buffer without copying, or null once initial events have been sent.
   */
  List<Event> getEvents() {
    return events;
  }

}
