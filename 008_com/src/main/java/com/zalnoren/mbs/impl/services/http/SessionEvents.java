/*
 * Queues session create and destroy events on ApplicationSession.queue and delivers them on a
 * dispatcher thread to the registered HttpSessionListeners. The thread starts only when events are
 * pending, and a timer check every 180000 ticks retires it after inactivity. When a listener call
 * hangs or the thread dies, newEventDispatcher hands the listener lists to a fresh, unstarted
 * instance. The state bits used here are 8 for not started, 1 for stopped and 4 for a broadcast in
 * progress. A newly added listener also gets a created event for each valid session already held.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSessionListener;

/**
 * Dispatches session create/destroy notifications to the registered HttpSessionListeners. If a listener hangs, a new
 * event dispatcher thread is started.
 * 
 */
class SessionEvents extends EventThread implements TimerListener {
  /** registered HttpSessionListeners */
  ArrayList listeners = new ArrayList(5);

  /** listeners removed while a notification is in progress */
  ArrayList toRemove = new ArrayList(5);

  /**
   * Time of last dispatcher activity. It is used to stop the thread after a long period of inactivity.
   */
  long lastActivity = 0;

  /**
   * A listener call running longer than this many Time.getTick units makes checkTime report a
   * hang.
   */
  static long timeout = 30000;

  SessionEvents() {
    super(Thread.currentThread().getThreadGroup(), "HTTP Session Events", ApplicationSession.queue);
    // Bit 8 keeps the thread unstarted until start() finds queued events.
    state = 8;
  }

  SessionEvents(SessionEvents prev) {
    super(Thread.currentThread().getThreadGroup(), "HTTP Session Events", ApplicationSession.queue);
    state = 8;
    // The replacement takes over both lists and clears them in prev, so the retired instance
    // cannot change them afterwards.
    listeners = prev.listeners;
    toRemove = prev.toRemove;
    prev.toRemove = prev.listeners = null;
  }

  /**
   * Starts the dispatcher thread if it is suspended and there are pending events.
   */
  public void start() {
    // Clearing only bit 8 (0xf7) makes a second call do nothing, and an empty queue leaves the
    // thread unstarted.
    if ((state & 8) != 0 && queue.size() > 0) {
      state &= 0xf7;
      lastActivity = Time.getTick();
      Timer timer = ServerManager.timer;
      if (timer != null) timer.addNotifyListener(this, 5, 0, 180000L, 0);
      super.start();
    }
  }

  /**
   * Adds session creation or destruction event.
   */
  void addSessionEvent(ApplicationSession session, boolean created) {
    synchronized (queue) {
      // Events are dropped once stopped or while nobody listens, so no thread is started for them.
      if ((state & 1) != 0 || listeners.size() == 0) return;
      SessionEvent event = new SessionEvent(session, null, created);
      addEvent(event, true);
      if ((state & 1) == 0) start();
    }
  }

  /**
   * Replays the current sessions as created events addressed to this one listener, then starts the
   * dispatcher to deliver them.
   */
  static void addAllSessions(HttpSessionListener listener) {
    ServerManager defServerManager = HttpActivator.defServerManager;
    if (defServerManager != null) processSM(defServerManager, listener);
    Hashtable smanagers = HttpActivator.servManagers;
    if (smanagers != null) {
      synchronized (smanagers) {
        for (Enumeration elements = smanagers.elements(); elements.hasMoreElements();)
          processSM((ServerManager) elements.nextElement(), listener);
      }
    }
    SessionEvents events = ApplicationSession.events;
    if (events != null) events.start();
  }

  static void processSM(ServerManager sman, HttpSessionListener listener) {
    Hashtable sessions = sman.sessions;
    if (sessions == null) return;
    synchronized (sessions) {
      for (Enumeration vals = sessions.elements(); vals.hasMoreElements();) {
        ApplicationSession session = (ApplicationSession) vals.nextElement();
        if (session.valid) {
          SessionEvents events = ApplicationSession.events;
          // The dispatcher was set to null after a failed restart, so nothing can deliver these
          // events.
          if (events == null) return;
          events.addEvent(new SessionEvent(session, listener, true), true);
        }
      }
    }
  }

  /**
   * notify needs the caller to hold the queue monitor; bit 1 makes processEvent, timer and
   * addSessionEvent stop working.
   */
  void stop() {
    state |= 1;
    listeners.clear();
    toRemove.clear();
    queue.notify();
  }

  /** Checks for a hanging listener or a dead dispatcher thread. */
  public boolean checkTime() {
    // Local copies, because notifyListener resets time and bad under the queue lock.
    long t = time;
    Object bad = this.bad;
    return (state & 8) == 0 && (!thread.isAlive() || (bad != null && t > 0 && Time.getTick() - t > timeout));
  }

  public int getThreadPriority() {
    return Thread.NORM_PRIORITY;
  }

  public void newEventDispatcher() {
    // This instance is marked stopped first; if building the replacement fails, events becomes
    // null and addAllSessions skips starting.
    state |= 1;
    try {
      Log log = HttpActivator.log;
      if (log != null && log.getLogLevel() >= 2) {
        log.warning(NLS.fmt("Hanged HttpSessionListener {0}, starting new dispatcher thread", bad), null);
      }
      ApplicationSession.events = new SessionEvents(ApplicationSession.events);
    }
    catch (Throwable t) {
      Log log = HttpActivator.log;
      if (log != null && log.getLogLevel() >= 1) {
        log.error("Error starting session events dispatcher thread", t);
      }
      ApplicationSession.events = null;
    }
  }

  //! Log throwable
  public void print(Throwable t) {
    Log log = HttpActivator.log;
    if (log != null && log.getLogLevel() >= 2) {
      log.warning(baseName, t);
    }
  }

  /** Dispatches session event. */
  public void processEvent() {
    SessionEvent event = (SessionEvent) element;
    int size = 0;
    if (event.listener == null) {
      synchronized (queue) {
        // Size is taken under the lock, and bit 4 makes removeListener defer removals to toRemove,
        // so the loop's indices stay valid.
        size = listeners.size();
        if ((state & 1) != 0) return;
        if (size > 0) state |= 4;
      }
      try {
        for (int i = 0; i < size; i++)
          notifyListener(event, (HttpSessionListener) listeners.get(i));
      }
      finally {
        synchronized (queue) {
          // stop() already cleared both lists, so there is nothing to apply.
          if ((state & 1) != 0) return;
          // 0xf1 clears bits 2, 4 and 8 and keeps bit 1, then the deferred removals are applied.
          state &= 0xf1;
          for (int i = 0; i < toRemove.size(); i++)
            listeners.remove(toRemove.get(i));
          toRemove.clear();
        }
      }
    }
    else notifyListener(event, event.listener);
  }

  //! Sends notification to one listener
  void notifyListener(SessionEvent event, HttpSessionListener listener) {
    // Records the listener and its start tick so checkTime can spot a hang.
    bad = listener;
    time = Time.getTick();
    try {
      if (event.created) listener.sessionCreated(event);
      else listener.sessionDestroyed(event);
    }
    catch (Throwable t) {
      Log log = HttpActivator.log;
      if (log != null && log.getLogLevel() >= 2) log.warning(
          NLS.fmt("Exception notifying session listener {0}", listener), t);
    }
    finally {
      synchronized (queue) {
        bad = null;
        time = 0;
        // A stopped instance does not refresh its activity time.
        if ((state & 1) == 0) lastActivity = Time.getTick();
      }
    }
  }

  //! Stops thread after long period of inactivity
  public void timer(int event) {
    synchronized (queue) {
      if ((state & 1) != 0) return;
      // For example, with bit 2 set and 180001 ticks since lastActivity, the thread is stopped and
      // an unstarted replacement keeps the listeners; otherwise the check is scheduled again.
      if ((state & 2) != 0 && Time.getTick() - lastActivity > 180000) {
        state |= 1;
        queue.notify();
        ApplicationSession.events = new SessionEvents(ApplicationSession.events);
      }
      else ServerManager.timer.addNotifyListener(this, 5, 0, 180000L, 0);
    }
  }

  //! Add new listener
  void addListener(HttpSessionListener listener) {
    // Refreshing lastActivity keeps the timer from retiring the thread just as the replay events
    // arrive.
    lastActivity = Time.getTick();
    listeners.add(listener);
    addAllSessions(listener);
  }

  //! Remove session listener
  void removeListener(Object service) {
    // During a broadcast the removal waits in toRemove until processEvent finishes the loop.
    if ((state & 4) != 0) toRemove.add(service);
    else listeners.remove(service);
  }
}
