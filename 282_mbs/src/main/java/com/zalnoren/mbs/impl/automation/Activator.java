/*
 * Starts and stops the automation bundle, and holds one Log that the other parts share. start
 * builds the rule manager first, then registers a RuleStoreDB as the RuleStore service, then
 * registers AutomationCommands as a PluggableCommands service. The manager only begins its work
 * once its tracker sees that store registration. stop withdraws the commands first, then releases
 * the manager, and only then withdraws and releases the store, before it closes the log.
 */
package com.zalnoren.mbs.impl.automation;

import com.zalnoren.mbs.impl.automation.rule.RuleManagerImpl;
import com.zalnoren.mbs.impl.automation.rule.RuleStoreDB;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.mbs.service.automation.util.AutomationCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The bundle activator of the Automation implementation.
 */
public class Activator implements BundleActivator {

  public Log log;
  
  private ServiceRegistration commandsReg;

  private RuleManagerImpl ruleManager;

  private RuleStoreDB ruleStore;

  private ServiceRegistration ruleStoreReg;
  
  private AutomationCommands commands;

  public void start(BundleContext bc) throws Exception {

    log = new Log(bc);

    // Created before the store is registered: its constructor opens a ServiceTracker, so the
    // registration below reaches it through addingService.
    ruleManager = new RuleManagerImpl(bc, log);

    // The rules kept in the database service; the rule manager starts its work once it is there.
    ruleStore = new RuleStoreDB(bc, log);
    ruleStoreReg = bc.registerService(RuleStore.class.getName(), ruleStore, null);

    // Service properties for the commands registration: the "atm" group and a readable
    // description.
    Hashtable regProps = new Hashtable(5);
    regProps.put("group", "atm");
    regProps.put("description", "Automation engine commands");

    commands = new AutomationCommands(bc);
    commandsReg = bc.registerService(
        PluggableCommands.class.getName(), commands, regProps);
    if (commandsReg != null) {
      log.info("Commands registered successfully!");
    }
  }

  /**
   * The manager is released before the store registration goes away, so its own teardown runs
   * while it still holds the store.
   */
  public void stop(BundleContext bc) throws Exception {
    commandsReg.unregister();
    commands.release();
    
    ruleManager.release();
    ruleManager = null;

    ruleStoreReg.unregister();
    ruleStore.release();

    log.close();
    log = null;
  }
  
}
