/*
 * Turns condition events into command events according to rules kept in a RuleStore. A
 * ServiceTracker waits for both a RuleStore and an EventAdmin. Once both are there, init
 * subscribes this object to one condition topic per condition type that has an active rule, and to
 * the store-change topic. Only after that does it publish the RuleManager service. A condition
 * event looks up the rules for its type and id, and each active match posts an event on a command
 * topic. regConditions holds one handler registration per condition type and follows rule edits
 * and store notices. Losing either tracked service undoes every registration through deInit.
 */
package com.zalnoren.mbs.impl.automation.rule;

import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.RuleManager;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.mbs.service.automation.util.EventCreator;
import com.zalnoren.util.ref.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The implementation of the Rule Manager service.
 */
public class RuleManagerImpl implements 
      RuleManager, EventHandler, ServiceTrackerCustomizer {

  /** Enable/disable the debugs */
  public static boolean DEBUG = Boolean.getBoolean("automation.rule.debug") ;
  
	private BundleContext bc;
  private Log log;
  
  /**
   * A hashtable of ServiceRegistrations.
   * 
   * key = condition type ; value = registration object for
   * this type.
   */
  private Hashtable regConditions;
  
  /**
   * Scratch table for registration properties, shared by init and addActiveConditionType and
   * cleared before each use; setActive and handleRule use local tables of the same name instead.
   */
  private Hashtable props = new Hashtable(10);
  
	private EventAdmin eventAdmin;
	
	private RuleStore ruleStore;
	
	private ServiceTracker serviceTracker;
  
  private ServiceRegistration ruleManagerReg;

  private ServiceRegistration ruleStoreReg;
  
  /**
   * Set only by init and cleared only by deInit, so each runs at most once for every time both
   * services are present.
   */
  private boolean inited;
  
  /**
   * Builds the outbound property tables and events; it is a pooled implementation when that class
   * can be loaded, otherwise the plain one.
   */
  private EventCreator eventCreator;
	
	/**
	 * Matches services registered under either the RuleStore or the EventAdmin interface name;
	 * Constants.OBJECTCLASS is the same "objectClass" key written literally in the first clause.
	 */
	private static final String FILTER = "(|(objectClass="
	  + RuleStore.class.getName() + ")"
    + "(" + Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() +")"
		+ ")";
	
	/**
	 * Creates an instance of RuleManagerImpl.
	 * 
	 * @param bc
	 *            an instance of BundleContext.
	 */
	public RuleManagerImpl(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
	  
		try {
      // Loaded by name; any Throwable, including a missing class or a failed cast, falls back to a
      // plain EventCreator.
      eventCreator = (EventCreator) 
                 Class.forName("com.zalnoren.mbs.service.automation.util."
               + "EventCreatorPooled").newInstance();
    } catch (Throwable t) {
      t.printStackTrace();
      eventCreator = new EventCreator();
    }
	  
    if (DEBUG) {
      log.setDebug(true);
      log.setPrintOnConsole(true);
    }

		try {
			// Opened last because open can call addingService at once for services already
			// registered, and that path uses bc, log and eventCreator.
			serviceTracker = new ServiceTracker(bc, 
          bc.createFilter(FILTER), this);
			serviceTracker.open();
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}
  
  /**
   * Occurs when the services (RuleStore and EventAdmin) are already injected
   * and may start the work.
   */
  private void init() {
    // Called on each service arrival, so only the second one does the work; for example, if
    // EventAdmin comes first, ruleStore is still null and nothing happens until the store arrives.
    if (!inited && ruleStore != null && eventAdmin != null) {
  
      // getRules answers with null, a single RuleInfo, or a Vector of them, and each caller in
      // this class handles all three shapes; here the two nulls fetch every rule.
      Object o = ruleStore.getRules(null, null);
      if (o != null) {
        if (o instanceof RuleInfo) {
          RuleInfo ri = (RuleInfo) o;
          if (ri.isActive()) {
            addActiveConditionType(ri.getConditionType());
          }
        } else {
          Vector v = (Vector) o;
          for (int i = 0; i < v.size(); i++) {
            RuleInfo ri = (RuleInfo) v.elementAt(i);
            String condType = ri.getConditionType();
            if (ri.isActive()) {
              addActiveConditionType(condType);
            }
          }
        }
      }
      
      // Cleared after the condition registrations above, because those reuse this same table.
      props.clear();
      props.put(EventConstants.EVENT_TOPIC, 
          new String[]{"com/zalnoren/mbs/automation/rule/store"});
      
      // Same handler as the condition topics; handleEvent tells the two apart by topic.
      ruleStoreReg = bc.registerService(EventHandler.class.getName(), 
          this, props);
      // Published last, so clients only find the manager once both dependencies and the condition
      // handlers are in place.
      ruleManagerReg = bc.registerService(RuleManager.class.getName(), 
          this, null);
      
      inited = true;
    }
  }
  
  /**
   * Occurs when the service RuleStore or EventAdmin is unregistered and the
   * work should stop.
   */
  private void deInit() {
    // Does nothing if init never ran or already was undone.
    if (inited) {
      
      ruleManagerReg.unregister();
      ruleStoreReg.unregister();
      
      if (regConditions != null) {
        Enumeration e = regConditions.elements();
        while (e.hasMoreElements()) {
          ServiceRegistration reg = (ServiceRegistration) e.nextElement();
          reg.unregister();
        }
        
        // Emptied so that a later init registers every active type again, rather than skipping
        // types whose registration is already gone.
        regConditions.clear();
      }
      
      inited = false;
    }
  }
  
	/**
	 * @see RuleManager#createRule(String, String, String, 
	 *                 String, String)
	 */
	public void createRule(String ruleId, String conditionType, 
      String conditionID, String commandType, String commandID) {
	  // Relies on the tracked store being present; setRule then adds or drops the condition
	  // handler by the new rule's active flag and saves it.
	  RuleInfo ri = ruleStore.createRule(ruleId, conditionType, 
        conditionID, commandType, commandID);
    setRule(ri);
	}
  
  /**
   * @see RuleManager#isActive(String)
   */
  public boolean isActive(String ruleID) {
    return getRule(ruleID).isActive();
  }
  
  /**
   * @see RuleManager#setActive(String, boolean)
   */
  public void setActive(String ruleID, boolean isActive) {
    RuleInfo ri = getRule(ruleID);
    if (ri == null) {
      throw new IllegalArgumentException("The rule '" 
          + ruleID + "' is not available");
    }
    
    // Only a real change saves the rule and posts a status event; setting the current value again
    // does nothing.
    if (ri.isActive() != isActive) {
      ri.setActive(isActive);
      
      // The handler for the condition type is added or dropped before the status event goes out.
      setRule(ri);
      
      Hashtable props = eventCreator.newProperties();
      props.put("condition_type", ri.getConditionType());
      props.put("condition_id", ri.getConditionId());
      props.put("command_type", ri.getCommandType());
      props.put("command_id", ri.getCommandId());
      props.put("is_active", Boolean.valueOf(isActive));
      
      Event newEvent = eventCreator.newEvent(
          "com/zalnoren/mbs/automation/rule/status", props);
      if (DEBUG) {
        log.debug("[RULE_MANAGER][postEvent] TOPIC=" 
          + newEvent.getTopic() + " ; ruleId=" + ri.getRuleId() 
          + " : isActive=" + isActive, null);
      }
      // postEvent hands the event to EventAdmin for asynchronous delivery.
      eventAdmin.postEvent(newEvent);
    }
  }
  
	/**
	 * @see RuleManager#removeRule(String)
	 */
	public void removeRule(String ruleID) {
		// An unknown id raises IllegalArgumentException rather than being ignored.
		RuleInfo ri = getRule(ruleID);
		if (ri != null) {
	    removeActiveCondition(ri.getConditionType());
			ruleStore.removeRule(ri);
		} else {
			throw new IllegalArgumentException("The rule '" 
          + ruleID + "' is not available" );
		}
	}
  
  /**
   * Closing the tracker calls removedService for each tracked service, which already runs deInit;
   * the second deInit is then a no-op because inited is false.
   */
  public void release() {
    serviceTracker.close();
    
    deInit();
    
    eventAdmin = null;
    ruleStore = null;
  }

  // ------------------------------------------------------------------------
  // HELPER METHODS
  // ------------------------------------------------------------------------

  /**
	 * Checks whether the store holds an active rule for the given condition type.
	 * 
	 * @param condType the condition type.
	 * @return true if at least one such rule is active.
	 */
	private boolean hasActiveCondition(String condType) {
	  boolean result = false;

	  // Looks up rules by type with a null condition id.
	  Object o = ruleStore.getRules(condType, null);

    if (o == null) {
      result = false;
    } else if (o instanceof RuleInfo) {
      result = ((RuleInfo) o).isActive();
    } else {
      Vector v = (Vector) o;
      int i = 0;
      // Stops at the first active rule; for [inactive, active, inactive] it returns true after
      // index 1.
      while (!result && i < v.size()) {
        result = ((RuleInfo) v.elementAt(i)).isActive();
        i++;
      }
    }
    
    return result;
	}

	/**
	 * Adds a condition (event type) if it's not already added.
	 * This event type will finally lead to sending new corresponding 
	 * command/event.
	 * 
	 * @param condType
	 */
	private void addActiveConditionType(String condType) {
		// Created on first use; deInit empties it but keeps the table.
		if (regConditions == null) {
			regConditions = new Hashtable();
		}
		
		/*
		 * Register only if not already !
		 */
		if (regConditions.get(condType) == null) {
			if (props == null) {
				props = new Hashtable(10);
			} else {
				props.clear();
			}
	
      // For example, type "motion" gives com/zalnoren/mbs/automation/condition/motion.
      String topic = "com/zalnoren/mbs/automation/condition/" + condType;
			props.put(EventConstants.EVENT_TOPIC, new String[] {topic});
			ServiceRegistration register = bc.registerService(
          EventHandler.class.getName(), this, props);
			
			// Kept so that removeActiveCondition and deInit can unregister it later.
			regConditions.put(condType, register);
      if (DEBUG) {
        log.debug("[RULE_MANAGER][register event handler] TOPIC=" 
          + topic, null);
      }
		}
	}

	/**
	 * Remove a condition.
	 * 
	 * @param condType The condition that to remove. 
	 */
	private void removeActiveCondition(String condType) {
	  // The handler stays while the store still holds any active rule of this type.
	  boolean hasOther = hasActiveCondition(condType);
	  if (!hasOther) {
		  if (regConditions != null) {
		    Object o = regConditions.remove(condType);
		    if (o != null) {
		      ((ServiceRegistration) o).unregister();
          if (DEBUG) {
            log.debug("[RULE_MANAGER][unregister event handler] " 
              + "TOPIC=com/zalnoren/mbs/automation/condition/" + condType, null);
          }
		    }
		  }
	  }
	}
	
	/**
	 * A callback from the EventAdmin.
	 * 
	 * @param event the inbound event.
	 */
	public void handleEvent(Event event) {

    // A store-change event carries comma-separated condition types in "remove" and "add", and each
    // token is trimmed. Removals run first, so a type listed in both ends up registered; for
    // example, remove="a, b" and add="b" leaves b subscribed.
    if (event.getTopic().equals("com/zalnoren/mbs/automation/rule/store")) {
				
      String delTypes = (String) event.getProperty("remove");
      String addTypes = (String) event.getProperty("add");
      if (DEBUG) {
        log.debug("[RULE_MANAGER][DBStore is changed] TOPIC=" 
            + event.getTopic() + "\n\tadd=" + addTypes + "\n\tremove=" 
            + delTypes, null);
      }
			if (delTypes != null) {
			  StringTokenizer st = new StringTokenizer(delTypes, ",");
			  while (st.hasMoreTokens()) {
			    String type = st.nextToken().trim();
	        removeActiveCondition(type);
			  }
			}
			if (addTypes != null) {
        StringTokenizer st = new StringTokenizer(addTypes, ",");
        while (st.hasMoreTokens()) {
          String type = st.nextToken().trim();
          addActiveConditionType(type);
        }
			}

		} else { // the code below is for condition events

	    // String.valueOf turns a missing property into the text "null", which is then passed to
	    // the store as the key.
	    String condType = String.valueOf(
          event.getProperty("condition_type"));
	    String condId = String.valueOf(
          event.getProperty("condition_id"));
      if (DEBUG) {
        log.debug("[RULE_MANAGER][receiveEvent] condType=" 
             + condType + " ; condId=" + condId, null);
      }
      
		  // The same three result shapes as in init, here for rules that match both type and id.
		  Object o = ruleStore.getRules(condType, condId);
			
			if (o != null) {
				
        if (o instanceof RuleInfo) {
  				RuleInfo ri = (RuleInfo) o;
          if (DEBUG) {
            log.debug("[RULE_MANAGER][found] RuleInfo=" 
                 + ri, null);
          }
  				handleRule(ri, event);
  			} else {
  				Vector v = (Vector) o;
          if (DEBUG) {
            for (int i = 0; i < v.size(); i++) {
              RuleInfo ri = (RuleInfo) v.elementAt(i);
              log.debug("[RULE_MANAGER][found] RuleInfo=" 
                  + ri, null);
            }
          }
  			  for (int i = 0; i < v.size(); i++) {
  					RuleInfo ri = (RuleInfo) v.elementAt(i);
  					handleRule(ri, event);
  				}
  			}
			}
		}
	}
	
	/**
	 * Assigns an outbound event.
	 * 
	 * @param ri the rule info.
   * @param event the received event.
	 */
	public void handleRule(RuleInfo ri, Event event) {
		// The store may return inactive rules; these produce no event.
		if (ri.isActive()) {
      Hashtable props = eventCreator.newProperties();
      
      // copy the inbound event's properties
      String[] propKeys = event.getPropertyNames();
      // The inbound properties go in first, so the rule's command_type and command_id below
      // replace any inbound values with those names.
      for (int i = 0; i < propKeys.length; i++) {
        props.put(propKeys[i], event.getProperty(propKeys[i]));
      }
      props.put("command_type", ri.getCommandType());
      props.put("command_id", ri.getCommandId());
      
      // For example, command type "light" gives the topic
      // com/zalnoren/mbs/automation/command/light.
      Event newEvent = eventCreator.newEvent("com/zalnoren/mbs/automation/command/" 
                      + ri.getCommandType(), props);
      if (DEBUG) {
        log.debug("[RULE_MANAGER][postEvent] TOPIC=" + newEvent.getTopic() 
            + " ; cmdId=" + ri.getCommandId(), null);
      }
			eventAdmin.postEvent(newEvent);
		}
	}
	
	// ------------------------------------------------------------------------
	// ServiceTrackerCustomizer implementation
	// ------------------------------------------------------------------------
	/**
	 * A callback from the ServiceTracker.
	 * 
	 * @param ref the service reference.
	 */
	public Object addingService(ServiceReference ref) {
		// The object returned is what the tracker keeps and later passes to removedService.
		Object serv = bc.getService(ref);
    
    if (serv instanceof EventAdmin) {
      eventAdmin = (EventAdmin) serv;
      init();
    } else if (serv instanceof RuleStore) {
      ruleStore = (RuleStore) serv;
      init();
    }
		return serv;
	}
	
	/**
	 * A callback from the ServiceTracker.
	 * 
	 * @param ref the service reference.
	 */
	public void modifiedService(ServiceReference ref, Object obj) {
	}
	
	/**
	 * A callback from the ServiceTracker.
	 * 
	 * @param ref the service reference.
	 */
	public void removedService(ServiceReference ref, Object serv) {
	  // Runs when either service leaves; the other field is kept, so when a replacement arrives,
	  // addingService calls init again.
	  deInit();
    
    if (serv instanceof EventAdmin) {
      eventAdmin = null;
    } else if (serv instanceof RuleStore) {
      ruleStore = null;
    }
	}

	// ------------------------------------------------------------------------
	// MISC METHODS
	// ------------------------------------------------------------------------  

	/**
	 * @see RuleManager#getRule(String)
	 */
	public RuleInfo getRule(String ruleID) {
    // Delegates to the tracked store.
    return ruleStore.getRule(ruleID);
	}

	/**
	 * Sets a rule information wrapper object to the database.
	 * 
   * @param ri the rule information.
	 * @return the rule identifier.
	 */
	protected String setRule(RuleInfo ri) {
		// An active rule makes sure its type has a handler. An inactive one drops the handler only
		// if hasActiveCondition finds no active rule of that type.
		if (ri.isActive()) {
			addActiveConditionType(ri.getConditionType());
		} else {
      removeActiveCondition(ri.getConditionType());
		}

		ruleStore.setRule(ri);
  
		return ri.getRuleId();
	}

	/**
	 * @see RuleManager#listRuleIDs()
	 */
	public String[] listRuleIDs() {

		// Returns null, not an empty array, when the store has no rules; a single RuleInfo gives a
		// one-element array.
		Object o = ruleStore.getRules(null, null);
    String[] result;
        
    if (o == null) {
      result = null;
    } else if (o instanceof RuleInfo) {
      result = new String[] {((RuleInfo) o).getRuleId()};
    } else {
      Vector v = (Vector) o;
      result = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
        result[i] = ((RuleInfo) v.elementAt(i)).getRuleId();
      }
    }
    return result;
	}
}
