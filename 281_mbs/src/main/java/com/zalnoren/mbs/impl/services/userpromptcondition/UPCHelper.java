/*
 * Tracks the UserInteraction, UserInteractionFactory and UserSessionManager services through
 * serviceChanged. It holds at most one interaction and one factory reference, plus an ordered list
 * of session managers that getSessionFor searches newest first. Bundle uninstall events and clear
 * requests are passed on to UserPromptConditionImpl, through AccessController.doPrivileged when
 * its security flag is set; lock, run and unlock hand the request kind and event over through
 * fields, so lock must come before doPrivileged. setAnswer and getAnswer write and read persisted
 * answers keyed by bundle id, levels, catalog and message. The remaining methods record
 * applications being destroyed and the interactions they wait on, so that notifyAppDestroying can
 * dispose those interactions.
 */
package com.zalnoren.mbs.impl.services.userpromptcondition;

import com.zalnoren.mbs.services.userinteraction.UserInteraction;
import com.zalnoren.mbs.services.userinteraction.UserInteractionFactory;
import com.zalnoren.mbs.services.userpromptcondition.NLS;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionApplicationListener;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionCleaner;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionStore;
import com.zalnoren.mbs.services.userpromptcondition.UserSession;
import com.zalnoren.mbs.services.userpromptcondition.UserSessionListener;
import com.zalnoren.mbs.services.userpromptcondition.UserSessionManager;
import com.zalnoren.util.common.PropertyUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.util.mobile.UserPromptCondition;

/**
 * Helper class for UserPromptCondition implementation
 * handle registration / unregistration of the
 * {@link UserInteraction} and {@link UserSessionManager} services
 * listen to the BundleEvent.UNINSTALLED in order to remove the
 * {@link UserPromptCondition}s of the uninstalled bundle
 * handle all persistent conditions in the storage
 *
 */
public class UPCHelper implements ServiceListener, BundleListener, 
  UserPromptConditionCleaner, UserSessionListener, UserPromptConditionStore,
  UserPromptConditionApplicationListener, PrivilegedAction {

  /**
   * Read once when the class is initialised; it gates all DEBUG output, and callers also test it
   * before building their messages.
   */
  public final static boolean DEBUG =
  PropertyUtils.getBoolean(null, "mbs.upc.debug");

  /**
   * Maps each UserSessionManager reference to the service object obtained for it, so that
   * UNREGISTERING can find the object to drop from userSessionManagers.
   */
  private final Hashtable sessionManagersSRefs;
  /**
   * Session managers in registration order; getSessionFor walks this list from the end, so later
   * registrations are asked first.
   */
  private final Vector    userSessionManagers;
  
  /**
   * Pids of applications that have been reported by notifyAppDestroying and not yet by
   * notifyAppDestroyed.
   */
  private 	    final Vector    destroyingApps;
  /**
   * Maps an application pid to a Vector of {factory, interaction} pairs; every access synchronizes
   * on the table itself.
   */
  private final Hashtable waitingUIApps;

  /**
   * The reference whose service object is held in UserPromptConditionImpl.userInteraction; it is
   * released before being replaced or cleared.
   */
  private ServiceReference userInteractionRef;
  private ServiceReference userInteractionFactoryRef;
  
  
  public static final String PREFIX = "[UserPromptConditions]";
  /**
   * Set by initUserInteraction; until then a newly registered UserInteraction is not acquired.
   */
  private boolean userIntercationUsed;
  private UserInteractionFactory userInteractionFactory;
  
  
  public UPCHelper() {
    sessionManagersSRefs  = new Hashtable(11, (float) 0.75);
    userSessionManagers   = new Vector(11);
    destroyingApps  		  = new Vector(1);
    waitingUIApps 		    = new Hashtable(5, (float) .75);
  }
  
  /**
   * Returns whatever UserPromptConditionImpl.upcHelper currently holds; it does not create an
   * instance.
   */
  public static UserPromptConditionApplicationListener getInstance() {
    return UserPromptConditionImpl.upcHelper;
  }
  
  /**
   * Writes to standard output whether or not DEBUG is set.
   */
  public static void INFO(String msg) {
    System.out.println(PREFIX + "[INFO] " + msg);
  }
  
  public static void ERROR(String msg) {
    ERROR(msg, null);
  }
  
  /**
   * The message goes to standard output and the stack trace, if any, to standard error.
   */
  public static void ERROR(String msg, Throwable t) {
    System.out.println(PREFIX + "[ERROR] " + msg);
    if (t != null)
      t.printStackTrace();
  }
  
  public static void DEBUG(String msg) {
    DEBUG(msg, null);
  }
  
  /**
   * Prints nothing unless DEBUG is true, so the callers' own checks only save the cost of building
   * the message.
   */
  public static void DEBUG(String msg, Throwable t) {
    if (DEBUG) {
      System.out.println(PREFIX + "[DEBUG] " + msg);
      if (t != null)
        t.printStackTrace();
    }
  }
  
//listening to UserInteraction, UserInteractionFactory and UserSessionManager services
  public void serviceChanged(ServiceEvent event) {
    if (DEBUG)
      DEBUG(NLS.fmt("[UPCHelper][serviceChanged] event: {0}", event));
    Object service;
    ServiceReference sRef = event.getServiceReference();
    String[] objectClasses = (String[]) sRef.getProperty("objectclass");
    // A service registered under several of these interface names is handled once for each
    // matching name in its objectclass array.
    for (int i = 0; i < objectClasses.length; i++) {

      if (objectClasses[i].equals(UserInteraction.class.getName())) {
        switch (event.getType()) {
        case ServiceEvent.REGISTERED:
          if (DEBUG)
            DEBUG(NLS.fmt("[UPCHelper][serviceChanged] ui registered sRef: {0}", sRef));
          
          // Any held UserInteraction is released first, even when userIntercationUsed is false, in
          // which case none is held after this event.
          if (userInteractionRef != null) {
        	UserPromptConditionImpl.bCtx.ungetService(userInteractionRef);
        	userInteractionRef = null;
        	UserPromptConditionImpl.userInteraction = null;
          }
          // The new service is acquired only once initUserInteraction has run.
          if (userIntercationUsed) {
            UserPromptConditionImpl.userInteraction = (UserInteraction) UserPromptConditionImpl.bCtx.getService(sRef);
            userInteractionRef = sRef;
            if (DEBUG)
              DEBUG(NLS.fmt("[UPCHelper][serviceChanged] New UserInteraction registered: {0}", UserPromptConditionImpl.userInteraction));
          }
          break;
        case ServiceEvent.UNREGISTERING:   
          // Identity check: an unregistering UserInteraction that is not the one in use is
          // ignored.
          if (userInteractionRef == sRef) {
            if (DEBUG) 
                DEBUG(NLS.fmt("[UPCHelper][serviceChanged] ui unregistered sRef: {0}", sRef));
            UserPromptConditionImpl.bCtx.ungetService(sRef);
            UserPromptConditionImpl.userInteraction = null;
            // Falls back to any other registered UserInteraction; if none is left the static field
            // stays null.
            userInteractionRef = UserPromptConditionImpl.bCtx.getServiceReference(UserInteraction.class.getName());
            if (userInteractionRef != null) {
                UserPromptConditionImpl.userInteraction = (UserInteraction) UserPromptConditionImpl.bCtx.getService(userInteractionRef);
                if (DEBUG) 
                    DEBUG(NLS.fmt("[UPCHelper][serviceChanged] ui unregistered new ui found userInteractionRef: {0}", userInteractionRef));
            }
          } 
          break; 
        } // switch
      } // if      
      else if (objectClasses[i].equals(UserInteractionFactory.class.getName())) {
          switch (event.getType()) {
          case ServiceEvent.REGISTERED:
              if (DEBUG)
                  DEBUG(NLS.fmt("[UPCHelper][serviceChanged] UserInteractionFactory registered sRef: {0}", sRef));
              
              // Unlike UserInteraction, the factory is acquired on every registration without
              // waiting for an init call, replacing any factory already held.
              if (userInteractionFactoryRef != null) {
                UserPromptConditionImpl.bCtx.ungetService(userInteractionFactoryRef);
                userInteractionFactoryRef = null;
                userInteractionFactory    = null;
              }
              userInteractionFactory = (UserInteractionFactory) UserPromptConditionImpl.bCtx.getService(sRef);
              userInteractionFactoryRef = sRef;
              if (DEBUG)
                  DEBUG(NLS.fmt("[UPCHelper][serviceChanged] New UserInteractionFactory registered: {0}", userInteractionFactory));
              
              break;
          case ServiceEvent.UNREGISTERING:    
              if (userInteractionFactoryRef == sRef) {
                  if (DEBUG) 
                      DEBUG(NLS.fmt("[UPCHelper][serviceChanged] UserInteractionFactory unregistered sRef: {0}", sRef));
                  UserPromptConditionImpl.bCtx.ungetService(sRef);
                  userInteractionFactory = null;
                  // Falls back to any other registered factory; if none is left, both fields stay
                  // null until getUserInteractionFactory or a new registration finds one.
                  userInteractionFactoryRef = UserPromptConditionImpl.bCtx.getServiceReference(UserInteractionFactory.class.getName());
                  if (userInteractionFactoryRef != null) {
                      userInteractionFactory = (UserInteractionFactory) UserPromptConditionImpl.bCtx.getService(userInteractionFactoryRef);
                      if (DEBUG) 
                          DEBUG(NLS.fmt("[UPCHelper][serviceChanged] Old UserInteractionFactory unregistered and new UserInteractionFactory found : {0}", userInteractionFactoryRef));
                  }
              } 
              break; 
          } // switch
      }
      else if (objectClasses[i].equals(UserSessionManager.class.getName())) {
        switch (event.getType()) {
        case ServiceEvent.REGISTERED:
          // Each registration is appended to the end of the list, which makes it the first manager
          // getSessionFor asks.
          service = UserPromptConditionImpl.bCtx.getService(sRef);
          sessionManagersSRefs.put(sRef, service);
          userSessionManagers.addElement(service);
          break; 

        case ServiceEvent.UNREGISTERING:    
          // The service is released even if the reference was never recorded; the map lookup then
          // returns null and the list is left unchanged.
          UserPromptConditionImpl.bCtx.ungetService(sRef);
          service = sessionManagersSRefs.remove(sRef);
          if (service != null)
            userSessionManagers.removeElement(service);
          break; 
        } // switch
      }
    } // for        
  }
  
  // Initializes the user interaction
  void initUserInteraction() {
      // The flag is set first so that later REGISTERED events acquire replacements; if no
      // UserInteraction is registered now, the static field stays null until one is.
      userIntercationUsed = true;
      userInteractionRef = UserPromptConditionImpl.bCtx.getServiceReference(
          UserInteraction.class.getName());
      UserPromptConditionImpl.userInteraction = (userInteractionRef != null)?
          (UserInteraction) UserPromptConditionImpl.bCtx.getService(userInteractionRef) :
              null;
  }
  
  /** 
   * Provides the user interaction factory.
   * @return The user interaction factory
   */
  UserInteractionFactory getUserInteractionFactory() {
      // Looks the factory up lazily when none is held; if none is registered it returns null and
      // repeats the lookup on the next call.
      if (null == userInteractionFactory) {
          userInteractionFactoryRef = UserPromptConditionImpl.bCtx.getServiceReference(
                  UserInteractionFactory.class.getName());
          userInteractionFactory = (userInteractionFactoryRef != null)?
                  (UserInteractionFactory) UserPromptConditionImpl.bCtx.getService(userInteractionFactoryRef) :
                      null;
      }
      return userInteractionFactory;
  }
  
  // if bundle is uninstalled remove all conditions responsible for this bundle
  public void bundleChanged(BundleEvent event) {
    switch (event.getType()) {
      // Only UNINSTALLED events are acted on; every other bundle event type falls through the
      // switch and does nothing.
      case BundleEvent.UNINSTALLED: 
        // With security on, removal runs inside doPrivileged. lock blocks until any earlier
        // request has been taken by run, and pendingEvent is written after lock so another thread
        // cannot overwrite it before run reads it.
        if (UserPromptConditionImpl.security) {
          lock(DOPRIB_BUNDLE_CHANGED);
          pendingEvent = event;
          AccessController.doPrivileged(this);
        }
        else
          UserPromptConditionImpl.removeCondition(event.getBundle());
    }
  }
  
  public void clear() {    
    // Same lock-then-doPrivileged handoff as bundleChanged, with no event to pass.
    if (UserPromptConditionImpl.security) {
      lock(DOPRIV_CLEAR);
      AccessController.doPrivileged(this);
    }
    else
      UserPromptConditionImpl.clear();
  }
  
  // collects all UserSessionManager services which are already registered
  void initAllUserSessionManagers() {
    // Picks up session managers that were registered before the listener saw their events; a
    // failure is only logged and leaves the list as it was.
    try {
      ServiceReference[] sRefs = 
        UserPromptConditionImpl.bCtx.getServiceReferences (UserSessionManager.class.getName(), null);
      Object service;
      if (sRefs != null) {
        for (int i = 0; i < sRefs.length; i++) {
          service = UserPromptConditionImpl.bCtx.getService(sRefs[i]);
          sessionManagersSRefs.put(sRefs[i], service);
          userSessionManagers.addElement(service);
        }
      }
    } 
    catch (InvalidSyntaxException e) {
      ERROR("Problem while trying to init all UserSessionManager services!", e);
    }
  }
  
  // cycle all UserSessionManagers and try to get session
  // session return - the active session will be the last registered UserSessionManager service 
  UserSession getSessionFor(Bundle bundle) {
    // Example: with managers A then B registered, B is asked first and A only if B returns null;
    // if no manager has a session for the bundle, null is returned.
    UserSession session = null;
    UserSessionManager sMS = null;
    
    if (userSessionManagers != null) {
      for (int i = userSessionManagers.size() - 1; i >= 0; i--) {
        sMS = (UserSessionManager) userSessionManagers.elementAt(i);
        session = sMS.getSession(bundle);
        if (session != null)
          return session;
      }
    }
    return session;
  }
  
  /**
   * Removes all UserPromptConditions belonging
   * to the session parameter. 
   */
  public void sessionFinished(UserSession session) {
    UserPromptConditionImpl.removeSessionCondition(session);
  }
  
  /*
   * Use synchronized block, since few threads can use the same instance of UPCHelper
   */
  private boolean  locked  		    = false;
  /**
   * Number of threads blocked in lock; unlock calls notifyAll only when this is positive.
   */
  private int      waiting 	      = 0;
  /**
   * Request kinds stored in type by lock and read back by run.
   */
  private static final int DOPRIB_BUNDLE_CHANGED = 1;
  private static final int DOPRIV_CLEAR          = 2;
  /**
   * The uninstall event passed from bundleChanged to run; run resets it to null.
   */
  private BundleEvent      pendingEvent  = null;

  /**
   * Blocks while another request holds the lock, then claims it and records the request kind. Any
   * exception from wait, including an interruption, is swallowed and the loop checks the flag
   * again.
   */
  synchronized void lock(int type) {
    while (locked) {
      waiting++;
      try {
        wait();
      } catch (Exception ex) { }
      waiting--;
    }
    locked = true;
    this.type = type;
  }

  synchronized void unlock() {
    locked = false;
    if (waiting > 0)
      notifyAll();
  }
  
  private int type;
  /**
   * Called by doPrivileged. It copies type and pendingEvent into locals and unlocks before doing
   * the removal, so the lock covers only the handoff and a waiting thread can continue while this
   * removal runs.
   */
  public Object run() {
    final int type = this.type;
    final BundleEvent event = pendingEvent;
    pendingEvent = null;
    unlock();
    switch (type) {
    case DOPRIB_BUNDLE_CHANGED:
      UserPromptConditionImpl.removeCondition(event.getBundle());	
      break;
    case DOPRIV_CLEAR:
      UserPromptConditionImpl.clear();
      break;
    }
    return null;
  }
  
  public void setAnswer(Bundle bundle, String catalog, String message,
  String levels, String defLevel, int answer) {
  	if (UPCHelper.DEBUG) {
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] bundle: {0} id: {1}", bundle, "" + (bundle != null ? bundle.getBundleId() : -1)));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] catalog: {0}", catalog));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] message: {0}", message));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] levels: {0}", levels));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] defLevel: {0}", defLevel));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][setAnswer] answer: {0}", "" + answer));
  	}
    // Arguments in the order levels, default level, catalog, message; the same four values
    // identify the stored entry that getAnswer looks up.
    String[] args = new String [4];
    args[0] = levels;
    args[1] = defLevel;                   
    args[2] = catalog;                   
    args[3] = message;
    try {
      ConditionInfo cInfo = 
        new ConditionInfo(UserPromptCondition.class.getName(), args);
      Condition tmp = UserPromptCondition.getCondition(bundle, cInfo);
      // Only conditions of this implementation can be persisted; any other condition that comes
      // back is skipped without notice.
      if (tmp instanceof UserPromptConditionImpl) {
        UserPromptConditionImpl upc = (UserPromptConditionImpl) tmp;
        // -1 is also what getAnswer returns when nothing is stored, so passing it removes the
        // stored entry.
        if (answer != -1) {
          // The stored text comes from getMessage for the answer code, and the code itself is kept
          // as the status that getAnswer reads back.
          String sAnswer = UserPromptConditionImpl.getMessage(answer);
          UserPromptConditionImpl.addPersistentCondition(upc, sAnswer, answer);
        }
        else
          UserPromptConditionImpl.removePersistentCondition(upc);
      }
    }
    catch (Throwable t) {
      // Every failure, including errors from building the condition, is only logged; the caller
      // gets no indication.
      UPCHelper.ERROR(t.getMessage(), t);
    }
  }
  
  public int getAnswer(Bundle bundle, String catalog, String message,
  String levels, String defLevel) {
  	if (UPCHelper.DEBUG) {
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][getAnswer] bundle: {0} id: {1}", bundle, "" + (bundle != null ? bundle.getBundleId() : -1)));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][getAnswer] catAlog: {0}", catalog));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][getAnswer] message: {0}", message));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][getAnswer] levels: {0}", levels));
  		UPCHelper.DEBUG(NLS.fmt("[UPCHelper][getAnswer] defLevel: {0}", defLevel));
    }
    // -1 means no stored answer and is also returned for a null bundle; otherwise the status of
    // the matching ConditionData is returned.
    int answer = -1;
    ConditionData cData; 
    if (bundle != null) {
      cData = UserPromptConditionImpl.findPersistentCondition(bundle.getBundleId(), 
                                                              levels, 
                                                              catalog, 
                                                              message);
      if (cData != null)
        answer = cData.status;
    }
    return answer;
  }
  
  public void notifyAppDestroyed(String appPid) {
  	if (UPCHelper.DEBUG)
  		UPCHelper.DEBUG("[UPCHelper][notifyAppDestroyed] appPid: " + appPid);
    // Removes only the first equal pid; because notifyAppDestroying appends one entry per call,
    // each destroyed notice cancels one destroying notice.
    destroyingApps.removeElement(appPid);
  }
  
	public void notifyAppDestroying(String appPid) {
  	if (UPCHelper.DEBUG)
  		UPCHelper.DEBUG("[UPCHelper][notifyAppDestroying] appPid: " + appPid);
    // The pid is recorded before disposal, so isDestroyingApp already returns true while the
    // interactions are being disposed.
    destroyingApps.addElement(appPid);
    // Iterates over the copy made by getWaitingUIApp, so dispose callbacks that call
    // rmvWaitingUIApp do not shift this loop; the pairs themselves stay in waitingUIApps.
    Vector uis = getWaitingUIApp(appPid);
    if (null != uis) {
    	for (int i = 0; i < uis.size(); i++) {
    		Object[] ud = (Object[]) uis.elementAt(i);
    		if (UPCHelper.DEBUG)
    			UPCHelper.DEBUG("[UPCHelper][notifyAppDestroying] Dispose\n  uiFactory: " + ud[0] + "\n ui: " + ud[1]);
    		((UserInteractionFactory) ud[0]).dispose((UserInteraction) ud[1]);
    	}
    }
  }
  
  boolean isDestroyingApp(String appHandlePid) {
  	// Vector.contains compares with equals, so any equal pid string matches, not just the same
  	// instance.
  	boolean res = destroyingApps.contains(appHandlePid);
  	return res;
  }
  
  void rmvWaitingUIApp(String appPid, UserInteractionFactory uiFactory, UserInteraction ui) {
  	if (appPid != null) {
  		synchronized (waitingUIApps) {
    		Vector uis = (Vector) waitingUIApps.get(appPid);
    		if (null != uis) {
    			for (int i = 0; i < uis.size(); i++) {
    				Object[] ud = (Object[]) uis.elementAt(i);
    				// Both the factory and the interaction are compared by identity, and only the
    				// first matching pair is removed; the pid's Vector stays in the table even
    				// when it becomes empty.
    				if (ud[0] == uiFactory && ud[1] == ui) {
    					uis.removeElementAt(i);
    					break;
    				}
    			}
    		}
    	}
    }
  }
  
  void addWaitingUIApp(String appPid, UserInteractionFactory uiFactory, UserInteraction ui) {
  	// A null pid is ignored; the first pair for a pid creates its Vector, and the same pair can be
  	// added more than once.
  	if (appPid != null) {
	  	synchronized (waitingUIApps) {
		    Vector uis = (Vector) waitingUIApps.get(appPid);
		    if (null == uis) {
		    	uis = new Vector(1);
		    	waitingUIApps.put(appPid, uis);
		    }
		    uis.addElement(new Object[] {uiFactory, ui});
    	}
    }
  }
  
  /**
   * Returns a copy taken under the table's lock, or null when the pid is null or has no entry; the
   * Object[] pairs inside are shared with the table, not copied.
   */
  Vector getWaitingUIApp(String appPid) {
  	Vector res = null;
		
		if (appPid != null) {
	  	synchronized (waitingUIApps) {
	  		Vector uis = (Vector) waitingUIApps.get(appPid);
	  		if (uis != null) {
	  			res = new Vector(uis.size());
	  			res.addAll(uis);
	  		}
	  	}
	  }
    
    return res;
  }

}
